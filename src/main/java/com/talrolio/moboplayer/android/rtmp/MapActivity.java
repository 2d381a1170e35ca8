package com.talrolio.moboplayer.android.rtmp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.baidu.mapapi.SDKInitializer;
import com.talrolio.moboplayer.android.rtmp.fragment.FragmentMap;
import com.talrolio.moboplayer.android.rtmp.fragment.FragmentVideo;

public class MapActivity extends FragmentActivity {
	RelativeLayout layout_map;
	FragmentManager mFragMgr;
	Fragment f_map;
	Fragment f_video;
	Button change;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK is initialized before setContentView so the map views it backs can be
		// created.
		SDKInitializer.initialize(getApplicationContext());

		mFragMgr = getSupportFragmentManager();
		setContentView(R.layout.activity_map_layout);
		f_map = new FragmentMap();
		f_video = new FragmentVideo();
		change = (Button) findViewById(R.id.change);
		change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The video fragment is added once; a second press while it shows does nothing.
				if (!f_video.isAdded())
					showFragments(f_video, "video");
			}
		});
		showFragments(f_map, "map");
	}

	/**
	 * Each call adds the given fragment to the container and pushes the transaction on the back
	 * stack, so Back undoes it.
	 */
	private void showFragments(Fragment fragment, String tag) {
		FragmentTransaction trans = mFragMgr.beginTransaction();

		/*
		 * 隐藏地图fragment
		 */
		if (fragment != f_map)
			trans.hide(f_map);

		/*
		 * 加入要展示的fragment
		 */
		trans.add(R.id.container, fragment, tag);
		/*
		 * 加入返回栈
		 */
		trans.addToBackStack(null);
		trans.commit();
	}
}
