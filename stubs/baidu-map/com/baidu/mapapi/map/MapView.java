/*
 * Stand-in for the Baidu map SDK's MapView: a view that shows a plain solid colour where the map
 * would be drawn. Like the SDK's, it can only be made after SDKInitializer.initialize, and
 * onDestroy releases it, after which it shows nothing.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;

public class MapView extends View {
	public MapView(Context context, BaiduMapOptions options) {
		super(context);
		if (!SDKInitializer.isInitialized())
			throw new IllegalStateException("SDKInitializer.initialize must be called before a MapView is made");
		setBackgroundColor(Color.rgb(0xB5, 0xD3, 0xA8));
	}

	public void onDestroy() {
		setBackground(null);
	}
}
