/*
 * Plays a video path on a SurfaceView through one of three engines: the platform MediaPlayer, a
 * native decoder, or the native decoder asking for MediaCodec. The engine is chosen by decodeMode,
 * which decides which SurfaceHolder callback is registered; creating the surface is what starts
 * playback, with hardCallback starting MediaPlayer and softCallback starting a SoftDecodeThread
 * that opens the native player. Background threads and player callbacks never touch the listeners
 * directly; they post to mHandler, which reports state changes, buffering events and failures.
 * Errors can move playback to the next engine by swapping the registered callback and then hiding
 * and reshowing the view so the surface is rebuilt. Online paths are first buffered to a local
 * file through StreamingDownloadManager, whose listener drives the pause, resume and switch-over
 * decisions.
 */
package com.talrolio.moboplayer.android.rtmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.talrolio.moboplayer.android.nil.codec.StreamingDownloadManager;
import com.talrolio.moboplayer.android.nil.codec.SubtitleJni;
import com.talrolio.moboplayer.android.nil.library.BufferListener;
import com.talrolio.moboplayer.android.nil.library.CPUInfo;
import com.talrolio.moboplayer.android.nil.library.Global;
import com.talrolio.moboplayer.android.nil.library.LocalDecodeModelLib;
import com.talrolio.moboplayer.android.nil.library.PlayerParametersLib;
import com.talrolio.moboplayer.android.nil.library.SoftDecodeSAData;
import com.talrolio.moboplayer.android.nil.library.SoftDecodeSAManager;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * A SurfaceView whose playback is driven by surface lifecycle callbacks, a main-thread Handler,
 * and native methods declared at the end of the class. Setting the path comes first, then the
 * surface is created or rebuilt, and only then do the engine calls work.
 */
public class MoboVideoView extends SurfaceView {

	/**
	 * The path actually being decoded; this changes to the local file when a streamed download
	 * completes, while userSetPath keeps the path the caller gave.
	 */
	private String currentPath = null;
	/**
	 * Newline-separated audio index, subtitle index and soft-decode flag, assembled by
	 * setVideoPath and initSoftDecodeAudioOrSub.
	 */
	private String videoParams = null;
	private String fileSavePath;
	/**
	 * True while an online path is still filling its local buffer; initSurfaceView keeps polling
	 * and will not report the video as ready until this clears.
	 */
	private boolean waitBuffering = false;
	private int currentBufferedTime;

	private AudioTrack mAudio = null;

	/**
	 * Decode-mode values stored in decodeMode and passed to playFailed; they select the callback
	 * and the engine used by every playback method.
	 */
	public static int decode_mode_hard = 1;
	public static int decode_mode_mediacodec = 2;

	public static int decode_mode_soft = 3;
	public static int decode_mode_closed = 4;

	/**
	 * Chooses which SurfaceHolder callback init registers, and therefore which engine starts when
	 * the surface appears.
	 */
	private int decodeMode = decode_mode_hard;
	private int audioIndex, subIndex;
	private int videoWidth, videoHeight;
	private int sdkVersion;

	private MediaPlayer mMediaPlayer = null;

	/**
	 * Result of nativeOpen2: negative means failure, 0 means native soft decoding, and any
	 * positive value means MediaCodec decoding (see initSurfaceView).
	 */
	private int mOpenResult = -1;
	/**
	 * Set once the native player reports a usable size; surfaceChanged and the download listener
	 * only act on the native player after this is true.
	 */
	private boolean hasNativeOpened = false;
	/**
	 * Last MediaPlayer buffering percentage, from 0 to 100, turned into milliseconds by
	 * multiplying with the duration and dividing by 100.
	 */
	private int bufferedSize = 0;
	/**
	 * Bit flags built from soft_decode_audio (1) and soft_decode_sub (2), so soft_decode_all (3)
	 * sets both bits.
	 */
	private int softDecodeFlag = 0;
	public static final int soft_decode_none = 0;
	public static final int soft_decode_audio = 1;
	public static final int soft_decode_sub = 2;
	public static final int soft_decode_all = 3;

	private boolean isLive = false;
	private int decodePriority = 1;

