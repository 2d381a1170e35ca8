package com.talrolio.moboplayer.android.rtmp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.graphics.PixelFormat;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;

import com.baidu.mapapi.map.MapView;

/**
 * Runs the app as a phone would, in Robolectric: starts MapActivity and prints the map screen,
 * presses change and prints what the video view plays, then presses Back and prints the map
 * screen again. The README's start command runs it (with the camera stand-in at the address
 * below); surefire's default includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenLauncher {
	static final String cameraPath = "rtsp://127.0.0.1:8554/live";

	@Test
	public void start() throws Exception {
		MapActivity activity = startWithSdCard(cameraPath);
		printScreen(activity);

		MoboVideoView video = pressChange(activity);
		for (int i = 0; i < 100 && !video.isPlaying(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		printScreen(activity);
		System.out.println("playing: " + video.getCurrentVideoPath());
		System.out.println("video size: " + video.getVideoWidth() + "x" + video.getVideoHeight());
		System.out.println("decode mode: " + video.getDecodeMode() + (video.isPlaying() ? ", playing" : ", not playing"));
		System.out.println("buffered seconds: " + video.getBufferedTime());

		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		printScreen(activity);
	}

	/**
	 * The phone has an SD card, and the user set the stream's address.
	 */
	static MapActivity startWithSdCard(String videoPath) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("video_path", videoPath).commit();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * Presses change, then creates the video view's surface as the window does when it is shown.
	 */
	static MoboVideoView pressChange(MapActivity activity) {
		activity.findViewById(R.id.change).performClick();
		ShadowLooper.idleMainLooper();
		MoboVideoView video = MapActivityTest.find(activity.findViewById(R.id.container), MoboVideoView.class);
		createSurface(video);
		return video;
	}

	/**
	 * What the window does when the view is shown: it creates the surface and tells each callback
	 * the view's holder registered.
	 */
	static void createSurface(MoboVideoView video) {
		SurfaceHolder holder = video.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
		}
	}

	static void printScreen(MapActivity activity) {
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		Fragment map = activity.getSupportFragmentManager().findFragmentByTag("map");
		MapView mapView = MapActivityTest.find(map.getView(), MapView.class);
		Button change = (Button) activity.findViewById(R.id.change);
		System.out.println("container: " + shown.getClass().getSimpleName());
		System.out.println("map: " + (map.isHidden() ? "hidden" : "shown") + ", map view " + (mapView.getVisibility() == View.VISIBLE ? "visible" : "not visible"));
		System.out.println("button: \"" + change.getText() + "\"");
	}
}
