/*
 * Builds MoboVideoView directly in a plain Activity and checks its playback on each engine,
 * switches between engines, tracks, side streams, online buffering, user downloads and the
 * parameter string it produces. makeMedia runs once for the class and writes the shared files with
 * the FFmpeg binary that JavaCPP's Loader provides. Each test gets a new Activity with mounted
 * external storage, and show attaches the Events recorder and makes the view the content.
 * MapScreenLauncher.createSurface gives the view its surface, and tests call it again after each
 * switch before waiting for afterChanged. PlayerParametersLib and SoftDecodeSAManager are read
 * through static getters whose state is not reset between tests.
 */
package com.talrolio.moboplayer.android.rtmp;

import static com.talrolio.moboplayer.android.rtmp.LiveStreamTest.seen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacpp.Loader;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;
import com.talrolio.moboplayer.android.nil.library.CPUInfo;
import com.talrolio.moboplayer.android.nil.library.Global;
import com.talrolio.moboplayer.android.nil.library.PlayerParametersLib;
import com.talrolio.moboplayer.android.nil.library.SoftDecodeSAManager;

/**
 * MoboVideoView's jobs for its callers, on media that FFmpeg writes for the run: clip.mkv (3 s of
 * 160x120 video with two audio streams), one.mkv (the same with one audio stream), clip.srt and a
 * file that is no media.
 */
@RunWith(RobolectricTestRunner.class)
public class MoboVideoViewTest {
	/**
	 * Set once in makeMedia and shared by every test.
	 */
	static File folder;
	static String clip, one, srt, broken;

	@BeforeClass
	public static void makeMedia() throws Exception {
		folder = Files.createTempDirectory("media").toFile();
		// Input 0 is the test video, and inputs 1 and 2 are sines at 440 and 880 Hz. Mapping both
		// gives clip two audio streams, while one gets only input 1.
		clip = ffmpeg("clip.mkv", "-map", "1", "-map", "2");
		one = ffmpeg("one.mkv", "-map", "1");
		srt = new File(folder, "clip.srt").getPath();
		FileOutputStream out = new FileOutputStream(srt);
		// Two cues: "Hello" from 0.5 to 1.5 s and "Bye" from 2.0 to 2.8 s. At 700 ms only "Hello"
		// is on screen, which is what sideStreams relies on.
		out.write("1\n00:00:00,500 --> 00:00:01,500\nHello\n\n2\n00:00:02,000 --> 00:00:02,800\nBye\n".getBytes("UTF-8"));
		out.close();
		broken = new File(folder, "broken.mkv").getPath();
		// A thousand bytes with no media header, which every engine is expected to reject.
		Files.write(new File(broken).toPath(), new byte[1000]);
	}

	/**
	 * The command runs the Loader-provided binary with -y to overwrite, three lavfi inputs, -map 0
	 * for the video and then the caller's audio maps. It encodes MJPEG video and AAC audio. A
	 * nonzero exit code fails the assertion, and so the whole class setup.
	 */
	static String ffmpeg(String name, String... audioMaps) throws Exception {
		String path = new File(folder, name).getPath();
		List<String> command = new ArrayList<String>();
		for (String part : new String[] { Loader.load(org.bytedeco.ffmpeg.ffmpeg.class), "-y", "-loglevel", "error", "-f", "lavfi", "-i",
				"testsrc=size=160x120:rate=10:duration=3", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-f", "lavfi", "-i",
				"sine=frequency=880:duration=3", "-map", "0" })
			command.add(part);
		for (String part : audioMaps)
			command.add(part);
		for (String part : new String[] { "-c:v", "mjpeg", "-c:a", "aac", path })
			command.add(part);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		return path;
	}

	/**
	 * The clip's length as its container gives it: 3 s and the audio encoder's delay.
	 */
	static void assertThreeSeconds(int duration) {
		// Accepts 3000 through 3099 ms.
		assertTrue("duration " + duration, duration >= 3000 && duration < 3100);
	}