	/**
	 * Callback registered for the soft and MediaCodec modes; the surface being created is what
	 * opens the native player.
	 */
	private SurfaceHolder.Callback softCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Online URLs pass without a check; local paths must exist, otherwise playFailed is
			// reported through msg_on_close.
			boolean isAbleToPlay = checkFileValidate(currentPath);
			if (isAbleToPlay) {
				// The native side gets the surface before any decode thread starts, so the open in
				// initSurfaceView can render into it.
				nativeSetSurface(holder.getSurface(), mSurfaceWidth, mSurfaceHeight);
				// Decoding starts only from the stopped state, so a surface rebuilt during pause
				// or play does not open a second decode thread.
				if (playState == state_stop) {
					if (decodeMode == decode_mode_mediacodec) {
						SoftDecodeThread thread = new SoftDecodeThread(holder, SoftDecodeThread.type_decode_media_codec);
						thread.start();
					} else {
						SoftDecodeThread thread = new SoftDecodeThread(holder, SoftDecodeThread.type_decode_all);
						thread.start();
					}
				}
			} else {
				mHandler.sendEmptyMessage(msg_on_close);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// The surface is re-sent only when the native player is open and the new size matches
			// the video size, which is the case once setFixedSize from msg_set_size has taken
			// effect.
			if (hasNativeOpened && videoHeight == height && videoWidth == width) {
				mSurfaceWidth = width;
				mSurfaceHeight = height;
				nativeSetSurface(holder.getSurface(), mSurfaceWidth, mSurfaceHeight);
			}
		}
	};

	public static final int state_play = 0;
	public static final int state_pause = 1;
	public static final int state_stop = 2;
	/**
	 * Kept up to date by start, pause and stop; most getters return 0 or null unless this is
	 * state_play.
	 */
	private int playState = state_stop;
	private int mSurfaceWidth, mSurfaceHeight;

	/**
	 * Reset on each setVideoPath.
	 */
	private String subtitleText = null;
	boolean needSoftDecodeAudio = false;
	boolean needSoftDecodeSub = false;
	Handler baseHandler = null;
	/**
	 * Seconds of data that must be buffered ahead of playback before buffering counts as ended;
	 * the code compares it with download and position values in seconds.
	 */
	private int bufferingTime = 5;
	/**
	 * Connection timeout in seconds, passed to the download manager and used to stretch the native
	 * open polling in initSurfaceView.
	 */
	private int connectionTime = 0;
	private Context mContext;
	private boolean saveBufferInfo = true;
	private boolean pausedForBuffering = false;
	/**
	 * True from the moment resetDecodeMode queues a switch until msg_after_changed arrives, and
	 * waitObject carries the notify between those two points.
	 */
	private boolean isLoadingVideo = false;
	private Object waitObject = new Object();

	public int getMultiScreenState() {
		return multiScreenState;
	}

	public void setMultiScreenState(int multiScreenState) {
		this.multiScreenState = multiScreenState;
	}

	private int multiScreenState = MULTISCREEN_STATE_INNER;
	public static final int MULTISCREEN_STATE_INNER = 0;
	public static final int MULTISCREEN_STATE_OVERLAY = 1;

	public MoboVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private StreamingDownloadManager mStreamingDownloadManager = null;
	private boolean isStreaming = false;
	private String bufferSavePath;

	/**
	 * Lets the caller choose the starting engine; init reads decodeMode, so it must be assigned
	 * before init runs.
	 */
	public MoboVideoView(Context context, AttributeSet attrs, int decodeModel) {
		super(context, attrs);
		decodeMode = decodeModel;
		mContext = context;
		init();
	}

	private boolean hasSoftDecodeEnabled = false;

	/**
	 * When hasSoftDecode is true, onErrorOrException only stops playback and does not switch to
	 * another decode mode.
	 */
	public MoboVideoView(Context context, AttributeSet attrs, int decodeModel, boolean hasSoftDecode) {
		this(context, attrs, decodeModel);
		mContext = context;
		hasSoftDecodeEnabled = hasSoftDecode;
	}

	/**
	 * Static, so the native libraries are loaded at most once per process, whichever view instance
	 * triggers it.
	 */
	public static boolean hasLoadLibs = false;

	/**
	 * Registers the callback for the starting mode and hooks this view into the shared download
	 * manager's listener. A decode_mode_closed view gets no callback, so nothing starts for it.
	 */
	void init() {
		mPlayerParametersLib = PlayerParametersLib.getInstance();
		sdkVersion = Build.VERSION.SDK_INT;
		videoHeight = videoWidth = 0;

		if (decodeMode == decode_mode_hard) {
			getHolder().addCallback(hardCallback);
		} else if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
			getHolder().addCallback(softCallback);
		}

		requestFocus();
		mStreamingDownloadManager = StreamingDownloadManager.getInstance(mContext);
		mStreamingDownloadManager.setDownloadListener(mMoboDownloadListener);
	}

	/**
	 * Picks a native player library by CPU family and SDK level: x86, ARMv7 with NEON, or other
	 * ARM, with newer variants chosen for higher SDK levels. It then points the native player and
	 * SubtitleJni at the FFmpeg library in the app's lib directory.
	 */
	public void loadNativeLibs() {
		if (!hasLoadLibs) {
			String cm_name = null;
			if (CPUInfo.isX86) {
				if (sdkVersion >= 20) {
					cm_name = "cmplayer_21";
				} else if (sdkVersion >= 18) {
					cm_name = "cmplayer_18";
				} else if (sdkVersion >= 14) {
					cm_name = "cmplayer_14";
				}
			} else {
				if (CPUInfo.armVersion == 7 && CPUInfo.hasNeon()) {
					if (sdkVersion >= 20) {
						cm_name = "cmplayer_v7_21";
					} else if (sdkVersion >= 18) {
						cm_name = "cmplayer_v7_18";
					} else if (sdkVersion >= 14) {
						cm_name = "cmplayer_v7_14";
					} else if (sdkVersion >= 8) {
						cm_name = "cmplayer_v7_8";
					} else {
						cm_name = "cmplayer_v7_5";
					}
				} else {
					if (sdkVersion >= 14) {
						cm_name = "cmplayer_v5_14";
					} else if (sdkVersion >= 8) {
						cm_name = "cmplayer_v5_8";
					} else if (sdkVersion >= 4) {
						cm_name = "cmplayer_v5_4";
					} else {
						cm_name = "cmplayer_v5_5";
					}
				}
			}

			System.loadLibrary(cm_name);

			String ffmpeg_name = CPUInfo.getFFmpegName();
			String libPath = "/data/data/" + mContext.getPackageName() + File.separator + "lib" + File.separator;
			nativeLoadFFmpegLib(libPath, ffmpeg_name);
			SubtitleJni subtitleJni = new SubtitleJni();
			subtitleJni.loadFFmpegLibs(libPath, ffmpeg_name);
			hasLoadLibs = true;
		}
	}

	private OnVideoStateChangedListener mOnVideoStateChangedListener = null;

	public void setOnVideoStateChangedListener(OnVideoStateChangedListener l) {
		mOnVideoStateChangedListener = l;
	}

	public interface OnVideoStateChangedListener extends Serializable {
		void beforeChange(String currentPath);

		void afterChanged(String currentPath);

		void playFailed(String currentPath, int currentDecodeMode);

		void onPlayFinished(String currentPath);
	}

	/**
	 * Replaces any existing track, so the view holds at most one AudioTrack. A channels value of 1
	 * selects mono and any other value selects stereo. The bufSize argument is always replaced by
	 * the platform's minimum buffer size for 16-bit PCM.
	 */
	public AudioTrack newAudioTrack(int sampleRate, int channels, int bufSize) {
		try {
			if (mAudio != null) {
				mAudio.stop();
				mAudio.release();
				mAudio = null;
			}

			if (channels == 1) {
				channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			} else {
				channels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			}

			bufSize = AudioTrack.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
			mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
		} catch (Exception e) {
			// Fallback when the first attempt throws: it retries at 44100 Hz, with that rate's
			// buffer size and whatever channel value was reached before the exception.
			bufSize = AudioTrack.getMinBufferSize(44100, channels, AudioFormat.ENCODING_PCM_16BIT);
			mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, channels, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
		}
		return mAudio;
	}

	/**
	 * Message codes handled by mHandler, so that listener callbacks and view changes run on the
	 * handler's thread, not on decode or download threads.
	 */
	private final int msg_after_changed = 1;
	private final int msg_on_error = 2;
	private final int msg_on_close = 3;
	private final int msg_set_size = 4;
	private final int msg_change_to_soft = 5;
	private final int msg_set_buffer_time = 6;
	private final int msg_buffer_start = 7;
	private final int msg_buffer_end = 8;
	private final int msg_reset_decode_mode = 9;
	private final int msg_buffer_failed = 10;
	private final int msg_reset_decode = 11;
	private final int msg_play_finished = 12;

	/**
	 * Single point where state from background threads is turned into listener callbacks and view
	 * changes.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_after_changed:
				// Clears isLoadingVideo and wakes a resetDecodeMode thread waiting for the current
				// load to finish, under the lock that thread checks the flag with.
				synchronized (waitObject) {
					isLoadingVideo = false;
					waitObject.notify();
				}
				if (mOnVideoStateChangedListener != null) {
					mOnVideoStateChangedListener.afterChanged(currentPath);
				}
				break;
			case msg_on_error:
				onErrorOrException();
				break;

			case msg_on_close:
				if (mOnVideoStateChangedListener != null) {
					mOnVideoStateChangedListener.playFailed(currentPath, decodeMode);
				}
				break;
			case msg_set_size:
				// Runs here and not on the decode thread because it resizes the surface holder
				// that initSurfaceView stored.
				mSurfaceHolder.setFixedSize(videoWidth, videoHeight);
				break;
			case msg_set_buffer_time:
				if (bufferingTime > 0) {
					setBufferedTime(bufferingTime);
				}
				break;
			case msg_buffer_start:
				if (mBufferListener != null) {
					mBufferListener.onBufferStart();
				}
				break;
			case msg_buffer_end:
				if (mBufferListener != null) {
					mBufferListener.onBufferEnd();
				}
				break;
			case msg_reset_decode_mode:
				resetDecodeMode(decode_mode_soft);
				break;
			case msg_buffer_failed:
				// If there is no buffer listener or no failure text, the failure is reported as a
				// soft-decode playFailed for the caller's original path.
				if (mBufferListener != null && msg.obj != null) {
					mBufferListener.onBufferFailed(msg.obj.toString());
				} else {
					if (mOnVideoStateChangedListener != null) {
						mOnVideoStateChangedListener.playFailed(userSetPath, decode_mode_soft);
					}
				}
				break;
			case msg_reset_decode:
				// arg1 carries the target mode; 0 or any unknown value ends up as hard decoding in
				// resetDecode.
				resetDecode(msg.arg1);
				break;
			case msg_play_finished:
				if (mOnVideoStateChangedListener != null) {
					mOnVideoStateChangedListener.onPlayFinished(currentPath);
				}
				break;
			}
		}
	};

	/**
	 * Called on any MediaPlayer or open error: playback stops, and unless soft decoding was
	 * enabled at construction the next decode mode is selected.
	 */
	void onErrorOrException() {
		stop();
		if (!hasSoftDecodeEnabled)
			exchangeDecodeMode();
	}

	/**
	 * Parses params as "audio\nsub[\npriority]". For example, "1\n2\n0" gives audioIndex 1,
	 * subIndex 2 and decodePriority 0, and videoParams becomes "1\n2" before
	 * initSoftDecodeAudioOrSub appends the soft-decode flag. A null or one-line params value is
	 * treated as "0\n0".
	 */
	public void setVideoPath(String path, String params) {
		mPlayerParametersLib.reset();
		subtitleText = null;
		currentPath = path;
		videoParams = params;
		if (videoParams == null) {
			videoParams = "0\n0";
		}

		String[] dataArray = videoParams.split("\n");
		if (dataArray == null || dataArray.length < 2) {
			videoParams = "0\n0";
			dataArray = videoParams.split("\n");
			subIndex = 0;
			audioIndex = 0;
		} else {
			audioIndex = Global.parseInt(dataArray[0]);
			subIndex = Global.parseInt(dataArray[1]);
			if (dataArray.length == 3) {
				decodePriority = Global.parseInt(dataArray[2]);
				videoParams = dataArray[0] + "\n" + dataArray[1];
			}
		}
		mPlayerParametersLib.set(PlayerParametersLib.audioIndex, audioIndex);
		mPlayerParametersLib.set(PlayerParametersLib.subtitleIndex, subIndex);
		mPlayerParametersLib.set(PlayerParametersLib.decodePriority, decodePriority);

		needSoftDecodeAudio = false;
		needSoftDecodeSub = false;
		// Uses the softDecodeFlag left from earlier calls; only the one-argument setVideoPath
		// resets it to 0.
		initSoftDecodeAudioOrSub(softDecodeFlag);
		userSetPath = path;
		userSetParams = videoParams;
		startBufferIfNeeded(path, 0);
	}

	private String userSetPath;
	private String userSetParams;

	/**
	 * Short form with default indexes; videoParams already holds three fields, so no flag is
	 * appended here.
	 */
	public void setVideoPath(String path) {
		mPlayerParametersLib.reset();
		subtitleText = null;
		softDecodeFlag = 0;
		currentPath = path;
		videoParams = "0\n0\n0";
		subIndex = 0;
		audioIndex = 0;

		needSoftDecodeAudio = false;
		needSoftDecodeSub = false;

		userSetPath = path;
		userSetParams = videoParams;
		startBufferIfNeeded(path, 0);
	}

	/**
	 * For an online URL with the SD card available, the URL is downloaded to a local file (with a
	 * ".pkts.tmp" companion path). Playback is then moved to the soft callback, because the native
	 * player reads the growing file. Otherwise the streaming flags are cleared whenever the url
	 * differs from a newly generated buffer path.
	 */
	private void startBufferIfNeeded(String url, int startTime) {
		if (LocalDecodeModelLib.getInstance(mContext).checkIsOnlineVideo(url) && Global.isSDCardAvailability()) {
			bufferSavePath = getBufferFilePath(url);
			String parseSavePath = bufferSavePath + ".pkts.tmp";
			mStreamingDownloadManager.startBuffer(url, bufferSavePath, parseSavePath, startTime, connectionTime);
			isStreaming = true;
			waitBuffering = true;
			// Registration order matters: the hard callback must go first so MediaPlayer is never
			// started on a stream being buffered.
			this.getHolder().removeCallback(hardCallback);
			this.getHolder().addCallback(softCallback);
		} else {
			if (!getBufferFilePath(userSetPath).equals(url)) {
				isStreaming = false;
				waitBuffering = false;
			}
		}
	}

	// 根据给定的url生成一个缓存路径数据（用于下载该路径的文件）
	private String getBufferFilePath(String url) {
		String folderPath = Global.getDownloadPath(mContext);
		// A url whose hashCode is 12345, buffered at time T, gets <download dir>/12345_T.mkv; the
		// timestamp gives every call a new file name.
		return folderPath + File.separator + url.hashCode() + "_" + System.currentTimeMillis() + ".mkv";
	}

	private boolean checkFileValidate(String url) {
		boolean ret = false;
		if (LocalDecodeModelLib.getInstance(mContext).checkIsOnlineVideo(url)) {
			ret = true;
		} else {
			if (url != null) {
				File file = new File(url);
				ret = file.exists();
			}
		}
		return ret;
	}

	/**
	 * Only hard mode can take soft side decoding. For example, flag 3 sets both
	 * needSoftDecodeAudio and needSoftDecodeSub and appends "\n3", while flag 0, or any non-hard
	 * mode, appends "\n0".
	 */
	private void initSoftDecodeAudioOrSub(int flag) {
		if (decodeMode == decode_mode_hard) {
			if ((flag & soft_decode_audio) == soft_decode_audio) {
				needSoftDecodeAudio = true;
			}
			if ((flag & soft_decode_sub) == soft_decode_sub) {
				needSoftDecodeSub = true;
			}
			if (needSoftDecodeAudio || needSoftDecodeSub) {
				videoParams += "\n" + flag;
			} else
				videoParams += "\n" + "0"; // 0表示不需要任何软解操作
		} else {
			videoParams += "\n" + "0";
			// 0表示不需要任何软解操作
		}
	}

	/**
	 * While streaming, only a switch to soft decoding is accepted, and only after the initial
	 * buffering. The switch runs on a new thread that first waits for any load in progress, then
	 * posts msg_reset_decode so resetDecode runs on the handler thread.
	 */
	public void resetDecodeMode(final int decodeModel) {

		if (isStreaming && (decodeModel != decode_mode_soft || waitBuffering)) {
			return;
		}

		Thread thread = new Thread() {
			public void run() {
				synchronized (waitObject) {
					while (isLoadingVideo) {
						try {
							waitObject.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Set before posting, so a second switch request blocks until this load posts
					// msg_after_changed.
					isLoadingVideo = true;
				}
				sendMessage(msg_reset_decode, decodeModel, 0, null);
			}
		};
		thread.start();
	}

	/**
	 * A non-null MediaPlayer or an open native player counts as preparing, so even an unstarted
	 * player is stopped before the mode changes. Values other than soft and MediaCodec become
	 * hard, and reset() then rebuilds the surface so the new mode starts.
	 */
	private void resetDecode(int decodeModel) {
		if (isPlayingOrPreparing()) {
			stop();
		}
		decodeMode = decodeModel;
		if (decodeMode != decode_mode_soft && decodeMode != decode_mode_mediacodec) {
			decodeMode = decode_mode_hard;
		}

		if (mOnVideoStateChangedListener != null) {
			mOnVideoStateChangedListener.beforeChange(currentPath);
		}
		reset();
	}

	/**
	 * Moves to the next engine: soft goes to hard. Hard goes to MediaCodec on SDK 16 and above, or
	 * to soft below it. MediaCodec goes to soft. The matching callback is registered, then the
	 * view is hidden and shown again so the surface is destroyed and recreated, which fires
	 * surfaceCreated on the new callback.
	 */
	private void exchangeDecodeMode() {
		SurfaceHolder holder = getHolder();
		if (holder != null) {

			if (decodeMode == decode_mode_soft) {
				holder.removeCallback(softCallback);
				holder.addCallback(hardCallback);
				decodeMode = decode_mode_hard;
			} else if (decodeMode == decode_mode_hard || decodeMode == decode_mode_mediacodec) {
				if (sdkVersion < 16) {// only soft decode is available
					holder.removeCallback(hardCallback);
					decodeMode = decode_mode_soft;
				} else {
					if (decodeMode == decode_mode_hard) {// switch to MediaCodec
															// and give up hard
															// decode.
						decodeMode = decode_mode_mediacodec;
						holder.removeCallback(hardCallback);
					} else if (decodeMode == decode_mode_mediacodec) {
						decodeMode = decode_mode_soft;
						holder.removeCallback(softCallback);
					}
				}
				holder.addCallback(softCallback);

			}
			// The short sleep between GONE and VISIBLE gives the surface time to be destroyed
			// before it is requested again; it blocks the calling thread for 50 ms.
			this.setVisibility(View.GONE);
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
			this.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Registers the callback for the current mode in place of the other one and rebuilds the
	 * surface the same way exchangeDecodeMode does. Nothing happens when no path is set.
	 */
	private void reset() {
		if (currentPath != null) {
			SurfaceHolder holder = getHolder();
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				holder.removeCallback(hardCallback);
				holder.addCallback(softCallback);
			} else if (decodeMode == decode_mode_hard) {
				holder.removeCallback(softCallback);
				holder.addCallback(hardCallback);
			}
			this.setVisibility(View.GONE);
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
			this.setVisibility(View.VISIBLE);
		}
	}

	public boolean isAudioPlaying() {
		if (mAudio != null) {
			if (mAudio.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				return true;
			} else
				return false;
		}
		return false;
	}

	private boolean isPlayingOrPreparing() {
		// A MediaPlayer between initMediaPlayer and stop, or an open native player, counts as busy
		// even though playState has not changed yet.
		if (isPlaying() || mMediaPlayer != null || hasNativeOpened) {// preparing
			return true;
		}
		return false;
	}

	public boolean isPlaying() {
		if (playState == state_play) {
			return true;
		}
		return false;
	}

	public int getVideoViewHeight() {
		return mSurfaceHeight;
	}

	public int getVideoViewWidth() {
		return mSurfaceWidth;
	}

	public int getDecodeMode() {
		return decodeMode;
	}

	public String getCurrentVideoPath() {
		return currentPath;
	}

	public void setDecodePriority(int priority) {
		decodePriority = priority;
		mPlayerParametersLib.set(PlayerParametersLib.decodePriority, decodePriority);
	}

	public int getDecodePriority() {
		return decodePriority;
	}

	/**
	 * Starts the engine for the current mode and any SA beans. Exceptions are printed and
	 * swallowed, in which case playState stays as it was.
	 */
	public void start() {
		try {
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				nativePlay();
			}
			if (decodeMode == decode_mode_hard) {
				startMediaPlayer();
			}
			if (SoftDecodeSAManager.getInstanceOf().isDecodingBySoft()) {
				startSA();
			}
			playState = state_play;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		try {
			// A stopped view stays stopped; pausing while already paused calls the engine pause
			// again but skips nativePause.
			if (playState != state_stop) {
				if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
					if (playState == state_play) {
						nativePause();
					}
				}
				if (decodeMode == decode_mode_hard) {
					pauseMediaPlayer();
				}
				if (SoftDecodeSAManager.getInstanceOf().isDecodingBySoft()) {
					pauseSA();
				}
				playState = state_pause;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removing the callback means a later surface rebuild will not restart this mode by itself.
	 * When streaming, download progress is saved unless setSaveBufferInfoOrNot(false) was called.
	 */
	public void stop() {
		try {

			SurfaceHolder holder = getHolder();
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				holder.removeCallback(softCallback);
				nativeClose();
				hasNativeOpened = false;
			}
			if (decodeMode == decode_mode_hard) {
				stopMediaPlayer();
				holder.removeCallback(hardCallback);
			}
			if (SoftDecodeSAManager.getInstanceOf().isDecodingBySoft()) {
				stopSA();
			}
			playState = state_stop;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isStreaming && saveBufferInfo) {
			mStreamingDownloadManager.saveDownloadInfo();
		}
	}

	public void seekTo(int seconds) {
		try {
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				// seekTo takes seconds: the native seek and the SA beans get milliseconds, as
				// seekMediaPlayerTo gives MediaPlayer.
				nativeSeekTo(seconds * 1000);
			}
			if (decodeMode == decode_mode_hard) {
				seekMediaPlayerTo(seconds);
			}
			if (SoftDecodeSAManager.getInstanceOf().isDecodingBySoft()) {
				seekSA(seconds * 1000);
			}
			if (isStreaming) {
				// A seek while streaming reports buffering right away, because the new position
				// may not be downloaded yet.
				onBufferStart();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when enough data is buffered ahead. In native modes that means more than 1000
	 * ms of buffer. In hard mode, for example, 50% of a 200000 ms video is 100000 ms, so a
	 * position of 120000 returns false.
	 */
	public boolean couldBePlay() {
		boolean delay = true;
		if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
			if (nativeGetBufferSize() <= 1000) {// 小于1秒数据则等待
				delay = false;
			}
		} else {
			if ((bufferedSize * getDuration()) / 100 <= getCurrentPosition()) {
				delay = false;
			}
		}
		return delay;
	}

	public int getCurrentPosition() {
		try {
			if (playState == state_play) {
				int current = 0;
				if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
					current = nativeGetCurrentTime();
				} else {
					current = mMediaPlayer.getCurrentPosition();
				}
				return current;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int getDuration() {
		try {
			if (playState == state_play) {
				// While streaming, the duration comes from the download manager's seconds for the
				// buffering task multiplied by 1000, not from the engine, since the local file may
				// still be incomplete.
				if (isStreaming && getBufferingData() != null) {
					return mStreamingDownloadManager.getDurationOf(getBufferingData().id) * 1000;
				} else {
					int duration = 0;
					if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
						duration = nativeGetDuration();
					} else {
						duration = mMediaPlayer.getDuration();
					}
					return duration;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int getBufferedDuration() {
		try {
			if (playState == state_play) {
				int bufferedDuration = 0;
				if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
					bufferedDuration = nativeGetBufferSize();
				} else {
					bufferedDuration = (bufferedSize * getDuration()) / 100;
				}
				return bufferedDuration;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public int getAudioChannelCount() {
		int channelCount = 0;
		if (playState == state_play) {
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				channelCount = nativeGetAudioChannelCount();
			} else if (decodeMode == decode_mode_hard) {

			}
		}
		return channelCount;
	}

	/**
	 * Stores the index for the next open, then switches live. Native modes return -999 when fewer
	 * than two channels exist. In hard mode the n-th audio track is counted among audio tracks
	 * only: for tracks [video, audio, text, audio], n = 1 selects track index 3.
	 */
	public int changeAudioChannel(int n) {
		int ret = 0;
		mPlayerParametersLib.set(PlayerParametersLib.audioIndex, n);
		if (playState == state_play) {
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				int count = nativeGetAudioChannelCount();
				if (count >= 2) {
					ret = nativeChangeAudioChannel(n);
				} else {
					ret = -999;
				}
			} else if (decodeMode == decode_mode_hard) {
				if (sdkVersion > 18) {
					if (sdkVersion >= 16) {
						MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
						int audio_count = 0;
						// Counting stops at two, since it only needs to know whether more than one
						// audio track exists.
						for (int i = 0; i < trackInfo.length; i++) {
							if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
								audio_count++;
							}
							if (audio_count > 1) {
								break;
							}
						}
						if (audio_count > 1) {
							int describe = 0;
							for (int i = 0; i < trackInfo.length; i++) {
								if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
									if (describe == n) {
										mMediaPlayer.selectTrack(i);
										break;
									}
									describe++;
								}
							}
						}
					}
				} else {
					// mute the MediaPlayer and decode the chosen audio stream by soft
					closeMediaPlayerVolume();
					exchangeAudio(0, n);
				}
			}
		}
		return ret;
	}

	/**
	 * Stores the index and switches live in native modes only; hard mode returns 0 with only the
	 * stored parameter changed.
	 */
	public int changeSubtitle(int n) {
		int ret = 0;
		mPlayerParametersLib.set(PlayerParametersLib.subtitleIndex, n);
		if (playState == state_play) {
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				ret = nativeChangeSubtitle(n);
			} else if (decodeMode == decode_mode_hard) {
			}
		}
		return ret;
	}

	/**
	 * Passes straight through to the native scanner and returns its result string.
	 */
	public String scanMediaFile(String scanFilePath, String destPath, int scanLength, int env, int fmt, int interval) {
		return nativeScanMediaFile(scanFilePath, destPath, scanLength, env, fmt, interval);
	}

	/**
	 * Subtitle bytes come only from the native player while it plays; hard mode and non-playing
	 * states return null.
	 */
	public byte[] getSubtitle() {
		byte[] ret = null;
		if (playState == state_play) {
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				ret = nativeGetSubtitle();
			} else if (decodeMode == decode_mode_hard) {

			}
		}
		return ret;
	}

	public int getPlayState() {
		return playState;
	}

	// ----------------------------begin mediaplayer------------------------------------
	private void initMediaPlayer(String path) {
		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			} else {
				stopMediaPlayer();
				mMediaPlayer = new MediaPlayer();
			}
			mMediaPlayer.setDisplay(getHolder());
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnErrorListener(mOnErrorListener);
			mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
			mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
			mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
			mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
			mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);

			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(msg_on_error);
		}
	}

	private void startMediaPlayer() {
		if (mMediaPlayer != null) {
			if (!mMediaPlayer.isPlaying()) {
				mMediaPlayer.start();
			}
		}
	}

	private void pauseMediaPlayer() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		}
	}

	private void stopMediaPlayer() {
		if (mMediaPlayer != null) {
			try {
				// The display is detached before stop. An exception from either is swallowed, and
				// the player is released all the same.
				mMediaPlayer.setDisplay(null);
				mMediaPlayer.stop();
			} catch (Exception e) {
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void seekMediaPlayerTo(int seconds) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(seconds * 1000);
		}
	}

	/**
	 * Volume changes apply only in hard mode; other modes ignore these calls.
	 */
	public void closeMediaPlayerVolume() {
		if (decodeMode == decode_mode_hard) {
			if (mMediaPlayer != null) {
				mMediaPlayer.setVolume(0f, 0f);
			}
		}
	}

	private void openMediaPlayerVolume() {
		if (decodeMode == decode_mode_hard) {
			if (mMediaPlayer != null) {
				mMediaPlayer.setVolume(1f, 1f);
			}
		}
	}

	/**
	 * Stored for the next native open, which reads isLive in initSurfaceView.
	 */
	public void setIsLive(boolean live) {
		isLive = live;
		mPlayerParametersLib.set(PlayerParametersLib.isLive, live ? 1 : 0);
	}

	MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mp != null) {
				videoHeight = mp.getVideoHeight();
				videoWidth = mp.getVideoWidth();
				mHandler.sendEmptyMessage(msg_after_changed);
				// Appends another soft-decode field to videoParams, using the current
				// softDecodeFlag.
				initSoftDecodeAudioOrSub(softDecodeFlag);
			}
		}
	};

	MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			videoWidth = width;
			videoHeight = height;
			// The holder is resized directly from the MediaPlayer callback, whereas the native
			// path resizes it through msg_set_size.
			if (getHolder() != null) {
				getHolder().setFixedSize(videoWidth, videoHeight);
			}
		}
	};

	MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// A completion at position 0 is ignored, so a player that never started produces no
			// finish event. Note that stop and onPlayFinished run here directly, not through
			// mHandler.
			int currentPosition = mp.getCurrentPosition();
			if (currentPosition > 0) {
				stop();
				if (mOnVideoStateChangedListener != null) {
					mOnVideoStateChangedListener.onPlayFinished(currentPath);
				}
			}
		}
	};

	MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int arg1, int arg2) {
			// Returning false makes MediaPlayer also call the completion listener, whose position
			// check decides whether a finish is reported.
			mHandler.sendEmptyMessage(msg_on_error);
			return false;
		}
	};

	MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Converts the percentage to seconds: 40% of a 600000 ms duration gives 40 * 600000 /
			// 100000 = 240 s. Buffering counts as ended when this exceeds bufferingTime plus the
			// current position in seconds.
			bufferedSize = percent;
			currentBufferedTime = ((bufferedSize * getDuration()) / 100000);
			if (currentBufferedTime > (bufferingTime + (getCurrentPosition() / 1000))) {
				onBufferEnd();
			} else {
				onBufferStart();
			}
		}
	};

	MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// After a MediaPlayer seek, soft-decoded SA beans are moved to the player's new
			// position in milliseconds.
			if (decodeMode == decode_mode_hard) {
				seekSA(mp.getCurrentPosition());
			}
		}
	};

	// ---------------------------end
	// mediaplayer------------------------------------

	private SurfaceHolder mSurfaceHolder = null;

	/**
	 * Runs on SoftDecodeThread because it blocks while polling. It clears SA beans, writes open
	 * parameters (MediaCodec only for local files), opens the native player and records the mode
	 * it chose. It then polls every 50 ms for a nonzero size, or accepts a music path, and posts
	 * resize, buffer-time and ready messages.
	 */
	private void initSurfaceView(SurfaceHolder holder, int decodeStrategy) {
		mSurfaceHolder = holder;
		if (mSurfaceHolder != null) {
			if (SoftDecodeSAManager.getInstanceOf().isDecodingBySoft()) {
				stopSA();
			}
			mOpenResult = -1;
			if (currentPath != null) {
				// MediaCodec is only requested for local files
				if (decodeStrategy != SoftDecodeThread.type_decode_all
						&& !LocalDecodeModelLib.getInstance(mContext).checkIsOnlineVideo(currentPath)) {
					if (decodeStrategy == SoftDecodeThread.type_decode_media_codec) {
						mPlayerParametersLib.set(PlayerParametersLib.mediacodecDecode, 1);
					}
				} else {
					mPlayerParametersLib.set(PlayerParametersLib.mediacodecDecode, 0);
				}
				mPlayerParametersLib.set(PlayerParametersLib.cpuCount, CPUInfo.cpuCount);
				if (isLive) {
					mPlayerParametersLib.set(PlayerParametersLib.isLive, 1);
				}
				if (isStreaming) {
					mPlayerParametersLib.set(PlayerParametersLib.downloadingPlaying, 1);
				} else {
					mPlayerParametersLib.set(PlayerParametersLib.downloadingPlaying, 0);
				}
				String parameters = mPlayerParametersLib.getParameters();
				mOpenResult = nativeOpen2(currentPath, sdkVersion, parameters);
			}
			if (mOpenResult >= 0) {
				if (mOpenResult == 0) {// 0 means soft decode.
					decodeMode = decode_mode_soft;
				} else {
					decodeMode = decode_mode_mediacodec;
				}
				// 60 tries of 50 ms make about 3 s. While streaming this becomes 100 tries (5 s),
				// or twice the connection time: with connectionTime 10 that is 10 * 1000 * 2 / 50
				// = 400 tries, about 20 s.
				int widthMaxTry = 60;// 3s
				if (isStreaming) {
					if (connectionTime > 5) {
						widthMaxTry = connectionTime * 1000 * 2 / 50;// 连接时间的2倍下载时间
					} else {
						widthMaxTry = 100;
					}
				}
				while (widthMaxTry-- > 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					videoHeight = nativeGetHeight();
					videoWidth = nativeGetWidth();

					// While the initial buffer is still filling, the size is read but never
					// accepted, so the loop can run out and fall through to the final result
					// check.
					if (isStreaming && waitBuffering) {
						continue;
					}

					if ((videoHeight > 0 && videoWidth > 0) || LocalDecodeModelLib.checkIsMusic(currentPath)) {
						mHandler.sendEmptyMessage(msg_set_size);
						hasNativeOpened = true;
						if (mOnVideoStateChangedListener != null) {
							if (bufferingTime > 0) {
								mHandler.sendEmptyMessage(msg_set_buffer_time);
							}
							// The early return skips the final check. Without a state listener the
							// loop breaks instead, and the final check posts msg_after_changed
							// for a successful open (0 or more) and msg_on_close for a failed
							// one.
							mHandler.sendEmptyMessage(msg_after_changed);
							return;
						}
						break;
					}
				}
			}
		}
		if (mOpenResult >= 0) {
			mHandler.sendEmptyMessage(msg_after_changed);
		} else {
			mHandler.sendEmptyMessage(msg_on_close);
		}
	}

	/**
	 * Moves the blocking native open off the surface callback thread. type_decode_audio reopens
	 * the current path with the stored parameters and seeks to the present position.
	 */
	class SoftDecodeThread extends Thread {
		public static final int type_decode_all = 1;
		public static final int type_decode_audio = 2;
		public static final int type_decode_media_codec = 3;
		SurfaceHolder holder = null;
		private int type = type_decode_all;

		public SoftDecodeThread(SurfaceHolder holder, int type) {
			this.holder = holder;
			this.type = type;
		}

		public void run() {
			hasNativeOpened = false;
			if (type == type_decode_all || type == type_decode_media_codec) {
				initSurfaceView(holder, type);
			} else if (type == type_decode_audio) {
				nativeOpen2(currentPath, sdkVersion, mPlayerParametersLib.getParameters());
				nativeSeekTo(getCurrentPosition());
			}
			// Set even when the open failed or timed out, so it reflects that the thread finished,
			// not that the open succeeded.
			hasNativeOpened = true;
		}
	}

	/**
	 * Polls MediaPlayer every 200 ms until it reports a positive duration, up to 26 tries (about
	 * 5.2 s), then posts msg_after_changed whether or not a duration appeared.
	 */
	class WaitThread extends Thread {
		int flag = 0;

		public WaitThread() {
		}

		public void run() {
			// wait until the MediaPlayer reports a duration, at most 26 tries
			while (flag++ <= 25) {
				try {
					if (mMediaPlayer.getDuration() > 0) {
						break;
					}
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
			}
			mHandler.sendEmptyMessage(msg_after_changed);
		}
	}

	// ------------------- hard decode
	// begin-------------------------------------_
	private SurfaceHolder.Callback hardCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			boolean isAbleToPlay = checkFileValidate(currentPath);
			if (isAbleToPlay) {
				if (playState == state_stop) {
					initMediaPlayer(currentPath);
				}
			} else {
				// An invalid path goes through onErrorOrException, which can move to the next
				// decode mode.
				mHandler.sendEmptyMessage(msg_on_error);
				return;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
	};

	/**
	 * Clearing waitBuffering lets the polling loop in initSurfaceView accept the video size.
	 */
	private void startPlayAfterBuffer(StreamingDownloadManager.StreamingDownloadData current) {
		waitBuffering = false;
	}

	// ------------------- hard decode end-------------------------------------------------
	public void setBaseHandler(Handler hand) {
		baseHandler = hand;
	}

	/**
	 * Finds the type-3 bean for these ids and returns the native subtitle text at the given time,
	 * or null when no such bean exists.
	 */
	public String getCurrentExtSubtitleSize(String path, int time, int id, int source) {
		String size = null;
		int beanIndex = SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(path, 3, source, id);
		if (beanIndex != -1) {
			size = nativeGetSubtitleBuffer(beanIndex, time);
		}
		return size;
	}

	public String getCurrentExtSubtitleInfo(String path, int id, int source) {
		int beanIndex = SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(path, 3, source, id);
		return nativeGetSAInfo(beanIndex);
	}

	/**
	 * Joins the text of every text-subtitle bean at currentTime, each followed by "<br>"; with no
	 * beans the result is an empty string.
	 */
	public String getCurrentSubtitle(int currentTime) {
		StringBuffer videoTextsub = new StringBuffer();
		ArrayList<SoftDecodeSAData> saBeanArray = SoftDecodeSAManager.getInstanceOf().getAllTextSubtitleData();
		for (int i = 0; i < saBeanArray.size(); i++) {
			String ret = nativeGetSubtitleBuffer(saBeanArray.get(i).beanIndex, currentTime);
			videoTextsub.append(ret).append("<br>");
		}
		return videoTextsub.toString();
	}

	public Bitmap getCurrentImageSubtitle(int currentTime) {
		SoftDecodeSAData subtitleBean = SoftDecodeSAManager.getInstanceOf().getImageSubtitleData();
		if (subtitleBean != null) {
			// The native result gives the image size as "WxH" with an uppercase X. For example,
			// "720X80" makes a 720 by 80 ARGB_8888 bitmap from the ints in the bean's byteBuffer.
			// Any other shape of result gives null.
			String ret = nativeGetSubtitleBuffer(subtitleBean.beanIndex, currentTime);
			if (ret != null && subtitleBean.byteBuffer != null) {
				ret = ret.replaceAll("\n", "");
				String[] array = ret.split("X");
				if (array != null && array.length == 2) {
					IntBuffer intBuffer = subtitleBean.byteBuffer.asIntBuffer();
					int[] sub_pix_intArray = new int[intBuffer.limit()];
					intBuffer.get(sub_pix_intArray);
					return Bitmap.createBitmap(sub_pix_intArray, Global.parseInt(array[0]), Global.parseInt(array[1]), Bitmap.Config.ARGB_8888);
				}
			}
		}

		return null;
	}

	public void openImageSubtitle(String subtitlePath, int source, int id) {
		openSA(subtitlePath, 3, source, id);
	}

	/**
	 * Opens a bean only when none matches path, type, source and id, so repeated calls do not open
	 * duplicates. The native open starts at the current playback position.
	 */
	public void openSA(String path, int type, int source, int id) {
		int beanIndex = SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(path, type, source, id);
		if (beanIndex == -1) {
			beanIndex = SoftDecodeSAManager.getInstanceOf().addBeanOf(path, type, source, id);
			nativeOpenSA(path, type, beanIndex, id, getCurrentPosition());// id is used as the stream index
		}
	}

	public void closeSA(String path, int type, int source, int id) {
		int beanIndex = SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(path, type, source, id);
		closeSAOf(beanIndex);
	}

	/**
	 * Index -1 means no bean was found and is ignored; otherwise the bean is removed from the
	 * manager and closed natively.
	 */
	public void closeSAOf(int beanIndex) {
		if (beanIndex != -1) {
			SoftDecodeSAManager.getInstanceOf().removeBeanOf(beanIndex);
			nativeCloseSA(beanIndex);
		}
	}

	/**
	 * Snapshot of bean indexes, refreshed from the manager by each start, pause, stop and seek
	 * pass.
	 */
	private ArrayList<Integer> beanIdStack = new ArrayList<Integer>();

	private void startSA() {
		beanIdStack = SoftDecodeSAManager.getInstanceOf().getAllBeanIndexList();
		for (int i = 0; i < beanIdStack.size(); i++) {
			nativePlaySA(beanIdStack.get(i));
		}
	}

	private void pauseSA() {
		beanIdStack = SoftDecodeSAManager.getInstanceOf().getAllBeanIndexList();
		for (int i = 0; i < beanIdStack.size(); i++) {
			nativePauseSA(beanIdStack.get(i));
		}
	}

	/**
	 * Closes every bean natively, then clears the manager so later lookups return -1.
	 */
	private void stopSA() {
		beanIdStack = SoftDecodeSAManager.getInstanceOf().getAllBeanIndexList();
		for (int i = 0; i < beanIdStack.size(); i++) {
			nativeCloseSA(beanIdStack.get(i));
		}
		SoftDecodeSAManager.getInstanceOf().removeAll();
		beanIdStack.clear();
	}

	/**
	 * Skips beans that onSAPrepared has not yet marked finished; those get their seek when they
	 * become prepared.
	 */
	private void seekSA(int length) {
		beanIdStack = SoftDecodeSAManager.getInstanceOf().getAllBeanIndexList();
		for (int i = 0; i < beanIdStack.size(); i++) {
			if (SoftDecodeSAManager.getInstanceOf().getBeanOf(beanIdStack.get(i)).initFinished) {
				seekSAOf(beanIdStack.get(i), length);
			}
		}
	}

	private void seekSAOf(int beanIndex, int time) {
		nativeSeekSA(beanIndex, time);
	}

	/**
	 * The lookup uses source 0, while the new bean is opened with the given source.
	 */
	private void exchangeAudio(int source, int audioId) {
		int beanIndex = SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(currentPath, 1, 0, audioId);
		if (beanIndex != -1) {
			closeSAOf(beanIndex);
		}
		openSA(currentPath, 1, source, audioId);
	}

	/**
	 * An existing bean switches track natively at the current position, which avoids closing and
	 * reopening it.
	 */
	public void exchangeSubtitle(String path, int source, int subId) {
		int beanIndex = SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(path, 3, source, subId);
		if (beanIndex == -1) {
			openSA(path, 3, source, subId);
		} else {
			nativeExchangeSA(beanIndex, subId, getCurrentPosition());
		}
	}

	/**
	 * Marks the bean ready and seeks it to the current position so it starts in sync. For type 3
	 * it records the subtitle type; type 1 gets its pixel buffer attached for image rendering. The
	 * info line is sent to baseHandler with code 111.
	 */
	public void onSAPrepared(int beanIndex, int type) {
		SoftDecodeSAManager.getInstanceOf().getBeanOf(beanIndex).initFinished = true;
		if (type == 3) {
			int subType = nativeGetSubtitleType(beanIndex);
			SoftDecodeSAManager.getInstanceOf().getBeanOf(beanIndex).subtitleType = subType;
			if (subType == 1) {
				nativeSetSubtitleBuffer(beanIndex, SoftDecodeSAManager.getInstanceOf().getBeanOf(beanIndex).byteBuffer);
			}

			String saInfoLine = nativeGetSAInfo(beanIndex);
			if (baseHandler != null)
			{
				Message info = new Message();
				info.obj = saInfoLine;
				info.arg1 = beanIndex;
				info.what = 111;
				baseHandler.sendMessage(info);
			}
		}
		seekSAOf(beanIndex, getCurrentPosition());
	}

	private PlayerParametersLib mPlayerParametersLib = null;

	public void setCpuCount(int n) {
		mPlayerParametersLib.set(PlayerParametersLib.cpuCount, n);
	}

	public void setBufferedTime(int n) {
		mPlayerParametersLib.set(PlayerParametersLib.bufferTime, n);
		bufferingTime = n;
	}

	public void dropInvalidFrame(boolean drop) {
		mPlayerParametersLib.set(PlayerParametersLib.dropInvalidFrame, drop ? 1 : 0);
	}

	/**
	 * Returns 1 when the downloaded time leads playback by at most bufferingTime seconds, and -1
	 * otherwise or when there is no buffering task. For example, 30 s downloaded, 27 s played and
	 * a 5 s threshold gives 3 <= 5, so 1.
	 */
	private int getBufferStatus() {
		int status = -1;
		StreamingDownloadManager.StreamingDownloadData tmpData = getBufferingData();
		if (tmpData != null) {
			if ((tmpData.currentTime - getCurrentPosition() / 1000) <= bufferingTime) {
				status = 1;
			}
		}
		return status;
	}

	/**
	 * Downloaded time of the current buffering task, or 0 when there is none.
	 */
	public int getBufferedTime() {
		int duration = 0;
		StreamingDownloadManager.StreamingDownloadData tmpData = getBufferingData();
		if (tmpData != null) {
			duration = tmpData.currentTime;
		}
		return duration;
	}

	/**
	 * Posts rather than calling the listener, because callers include MediaPlayer and download
	 * threads.
	 */
	public void onBufferStart() {
		Log.e("", "onBufferStart(");
		mHandler.sendEmptyMessage(msg_buffer_start);
	}

	public void onBufferEnd() {
		mHandler.sendEmptyMessage(msg_buffer_end);
	}

	/**
	 * Zero and negative values are ignored, keeping the previous timeout.
	 */
	public void setTimeout(int n) {
		if (n > 0) {
			connectionTime = n;
		}
	}

	private BufferListener mBufferListener;

	public void setBufferListener(BufferListener l) {
		mBufferListener = l;
	}

	public void setSaveBufferInfoOrNot(boolean want) {
		saveBufferInfo = want;
	}

	/**
	 * The save path is remembered so getDownloadData can find this download task later.
	 */
	public void startDownload(String url, String filePath, boolean isLive, int startTime) {
		fileSavePath = filePath;
		mStreamingDownloadManager.startDownload(url, filePath, startTime, isLive, connectionTime);
	}

	public void stopDownload() {
		if (isStreaming) {
			mStreamingDownloadManager.stopDownload(getDownloadData().id);
		}
	}

	public void stopBuffering() {
		if (isStreaming) {
			mStreamingDownloadManager.stopBuffer(getBufferingData().id);
		}
	}

	public void deleteDownloadTask(boolean deleteFile) {
		if (isStreaming) {
			mStreamingDownloadManager.removeDownload(getDownloadData().id, deleteFile);
		}
	}

	/**
	 * The buffering task and the user download task are both keyed by the caller's path, but with
	 * different save paths.
	 */
	private StreamingDownloadManager.StreamingDownloadData getBufferingData() {
		return mStreamingDownloadManager.getDownloadDataOfUrl(userSetPath, bufferSavePath);
	}

	private StreamingDownloadManager.StreamingDownloadData getDownloadData() {
		return mStreamingDownloadManager.getDownloadDataOfUrl(userSetPath, fileSavePath);
	}

	private void stopTempBufferThread() {
		StreamingDownloadManager.StreamingDownloadData currentData = getBufferingData();
		if (currentData != null) {
			mStreamingDownloadManager.stopDownload(currentData.id);
		}
	}

	/**
	 * Posted so onPlayFinished reaches the listener on the handler thread.
	 */
	public void onPlayFinished() {
		sendMessage(msg_play_finished, 0, 0, null);
	}

	private void sendMessage(int what, int arg1, int arg2, Object data) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}

	/**
	 * Turns download progress into play and pause decisions and moves to the finished local file.
	 */
	StreamingDownloadManager.MoboDownloadListener mMoboDownloadListener = new StreamingDownloadManager.MoboDownloadListener() {

		@Override
		public void onDownloadProgressChanged(StreamingDownloadManager.StreamingDownloadData current, int tag) {
			int currentTime = getCurrentPosition() / 1000;
			if (mBufferListener != null) {
				mBufferListener.onBufferProgressChanged(current.currentTime, current.duration);
			}
			Log.e("MoboVideoView", "current=" + current.currentTime + "&&&startTime=" + current.startTime);
			// Enough data when downloaded minus start time reaches bufferingTime: startTime 0 and
			// currentTime 6 with a threshold of 5 gives 6 >= 5.
			if (current.currentTime - current.startTime >= bufferingTime) {
				if (waitBuffering) {
					startPlayAfterBuffer(current);
				} else if (getPlayState() != state_play && hasNativeOpened) {
					if (mBufferListener != null) {
						// With a buffer listener, resuming is left to the listener; without one,
						// playback restarts here.
						sendMessage(msg_buffer_end, 0, 0, current.failedMsg);
					} else
						start();
				}
			} else {
				if (!waitBuffering) {
					pausedForBuffering = true;
					if (getPlayState() == state_play) {
						if (mBufferListener != null) {
							sendMessage(msg_buffer_start, 0, 0, current.failedMsg);
						} else {
							// Without a listener, pausing happens only once the playhead in
							// seconds has caught up with the downloaded time.
							if (currentTime >= current.currentTime) {
								pause();
							}
						}
					}
				}
			}
		}

		@Override
		public void onDownloadFinished(StreamingDownloadManager.StreamingDownloadData data) {
			if (waitBuffering) {
				if (checkFileValidate(data.fileSavePath)) {
					// Switches to the completed local file. Posting msg_reset_decode with arg1 0
					// makes resetDecode pick hard decoding for it.
					setVideoPath(data.fileSavePath);
					sendMessage(msg_reset_decode, 0, 0, null);
				}
			} else {
				if (getPlayState() != state_play) {
					sendMessage(msg_buffer_end, 0, 0, data.failedMsg);
				} else {
					if (checkFileValidate(data.fileSavePath)) {
						setVideoPath(data.fileSavePath);
						sendMessage(msg_reset_decode, 0, 0, null);
					}
				}
			}
		}

		@Override
		public void onDownloadFailed(StreamingDownloadManager.StreamingDownloadData data) {
			sendMessage(msg_buffer_failed, 0, 0, data.failedMsg);
		}

		@Override
		public void onBuffering() {
			sendMessage(msg_buffer_start, 0, 0, null);
		}
	};

	/**
	 * Native player methods. nativeOpen2's result selects the decode mode as described in
	 * initSurfaceView, and the SA methods address beans by the index SoftDecodeSAManager assigned.
	 */
	native int nativeLoadFFmpegLib(String path, String name);

	native int nativeClose();

	native int nativePause();

	native int nativePlay();

	native int nativeSeekTo(int msec);

	native int nativeGetWidth();

	native int nativeGetHeight();

	native byte[] nativeGetSubtitle();

	native int nativeGetCurrentTime();

	native int nativeGetDuration();

	native int nativeChangeAudioChannel(int n);

	native int nativeChangeSubtitle(int n);

	native int nativeGetAudioChannelCount();

	native int nativeOpen(String url, int sdkVersion, String params);

	native int nativeOpen2(String url, int sdkVersion, String params);

	native void nativeSetSurface(Surface surface, int w, int h);

	native String nativeScanMediaFile(String scanFilePath, String destPath, int scanLength, int env, int fmt, int interval);

	native void nativeSetBufferTime(int n);

	native int nativeGetBufferStatus();

	native int nativeGetBufferSize(); // return ms

	native int nativeOpenSA(String url, int type, int beanIndex, int track, int time);

	native int nativeCloseSA(int beanIndex);

	native int nativePauseSA(int beanIndex);

	native int nativePlaySA(int beanIndex);

	native int nativeSeekSA(int beanIndex, int time);

	native int nativeSetSubtitleBuffer(int beanIndex, ByteBuffer buffer);

	native String nativeGetSubtitleBuffer(int beanIndex, int time);

	native void nativeExchangeSA(int beanIndex, int track, int time);

	native int nativeGetSubtitleType(int beanIndex);

	native String nativeGetSAInfo(int beanIndex);

	native void nativeAppendPlayURL(String url);

	native String nativeGetMediaInfo();

}
