package com.talrolio.moboplayer.android.rtmp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.baidu.mapapi.map.MapView;

/**
 * Runs the app as a phone would, in Robolectric: starts MapActivity and prints what the screen
 * holds. The README's start command runs it; surefire's default includes leave it out of the
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenLauncher {
	@Test
	public void start() {
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		printScreen(activity);
	}

	static void printScreen(MapActivity activity) {
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		MapView mapView = MapActivityTest.find(activity.findViewById(R.id.container), MapView.class);
		Button change = (Button) activity.findViewById(R.id.change);
		System.out.println("container: " + shown.getClass().getSimpleName() + (shown.isHidden() ? " (hidden)" : ""));
		System.out.println("map view: " + (mapView == null ? "none" : mapView.getVisibility() == View.VISIBLE ? "shown" : "not shown"));
		System.out.println("button: \"" + change.getText() + "\"");
	}
}