	Activity activity;
	/**
	 * JUnit creates a new instance per test, so the list starts empty in each test.
	 */
	LiveStreamTest.Events events = new LiveStreamTest.Events();

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The platform player reads the file's length as FFmpeg does.
	 */
	static void registerWithPlatform(String path) {
		// The third probed value becomes the shadow player's duration, with no preparation delay,
		// so both engines agree on the clip's length.
		int[] media = com.talrolio.moboplayer.android.nativeplayer.ShadowMoboVideoView.probe(path);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(media[2], 0));
	}

	MoboVideoView show(MoboVideoView video) {
		video.setOnVideoStateChangedListener(events);
		activity.setContentView(video);
		return video;
	}

	void idleFor(int ms) {
		// Moves the main looper's clock forward by exactly ms, which is why playback positions
		// below come out as exact numbers.
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void localFileOnThePlatformPlayer() throws Exception {
		MoboVideoView video = show(new MoboVideoView(activity, null));
		registerWithPlatform(clip);
		// The second argument carries the track choices; here audio 1 and subtitle 0, as the
		// parameter-string test shows.
		video.setVideoPath(clip, "1\n0");
		MapScreenLauncher.createSurface(video);
		assertTrue(seen(events, "afterChanged", 5));
		// A registered local file with the default constructor ends up on the platform player.
		assertEquals(MoboVideoView.decode_mode_hard, video.getDecodeMode());

		video.start();
		assertTrue(video.isPlaying());
		assertThreeSeconds(video.getDuration());
		idleFor(1000);
		assertEquals(1000, video.getCurrentPosition());
		// seekTo takes seconds: 2 becomes a position of 2000 ms.
		video.seekTo(2);
		ShadowLooper.idleMainLooper();
		assertEquals(2000, video.getCurrentPosition());
		video.pause();
		assertFalse(video.isPlaying());
		video.start();
		// Resuming from 2000 ms and advancing 1500 ms passes the end at about 3000 ms, so playback
		// finishes and the state becomes stop.
		idleFor(1500);
		assertTrue(events.seen.contains("onPlayFinished"));
		assertEquals(MoboVideoView.state_stop, video.getPlayState());
	}

	@Test
	public void localFileOnTheNativeEngine() throws Exception {
		MoboVideoView video = show(new MoboVideoView(activity, null, MoboVideoView.decode_mode_mediacodec));
		// The three track lines, the live flag and the buffer time all reach the parameter string
		// checked below.
		video.setVideoPath(clip, "1\n0\n2");
		video.setIsLive(true);
		video.setBufferedTime(3);
		MapScreenLauncher.createSurface(video);
		assertTrue(seen(events, "afterChanged", 10));
		assertEquals(160, video.getVideoWidth());
		assertEquals(120, video.getVideoHeight());
		assertEquals(MoboVideoView.decode_mode_mediacodec, video.getDecodeMode());
		// Wrapping the string in commas makes each pair match whole, so "bufferTime:3" cannot
		// match inside "bufferTime:30".
		String parameters = "," + PlayerParametersLib.getInstance().getParameters() + ",";
		for (String pair : new String[] { "audioIndex:1", "subtitleIndex:0", "decodePriority:2", "cpuCount:" + CPUInfo.cpuCount, "mediacodecDecode:1",
				"downloadingPlaying:0", "isLive:1", "bufferTime:3" })
			assertTrue(parameters, parameters.contains("," + pair + ","));

		video.start();
		assertTrue(video.isAudioPlaying());
		assertThreeSeconds(video.getDuration());
		idleFor(500);
		assertEquals(500, video.getCurrentPosition());
		// The expected buffered duration is whatever remains after the position: about 3000 − 500
		// = 2500 ms.
		assertEquals(video.getDuration() - 500, video.getBufferedDuration());
		assertTrue(video.couldBePlay());
		video.seekTo(2);
		assertEquals(2000, video.getCurrentPosition());
		idleFor(100);
		assertFalse(video.couldBePlay());
		video.pause();
		assertFalse(video.isAudioPlaying());
		video.start();
		idleFor(1000);
		assertTrue(seen(events, "onPlayFinished", 1));
		video.stop();
		// Stopping resets the position to 0.
		assertEquals(0, video.getCurrentPosition());
	}

	@Test
	public void enginesChangeOnFailureAndOnRequest() throws Exception {
		MoboVideoView video = show(new MoboVideoView(activity, null));
		// For the unreadable file, the first surface is followed by the view moving on to
		// mediacodec. The second surface lets that engine fail too, which ends in playFailed.
		video.setVideoPath(broken);
		MapScreenLauncher.createSurface(video);
		ShadowLooper.idleMainLooper();
		assertEquals(MoboVideoView.decode_mode_mediacodec, video.getDecodeMode());
		MapScreenLauncher.createSurface(video);
		assertTrue(seen(events, "playFailed " + broken, 5));

		// The fourth argument keeps the view on the platform engine even though the file fails
		// there.
		MoboVideoView kept = show(new MoboVideoView(activity, null, MoboVideoView.decode_mode_hard, true));
		kept.setVideoPath(broken);
		MapScreenLauncher.createSurface(kept);
		ShadowLooper.idleMainLooper();
		assertEquals(MoboVideoView.decode_mode_hard, kept.getDecodeMode());

		// Cleared so that callbacks from the earlier views cannot satisfy the checks below.
		events.seen.clear();
		MoboVideoView switched = show(new MoboVideoView(activity, null));
		registerWithPlatform(clip);
		switched.setVideoPath(clip);
		MapScreenLauncher.createSurface(switched);
		assertTrue(seen(events, "afterChanged", 5));
		switched.start();
		// A requested switch fires beforeChange, and after a new surface it ends with afterChanged
		// on the soft engine at the clip's 160-pixel width.
		switched.resetDecodeMode(MoboVideoView.decode_mode_soft);
		assertTrue(seen(events, "beforeChange", 5));
		events.seen.clear();
		MapScreenLauncher.createSurface(switched);
		assertTrue(seen(events, "afterChanged", 5));
		assertEquals(MoboVideoView.decode_mode_soft, switched.getDecodeMode());
		assertEquals(160, switched.getVideoWidth());
	}

	/**
	 * A switch asked for while another one loads runs once that load ends, with or without a state
	 * listener.
	 */
	@Test
	public void queuedSwitchesRunAfterTheLoad() throws Exception {
		MoboVideoView video = show(new MoboVideoView(activity, null, MoboVideoView.decode_mode_soft));
		video.setVideoPath(clip);
		MapScreenLauncher.createSurface(video);
		assertTrue(seen(events, "afterChanged", 10));
		video.resetDecodeMode(MoboVideoView.decode_mode_soft);
		assertTrue(seen(events, "beforeChange", 5));
		events.seen.clear();
		MapScreenLauncher.createSurface(video);
		// The load ends while the queued switch is between its check and its wait.
		java.lang.reflect.Field waitObject = MoboVideoView.class.getDeclaredField("waitObject");
		waitObject.setAccessible(true);
		synchronized (waitObject.get(video)) {
			video.resetDecodeMode(MoboVideoView.decode_mode_hard);
			// Gives the switch time to reach the monitor before the load is allowed to end.
			Thread.sleep(200);
			// The load still completes while the monitor is held.
			assertTrue(seen(events, "afterChanged", 10));
			events.seen.clear();
		}
		// Once the monitor is released, the queued switch runs.
		assertTrue(seen(events, "beforeChange", 5));
		assertEquals(MoboVideoView.decode_mode_hard, video.getDecodeMode());
		// The native player, opened but never started, was closed on the way.
		assertEquals(0, video.nativeGetWidth());

		// This view has no state listener, so completion is detected by polling the decode mode
		// instead of waiting for events.
		MoboVideoView quiet = new MoboVideoView(activity, null, MoboVideoView.decode_mode_soft);
		activity.setContentView(quiet);
		quiet.setVideoPath(clip);
		quiet.resetDecodeMode(MoboVideoView.decode_mode_soft);
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		MapScreenLauncher.createSurface(quiet);
		quiet.resetDecodeMode(MoboVideoView.decode_mode_hard);
		assertTrue(LiveStreamTest.waitFor(() -> quiet.getDecodeMode() == MoboVideoView.decode_mode_hard, 10));
	}

	@Test
	public void audioAndSubtitleTracks() throws Exception {
		MoboVideoView video = show(new MoboVideoView(activity, null, MoboVideoView.decode_mode_soft));
		video.setVideoPath(clip);
		MapScreenLauncher.createSurface(video);
		assertTrue(seen(events, "afterChanged", 10));
		video.start();
		// The clip has two audio streams, and choosing index 1 returns 0.
		assertEquals(2, video.getAudioChannelCount());
		assertEquals(0, video.changeAudioChannel(1));
		assertEquals(0, video.changeSubtitle(1));
		assertNull(video.getSubtitle());
		events.seen.clear();
		// The switch carries the chosen audio and subtitle indexes into the new engine's
		// parameters, which the check below reads back as audioIndex:1 and subtitleIndex:1.
		video.resetDecodeMode(MoboVideoView.decode_mode_soft);
		assertTrue(seen(events, "beforeChange", 5));
		MapScreenLauncher.createSurface(video);
		assertTrue(seen(events, "afterChanged", 10));
		String parameters = "," + PlayerParametersLib.getInstance().getParameters() + ",";
		assertTrue(parameters, parameters.contains(",audioIndex:1,") && parameters.contains(",subtitleIndex:1,"));

		MoboVideoView single = show(new MoboVideoView(activity, null, MoboVideoView.decode_mode_soft));
		events.seen.clear();
		single.setVideoPath(one);
		MapScreenLauncher.createSurface(single);
		assertTrue(seen(events, "afterChanged", 10));
		single.start();
		assertEquals(1, single.getAudioChannelCount());
		// Asking for index 1 on a file with one audio stream returns -999 instead of 0.
		assertEquals(-999, single.changeAudioChannel(1));
		// A rate the platform can't play falls back to 44100 Hz.
		assertEquals(44100, single.newAudioTrack(2000000, 2, 0).getSampleRate());
	}

	@Test
	public void sideStreams() throws Exception {
		MoboVideoView video = show(new MoboVideoView(activity, null, MoboVideoView.decode_mode_soft));
		final List<String> infos = new ArrayList<String>();
		// The base handler records each message's what and obj so the info message from opening
		// the side stream can be checked.
		video.setBaseHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				infos.add(msg.what + " " + msg.obj);
			}
		});
		video.setVideoPath(clip);
		MapScreenLauncher.createSurface(video);
		assertTrue(seen(events, "afterChanged", 10));
		video.start();
		// Four opens leave three entries in the manager, so one of these calls does not add a new
		// entry.
		video.openSA(srt, 3, 1, 0);
		video.openSA(srt, 3, 1, 0);
		video.exchangeSubtitle(srt, 0, 2);
		video.openImageSubtitle(srt, 2, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(3, SoftDecodeSAManager.getInstanceOf().getAllBeanIndexList().size());
		assertEquals("111 clip.srt,track:0,cues:2", infos.get(0));
		assertEquals("clip.srt,track:2,cues:2", video.getCurrentExtSubtitleInfo(srt, 2, 0));

		video.seekTo(0);
		idleFor(700);
		// At 700 ms each open text stream shows "Hello", joined with <br>: three now, two after
		// the two closes, and none after stop.
		assertEquals("Hello<br>Hello<br>Hello<br>", video.getCurrentSubtitle(video.getCurrentPosition()));
		assertEquals("Hello", video.getCurrentExtSubtitleSize(srt, 700, 0, 1));
		assertNull(video.getCurrentExtSubtitleSize(srt, 700, 0, 5));
		video.closeSA(srt, 3, 1, 0);
		video.closeSAOf(-1);
		assertEquals("Hello<br>Hello<br>", video.getCurrentSubtitle(700));
		video.pause();
		video.start();
		video.stop();
		assertFalse(SoftDecodeSAManager.getInstanceOf().isDecodingBySoft());
		assertEquals("", video.getCurrentSubtitle(700));
	}

	@Test
	public void onlineVideoBuffersThenMovesToTheLocalFile() throws Exception {
		// Port 0 lets the system choose a free port. Every request path gets the clip's bytes.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(new File(clip).toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mkv";
			MoboVideoView video = show(new MoboVideoView(activity, null));
			video.setBufferListener(events);
			video.setTimeout(3);
			video.setVideoPath(url);
			MapScreenLauncher.createSurface(video);
			// The online path buffers first; beforeChange then marks the move to the downloaded
			// copy, which is registered with the platform before the new surface.
			assertTrue(seen(events, "beforeChange", 15));
			assertTrue(events.seen.contains("onBufferStart"));
			assertTrue(events.seen.contains("progress 2"));
			events.seen.clear();
			registerWithPlatform(video.getCurrentVideoPath());
			MapScreenLauncher.createSurface(video);
			assertTrue(seen(events, "afterChanged", 5));
			assertEquals(MoboVideoView.decode_mode_hard, video.getDecodeMode());
			// After the move, the view plays a file under the download folder.
			assertTrue(video.getCurrentVideoPath().startsWith(Global.getDownloadPath(activity)));
			video.start();
			assertThreeSeconds(video.getDuration());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void userDownloadOfTheStream() throws Exception {
		MoboVideoView video = show(new MoboVideoView(activity, null));
		video.setBufferListener(events);
		video.setVideoPath(MapScreenLauncher.cameraPath);
		MapScreenLauncher.createSurface(video);
		// Once the engine has opened the stream and enough is buffered, it may play.
		assertTrue(seen(events, "onBufferEnd", 15));
		File saved = new File(folder, "saved.mkv");
		// The loop waits up to about ten seconds for the first bytes to reach the file.
		video.startDownload(MapScreenLauncher.cameraPath, saved.getPath(), true, 0);
		for (int i = 0; i < 100 && saved.length() == 0; i++)
			Thread.sleep(100);
		assertTrue(saved.length() > 0);
		video.stopDownload();
		// As in the live-stream test, the file must stop growing once the download is stopped.
		Thread.sleep(300);
		long length = saved.length();
		Thread.sleep(700);
		assertEquals(length, saved.length());
		// Passing true removes the saved file as well.
		video.deleteDownloadTask(true);
		assertFalse(saved.exists());
		video.stopBuffering();
	}

	@Test
	public void scanMediaFileAnswersFromTheEngine() {
		MoboVideoView video = new MoboVideoView(activity, null, MoboVideoView.decode_mode_soft);
		// The answer is comma-separated fields: width, height, duration and audio count. The
		// duration is checked on its own because the encoder delay makes it vary.
		String[] answer = video.scanMediaFile(clip, folder.getPath(), 0, 0, 0, 0).split(",");
		assertEquals("width:160,height:120,audio:2", answer[0] + "," + answer[1] + "," + answer[3]);
		assertThreeSeconds(Integer.parseInt(answer[2].substring("duration:".length())));
		// A file no engine can read gives null.
		assertNull(video.scanMediaFile(broken, folder.getPath(), 0, 0, 0, 0));
	}

	@Test
	public void sideStreamKeys() {
		SoftDecodeSAManager manager = SoftDecodeSAManager.getInstanceOf();
		manager.removeAll();
		// An entry is keyed by the path and all three numbers, so the same numbers in another
		// order make a separate entry.
		int first = manager.addBeanOf(srt, 3, 0, 1);
		int second = manager.addBeanOf(srt, 3, 1, 0);
		assertTrue(first != second);
		assertEquals(second, manager.getBeanIndexOf(srt, 3, 1, 0));
		assertEquals(-1, manager.getBeanIndexOf(srt, 1, 0, 1));
		// Setting the type to 1 turns this entry into the image subtitle, leaving one text entry.
		manager.getBeanOf(first).subtitleType = 1;
		assertEquals(first, manager.getImageSubtitleData().beanIndex);
		assertEquals(1, manager.getAllTextSubtitleData().size());
		manager.removeBeanOf(first);
		assertEquals(-1, manager.getBeanIndexOf(srt, 3, 0, 1));
		// Soft decoding stays on while any entry remains, and removeAll turns it off.
		assertTrue(manager.isDecodingBySoft());
		manager.removeAll();
		assertFalse(manager.isDecodingBySoft());
	}

	@Test
	public void parameterStringAndMissingFiles() throws Exception {
		PlayerParametersLib parameters = PlayerParametersLib.getInstance();
		MoboVideoView video = show(new MoboVideoView(activity, null, MoboVideoView.decode_mode_soft));
		// A path with no track lines leaves the parameter string empty.
		video.setVideoPath("/no/such/file.mkv");
		assertEquals("", parameters.getParameters());
		video.setIsLive(true);
		video.setIsLive(false);
		// Setting the live flag twice leaves one pair with the last value instead of two pairs.
		assertEquals("isLive:0", parameters.getParameters());
		// An audio line that is not a number becomes audioIndex:0.
		video.setVideoPath("/no/such/file.mkv", "x\n2");
		String pairs = "," + parameters.getParameters() + ",";
		assertTrue(pairs, pairs.contains(",audioIndex:0,") && pairs.contains(",subtitleIndex:2,"));
		// A single line sets the audio only, so the subtitle index reads 0.
		video.setVideoPath("/no/such/file.mkv", "1");
		assertTrue(parameters.getParameters().contains("subtitleIndex:0"));

		MapScreenLauncher.createSurface(video);
		// The missing file is reported as playFailed only once a surface exists.
		assertTrue(seen(events, "playFailed /no/such/file.mkv", 5));
	}
}
