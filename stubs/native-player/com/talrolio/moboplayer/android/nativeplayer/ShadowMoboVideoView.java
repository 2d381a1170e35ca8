/*
 * Stand-in for the native player library (a native decoder and renderer that cannot be had
 * here): a Robolectric shadow of MoboVideoView's native methods. It opens the media with FFmpeg
 * to learn its size, length and audio streams (which scanMediaFile also answers), keeps a play
 * clock on the looper's clock, plays and pauses the AudioTrack it asks the view for, reads .srt
 * side streams plainly, and calls back into the view as the engine does. It decodes and draws
 * nothing; the natives it leaves out keep Robolectric's default answers.
 */
package com.talrolio.moboplayer.android.nativeplayer;

import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.talrolio.moboplayer.android.nil.library.Global;
import com.talrolio.moboplayer.android.rtmp.MoboVideoView;

@Implements(MoboVideoView.class)
public class ShadowMoboVideoView extends ShadowSurfaceView {
	@RealObject
	MoboVideoView view;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int width, height, duration, audioCount, sampleRate, channels;
	private int audioIndex, subtitleIndex;
	private boolean playing;
	private AudioTrack audioTrack;
	private int position;
	private long clockStart;
	/** Cues of each open text side stream: start ms, end ms and text. */
	private final HashMap<Integer, ArrayList<Object[]>> subtitles = new HashMap<Integer, ArrayList<Object[]>>();
	private final HashMap<Integer, String> saInfo = new HashMap<Integer, String>();

	private final Runnable finish = new Runnable() {
		public void run() {
			position = duration;
			playing = false;
			view.onPlayFinished();
		}
	};

	static int loadFFmpeg() {
		Loader.load(avformat.class);
		return 0;
	}

	@Implementation
	protected int nativeLoadFFmpegLib(String path, String name) {
		return loadFFmpeg();
	}

	/**
	 * -1 when FFmpeg can't open the url; else 1 when the parameters ask for MediaCodec, 0 for soft
	 * decoding.
	 */
	@Implementation
	protected int nativeOpen2(String url, int ver, String parameters) {
		nativeClose();
		HashMap<String, Integer> values = new HashMap<String, Integer>();
		for (String pair : parameters.split(",")) {
			String[] keyValue = pair.split(":");
			if (keyValue.length == 2)
				values.put(keyValue[0], Global.parseInt(keyValue[1]));
		}
		audioIndex = values.containsKey("audioIndex") ? values.get("audioIndex") : 0;
		subtitleIndex = values.containsKey("subtitleIndex") ? values.get("subtitleIndex") : 0;
		int[] media = probe(url);
		if (media == null) {
			width = height = 0;
			return -1;
		}
		width = media[0];
		height = media[1];
		duration = media[2];
		audioCount = media[3];
		sampleRate = media[4];
		channels = media[5];
		return values.containsKey("mediacodecDecode") && values.get("mediacodecDecode") == 1 ? 1 : 0;
	}

