/*
 * Drives MapActivity through MapScreenLauncher's helpers to check what the change button does with
 * the camera stream. The video fragment takes the container while the map fragment stays hidden.
 * The stream opens, plays and buffers into one .mkv file, and Back brings the map back and stops
 * that file from growing. Events records each video-state and buffer callback as a string in
 * arrival order. seen and waitFor poll that list while running the main looper, so callbacks
 * posted there get delivered. Each Events is attached after pressChange, so only later callbacks
 * are recorded.
 */
package com.talrolio.moboplayer.android.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.talrolio.moboplayer.android.nil.codec.StreamingDownloadManager.StreamingDownloadData;
import com.talrolio.moboplayer.android.nil.library.BufferListener;
import com.talrolio.moboplayer.android.nil.library.Global;
import com.talrolio.moboplayer.android.rtmp.fragment.FragmentMap;
import com.talrolio.moboplayer.android.rtmp.fragment.FragmentVideo;

/**
 * The change button's job: the camera's live stream over the map. The camera stand-in must be
 * serving at MapScreenLauncher.cameraPath; nothing listens at noCameraPath.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
	/**
	 * The port differs from MapScreenLauncher.cameraPath, so opening this address must fail.
	 */
	static final String noCameraPath = "rtsp://127.0.0.1:8555/live";

	/**
	 * Tests match these strings by prefix: playFailed and onBufferFailed carry their argument, and
	 * progress carries only currentTime, so "progress 2" means a report with currentTime 2
	 * arrived.
	 */
	static class Events implements MoboVideoView.OnVideoStateChangedListener, BufferListener {
		final List<String> seen = new ArrayList<String>();

		public void beforeChange(String path) { seen.add("beforeChange"); }
		public void afterChanged(String path) { seen.add("afterChanged"); }
		public void playFailed(String path, int decodeMode) { seen.add("playFailed " + path); }
		public void onPlayFinished(String path) { seen.add("onPlayFinished"); }
		public void onBufferStart() { seen.add("onBufferStart"); }
		public void onBufferEnd() { seen.add("onBufferEnd"); }
		public void onBufferFailed(String failedMsg) { seen.add("onBufferFailed " + failedMsg); }
		public void onBufferProgressChanged(int currentTime, int duration) { seen.add("progress " + currentTime); }
	}

	/**
	 * Polls ten times a second, so 15 seconds gives up to 150 checks. The main looper is idled
	 * before each check so posted callbacks run first. Returns false on timeout rather than
	 * throwing, and an exception from the condition propagates.
	 */
	static boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	static boolean seen(final Events events, final String prefix, int seconds) throws Exception {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Iterates over a copy because callbacks may append to the list while it is being
				// read.
				for (String event : new ArrayList<String>(events.seen))
					if (event.startsWith(prefix))
						return true;
				return false;
			}
		}, seconds);
	}

	@Test
	public void changePlaysTheCameraOverTheMapAndBackStopsIt() throws Exception {
		MapActivity activity = MapScreenLauncher.startWithSdCard(MapScreenLauncher.cameraPath);
		final MoboVideoView video = MapScreenLauncher.pressChange(activity);
		Events events = new Events();
		video.setOnVideoStateChangedListener(events);
		// The map is hidden, not removed, so it can be shown again on Back without being rebuilt.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentVideo);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("map").isHidden());

		assertTrue(seen(events, "afterChanged", 15));
		assertEquals(320, video.getVideoWidth());
		assertEquals(240, video.getVideoHeight());
		assertTrue(video.getBufferedTime() >= 1);
		// The download folder must hold exactly one file, the stream's buffer.
		File[] buffers = new File(Global.getDownloadPath(activity)).listFiles();
		assertEquals(1, buffers.length);
		assertTrue(buffers[0].getName().endsWith(".mkv"));

		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentMap);
		assertFalse(activity.getSupportFragmentManager().findFragmentByTag("map").isHidden());
		// The pause lets writes already under way finish; a length that still changes over the
		// next second means buffering did not stop with the video.
		Thread.sleep(300);
		long length = buffers[0].length();
		assertTrue(length > 0);
		Thread.sleep(1000);
		assertEquals(length, buffers[0].length());
	}

	@Test
	public void changeAgainOrARebuiltViewKeepsOnePlayer() throws Exception {
		MapActivity activity = MapScreenLauncher.startWithSdCard(MapScreenLauncher.cameraPath);
		final MoboVideoView video = MapScreenLauncher.pressChange(activity);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return video.isPlaying();
			}
		}, 15));
		// A second press while the stream is already playing.
		activity.findViewById(R.id.change).performClick();
		ShadowLooper.idleMainLooper();

		// The fragment outlives its view: the old view's player stops with the view.
		FragmentManager fragments = activity.getSupportFragmentManager();
		Fragment shown = fragments.findFragmentById(R.id.container);
		// Detaching destroys the fragment's view but keeps the fragment itself, which is the case
		// the test checks.
		fragments.beginTransaction().detach(shown).commit();
		ShadowLooper.idleMainLooper();
		assertFalse(video.isPlaying());
		fragments.beginTransaction().attach(shown).commit();
		ShadowLooper.idleMainLooper();
		// Attaching builds a new view, so the player found there must be a different instance from
		// the stopped one.
		assertTrue(MapActivityTest.find(shown.getView(), MoboVideoView.class) != video);

		// Back still returns to the map after the view was rebuilt.
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(fragments.findFragmentById(R.id.container) instanceof FragmentMap);
	}

	@Test
	public void withTheCameraStoppedChangeEndsInPlayFailed() throws Exception {
		MapActivity activity = MapScreenLauncher.startWithSdCard(noCameraPath);
		MoboVideoView video = MapScreenLauncher.pressChange(activity);
		Events events = new Events();
		video.setOnVideoStateChangedListener(events);
		// Waits for the failure that names the unreachable address.
		assertTrue(seen(events, "playFailed " + noCameraPath, 15));
		// Width stays 0 because no stream was ever opened.
		assertEquals(0, video.getVideoWidth());
		assertFalse(events.seen.contains("afterChanged"));
	}

	@Test
	public void bufferingRules() throws Exception {
		MapActivity activity = MapScreenLauncher.startWithSdCard(noCameraPath);
		// Built directly instead of through the change button, so both listeners are attached
		// before the path is set.
		MoboVideoView video = new MoboVideoView(activity, null);
		Events events = new Events();
		video.setOnVideoStateChangedListener(events);
		video.setBufferListener(events);
		// A buffered time of 2 is the threshold the switch checks below rely on.
		video.setBufferedTime(2);
		video.setVideoPath(noCameraPath);
		// A failed download reaches the buffer listener with its reason.
		assertTrue(seen(events, "onBufferFailed ", 15));

		// Switching engines waits for the first bufferingTime seconds of the stream.
		StreamingDownloadData data = new StreamingDownloadData();
		// A currentTime of 1 is below the threshold of 2, so the requested switch must not begin;
		// the check below waits a full second to be sure beforeChange never arrives.
		data.currentTime = 1;
		video.mMoboDownloadListener.onDownloadProgressChanged(data, 0);
		video.resetDecodeMode(MoboVideoView.decode_mode_soft);
		assertFalse(seen(events, "beforeChange", 1));
		// A currentTime of 2 meets the threshold, so the same request now starts the switch.
		data.currentTime = 2;
		video.mMoboDownloadListener.onDownloadProgressChanged(data, 0);
		video.resetDecodeMode(MoboVideoView.decode_mode_soft);
		assertTrue(seen(events, "beforeChange", 5));
		// The progress report was also passed on to the buffer listener.
		assertTrue(events.seen.contains("progress 2"));
	}
}
