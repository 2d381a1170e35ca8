/*
 * Starts MapActivity through Robolectric's full setup and checks that the map fragment fills the
 * container with its map view and a visible change button. The map view then follows the
 * activity's pause, resume and destroy. find is the view search the other tests in this package
 * use.
 */
package com.talrolio.moboplayer.android.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MapView;
import com.talrolio.moboplayer.android.rtmp.fragment.FragmentMap;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	/**
	 * Depth-first search in child order that returns the view itself if it matches, otherwise the
	 * first match below it. Returns null when nothing matches, including when the view is null.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void showsTheMapAndFollowsItsFragmentsLife() {
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
		MapActivity activity = controller.get();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(shown instanceof FragmentMap);
		MapView mapView = find(activity.findViewById(R.id.container), MapView.class);
		assertNotNull(mapView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.change).getVisibility());

		// Pausing the activity hides the map view as GONE, and resuming shows it again.
		controller.pause();
		assertEquals(View.GONE, mapView.getVisibility());
		controller.resume();
		assertEquals(View.VISIBLE, mapView.getVisibility());
		controller.pause().stop().destroy();
		// After destroy the map view's background is gone.
		assertNull(mapView.getBackground());
	}
}