	/**
	 * Width, height, duration (ms), audio stream count, sample rate and channels of the media, as
	 * FFmpeg reads them; null when it can't open it.
	 */
	public static int[] probe(String url) {
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(url);
		try {
			if (url.startsWith("rtsp"))
				grabber.setOption("rtsp_transport", "tcp");
			grabber.start();
			AVFormatContext context = grabber.getFormatContext();
			int audioCount = 0;
			for (int i = 0; i < context.nb_streams(); i++) {
				if (context.streams(i).codecpar().codec_type() == AVMEDIA_TYPE_AUDIO)
					audioCount++;
			}
			int[] media = { grabber.getImageWidth(), grabber.getImageHeight(), (int) Math.max(0, grabber.getLengthInTime() / 1000), audioCount,
					grabber.getSampleRate(), grabber.getAudioChannels() };
			grabber.close();
			return media;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * What FFmpeg reads of the file, as "width:W,height:H,duration:MS,audio:N"; null when it can't
	 * open it.
	 */
	@Implementation
	protected String nativeScanMediaFile(String scanFilePath, String destPath, int scanLength, int env, int fmt, int interval) {
		int[] media = probe(scanFilePath);
		return media == null ? null : "width:" + media[0] + ",height:" + media[1] + ",duration:" + media[2] + ",audio:" + media[3];
	}

	private int now() {
		int time = playing ? position + (int) (SystemClock.uptimeMillis() - clockStart) : position;
		return duration > 0 ? Math.min(time, duration) : time;
	}

	@Implementation
	protected int nativePlay() {
		if (!playing) {
			clockStart = SystemClock.uptimeMillis();
			playing = true;
			if (audioCount > 0 && audioTrack == null)
				audioTrack = view.newAudioTrack(sampleRate, channels, 0);
			if (audioTrack != null)
				audioTrack.play();
			if (duration > 0)
				handler.postDelayed(finish, duration - position);
		}
		return 0;
	}

	@Implementation
	protected int nativePause() {
		position = now();
		playing = false;
		handler.removeCallbacks(finish);
		if (audioTrack != null)
			audioTrack.pause();
		return 0;
	}

	@Implementation
	protected int nativeSeekTo(int msec) {
		boolean wasPlaying = playing;
		nativePause();
		position = duration > 0 ? Math.min(msec, duration) : msec;
		if (wasPlaying)
			nativePlay();
		return 0;
	}

	@Implementation
	protected int nativeClose() {
		nativePause();
		position = width = height = duration = 0;
		audioTrack = null;
		return 0;
	}

	@Implementation
	protected int nativeGetWidth() {
		return width;
	}

	@Implementation
	protected int nativeGetHeight() {
		return height;
	}

	@Implementation
	protected int nativeGetCurrentTime() {
		return now();
	}

	@Implementation
	protected int nativeGetDuration() {
		return duration;
	}

	/**
	 * What is left of a local file is all there already.
	 */
	@Implementation
	protected int nativeGetBufferSize() {
		return duration - now();
	}

	@Implementation
	protected int nativeGetAudioChannelCount() {
		return audioCount;
	}

	@Implementation
	protected int nativeChangeAudioChannel(int n) {
		audioIndex = n;
		return 0;
	}

	@Implementation
	protected int nativeChangeSubtitle(int n) {
		subtitleIndex = n;
		return 0;
	}

	/**
	 * Reads a subtitle stream's cues from its .srt file, then tells the view the stream is
	 * prepared, as the engine does from its own thread; -1 for a file it can't read.
	 */
	@Implementation
	protected int nativeOpenSA(String url, final int type, final int beanIndex, int track, int time) {
		if (!new File(url).canRead())
			return -1;
		if (type == 3) {
			ArrayList<Object[]> cues = new ArrayList<Object[]>();
			try {
				BufferedReader reader = new BufferedReader(new FileReader(url));
				Object[] cue = null;
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.contains("-->")) {
						String[] times = line.split("-->");
						cue = new Object[] { srtTime(times[0]), srtTime(times[1]), "" };
						cues.add(cue);
					} else if (line.trim().length() == 0) {
						cue = null;
					} else if (cue != null) {
						cue[2] = ((String) cue[2]).length() == 0 ? line : cue[2] + "\n" + line;
					}
				}
				reader.close();
			} catch (Exception e) {
				return -1;
			}
			subtitles.put(beanIndex, cues);
		}
		saInfo.put(beanIndex, new File(url).getName() + ",track:" + track + (type == 3 ? ",cues:" + subtitles.get(beanIndex).size() : ""));
		handler.post(new Runnable() {
			public void run() {
				view.onSAPrepared(beanIndex, type);
			}
		});
		return 0;
	}

	/**
	 * The side stream's info line: its file, track and, for a subtitle, its cue count.
	 */
	@Implementation
	protected String nativeGetSAInfo(int beanIndex) {
		return saInfo.get(beanIndex);
	}

	private static int srtTime(String text) {
		String[] parts = text.trim().replace(',', ':').split(":");
		return ((Global.parseInt(parts[0]) * 60 + Global.parseInt(parts[1])) * 60 + Global.parseInt(parts[2])) * 1000 + Global.parseInt(parts[3]);
	}

	@Implementation
	protected int nativeCloseSA(int beanIndex) {
		subtitles.remove(beanIndex);
		saInfo.remove(beanIndex);
		return 0;
	}

	/**
	 * The text of the cue shown at time (ms), or "" between cues.
	 */
	@Implementation
	protected String nativeGetSubtitleBuffer(int beanIndex, int time) {
		if (subtitles.containsKey(beanIndex)) {
			for (Object[] cue : subtitles.get(beanIndex)) {
				if ((Integer) cue[0] <= time && time < (Integer) cue[1])
					return (String) cue[2];
			}
		}
		return "";
	}
}
