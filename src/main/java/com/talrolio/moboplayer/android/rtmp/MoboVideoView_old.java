/*
 * Plays a video on this SurfaceView through one of three paths: the platform MediaPlayer (hard
 * mode), or a native player reached over JNI in soft or MediaCodec mode. decodeMode decides which
 * SurfaceHolder callback is attached, and playback opens when that callback sees the surface
 * created. Failures post msg_on_error, which stops playback and, unless hasSoftDecodeEnabled is
 * set, steps to another decode mode, then hides and reshows the view so the surface is created
 * again. Online paths are first buffered to a local file by StreamingDownloadManager, and its
 * listener starts, pauses or switches playback. Extra audio and subtitle streams ("SA" beans) are
 * tracked in SoftDecodeSAManager and started, paused, sought and closed alongside the main player.
 */
package com.talrolio.moboplayer.android.rtmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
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
import com.talrolio.moboplayer.android.nil.codec.StreamingDownloadManager.MoboDownloadListener;
import com.talrolio.moboplayer.android.nil.codec.StreamingDownloadManager.StreamingDownloadData;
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
 * The control methods start, pause, stop, seekTo and the getters branch on decodeMode: hard goes
 * to mMediaPlayer, soft and MediaCodec go to the native calls. Each control method also drives the
 * SA beans when SoftDecodeSAManager reports soft decoding. Callbacks from other threads hand work
 * to mHandler rather than touching listeners directly.
 */
public class MoboVideoView_old extends SurfaceView {
	/**
	 * Values of playState. state_stop is the starting value, and it is what both surface callbacks
	 * require before they open a player.
	 */
	public static final int state_play = 0, state_pause = 1, state_stop = 2;
	/**
	 * Only stored and returned here; no playback path in this class reads it.
	 */
	public static final int MULTISCREEN_STATE_INNER = 0, MULTISCREEN_STATE_OVERLAY = 1;

	/**
	 * currentPath is the path actually opened, and it becomes the buffer's streaming URL once
	 * buffering has produced enough data. videoParams holds "audio\nsub" plus the soft-decode flag
	 * line that initSoftDecodeAudioOrSub appends.
	 */
	private String currentPath = null, videoParams = null;

	/**
	 * True while an online source is still filling its first buffer. Neither surface callback
	 * opens a player while it is set, and startPlayAfterBuffer clears it.
	 */
	private boolean waitBuffering = false;

	// 是否正在流播放视频
	private boolean isStreaming = false;

	public int getMultiScreenState() {
		return multiScreenState;
	}

	public void setMultiScreenState(int multiScreenState) {
		this.multiScreenState = multiScreenState;
	}

	/**
	 * Filled from MediaPlayer's prepared and size callbacks or from the native size polling in
	 * initSurfaceView. Both stay 0 until a size is known.
	 */
	private int videoWidth, videoHeight;

	/**
	 * The one AudioTrack this view owns; newAudioTrack stops and releases the previous one before
	 * building a new one.
	 */
	private AudioTrack mAudio = null;

	/**
	 * Values for decodeMode. The playback methods treat hard separately and handle soft and
	 * MediaCodec through the same native calls.
	 */
	public static int decode_mode_hard = 1, decode_mode_mediacodec = 2, decode_mode_soft = 3, decode_mode_closed = 4;

	/**
	 * Starts as hard unless a constructor passes another mode. initSurfaceView overwrites it from
	 * the native open result.
	 */
	private int decodeMode = decode_mode_hard;

	private MediaPlayer mMediaPlayer = null;

	private int sdkVersion, multiScreenState;

	private SurfaceHolder mSurfaceHolder = null;

	private int mSurfaceWidth, mSurfaceHeight;

	// 是否已经加载过底层库
	public static boolean hasLoadLibs = false;

	/**
	 * Result of nativeOpen2. It stays -1 when nothing was opened; 0 selects soft mode and a
	 * positive value selects MediaCodec mode.
	 */
	private int mOpenResult = -1;

	/**
	 * Set once a native open reports a positive size, or when a SoftDecodeThread finishes; cleared
	 * by stop. isPlayingOrPreparing and surfaceChanged read it.
	 */
	private boolean hasNativeOpened = false;

	/**
	 * bufferSavePath is the temporary file of the current buffering job, and fileSavePath is the
	 * target of startDownload. Each is used as a key to look up its download record.
	 */
	private String bufferSavePath, fileSavePath;

	// 字幕和音频是否需要软件解码
	public static final int soft_decode_none = 0, soft_decode_audio = 1, soft_decode_sub = 2, soft_decode_all = 3;

	/**
	 * Buffered percentage, 0 to 100, as reported by MediaPlayer's buffering updates.
	 */
	private int bufferedSize = 0;

	// 是否需要开启软解码音频和字幕, 格式为 3 (2+1=3, 表示软解音频和字幕)
	private int softDecodeFlag = 0, audioIndex, subIndex;

	// 是否直播
	private boolean isLive = false;

	// 解码优先级
	private int decodePriority = 1;

	/**
	 * Only start, pause and stop change this.
	 */
	private int playState = state_stop;

	private String subtitleText = null;

	// 音频和字幕是否需要软解
	boolean needSoftDecodeAudio = false, needSoftDecodeSub = false;

	/**
	 * Receives message 111, carrying subtitle info and a bean index, whenever a subtitle SA bean
	 * finishes preparing.
	 */
	Handler baseHandler = null;

	// 缓冲视频的时间
	private int bufferingTime = 5;

	// 连接超时时间
	private int connectionTime = 0;

	// 是否保存缓冲中得数据
	private boolean saveBufferInfo = true;

	private boolean pausedForBuffering = false;

	/**
	 * Gate that lets one decode reset run at a time. A resetDecodeMode worker sets it, and
	 * msg_after_changed clears it and wakes a waiter.
	 */
	private boolean isLoadingVideo = false;

	/**
	 * Monitor that guards isLoadingVideo for the wait and notify pair.
	 */
	private Object waitObject = new Object();

	// This is for buffering
	private int currentBufferedTime;

	/**
	 * Shared parameter store. Its serialized form is the params string passed to nativeOpen2, so
	 * every set call must come before the open.
	 */
	private PlayerParametersLib mPlayerParametersLib = null;

	private StreamingDownloadManager mStreamingDownloadManager = null;

	private BufferListener mBufferListener;

	/**
	 * The path and params as the caller passed them. They are kept so that buffering lookups and
	 * the restart after buffering use the original URL after currentPath has changed.
	 */
	private String userSetPath, userSetParams;

	/**
	 * When true, a playback error only stops playback and does not step to another decode mode.
	 */
	private boolean hasSoftDecodeEnabled = false;

	/**
	 * Callbacks for a path change, a failed open, and the end of playback. afterChanged arrives
	 * through mHandler.
	 */
	public interface OnVideoStateChangedListener extends Serializable {
		public void beforeChange(String path);

		public void afterChanged(String path);

		public void playFailed(String path, int decodeMode);

		public void onPlayFinished(String path);
	}

	private OnVideoStateChangedListener mOnVideoStateChangedListener = null;

	/**
	 * Codes for mHandler. msg_reset_decode carries the target decode mode in arg1.
	 */
	private final int msg_after_changed = 1, msg_on_error = 2, msg_on_close = 3, msg_set_size = 4, msg_change_to_soft = 5, msg_set_buffer_time = 6, msg_buffer_start = 7, msg_buffer_end = 8, msg_reset_decode_mode = 9, msg_buffer_failed = 10, msg_reset_decode = 11;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the view, so every
	 * case below runs on that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clears the load gate before telling the listener, so a resetDecodeMode worker
			// blocked in wait can continue.
			case msg_after_changed:
				synchronized (waitObject) {
					isLoadingVideo = false;
					waitObject.notify();
				}
				if (mOnVideoStateChangedListener != null) {
					mOnVideoStateChangedListener.afterChanged(currentPath);
				}
				break;
			// Stops playback and may switch the decode mode; see onErrorOrException.
			case msg_on_error:
				onErrorOrException();
				break;
			case msg_on_close:
				if (mOnVideoStateChangedListener != null) {
					mOnVideoStateChangedListener.playFailed(currentPath, decodeMode);
				}
				break;
			case msg_set_size:
				// Posted from the decode thread. mSurfaceHolder was stored by initSurfaceView
				// before this message is sent.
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
				// Used after buffering: buffered playback restarts in soft mode.
				resetDecodeMode(decode_mode_soft);
				break;
			case msg_buffer_failed:
				// A failure with a message goes to the buffer listener. A failure without a
				// message, or with no buffer listener, is reported as playFailed for the user's
				// path in soft mode.
				if (mBufferListener != null && msg.obj != null) {
					mBufferListener.onBufferFailed(msg.obj.toString());
				} else {
					if (mOnVideoStateChangedListener != null) {
						mOnVideoStateChangedListener.playFailed(userSetPath, decode_mode_soft);
					}
				}
				break;
			case msg_reset_decode:
				// For example, onDownloadFinished sends arg1 0, and resetDecode turns any value
				// other than soft or MediaCodec into hard.
				resetDecode(msg.arg1);
				break;
			default:
				break;
			}
		}
	};

	// 底层解码
	private SurfaceHolder.Callback softCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Hands the new surface to the native side before anything is opened; the sizes here
			// stay 0 until surfaceChanged first matches the video size. A decode thread is started
			// only from the stopped state with no buffering pending, so a recreated surface during
			// playback does not reopen the file.
			if (checkFileValidate(currentPath)) {
				nativeSetSurface(holder.getSurface(), mSurfaceWidth, mSurfaceHeight);
				if (playState == state_stop && !waitBuffering) {
					if (decodeMode == decode_mode_mediacodec) {
						new SoftDecodeThread(holder, SoftDecodeThread.type_decode_media_codec).start();
					} else {
						new SoftDecodeThread(holder, SoftDecodeThread.type_decode_all).start();
					}
				}
			} else {
				// An invalid path on this path reports playFailed only, with no mode switch,
				// unlike the hard callback below.
				mHandler.sendEmptyMessage(msg_on_close);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (hasNativeOpened) {
				// Reacts only once the surface size equals the video size, that is, after
				// msg_set_size took effect; earlier changes are ignored.
				if (videoHeight == height && videoWidth == width) {
					mSurfaceWidth = width;
					mSurfaceHeight = height;
					nativeSetSurface(holder.getSurface(), mSurfaceWidth, mSurfaceHeight);
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

	};

	// 硬解码
	private SurfaceHolder.Callback hardCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Opens the MediaPlayer only from the stopped state with no buffering pending. An
			// invalid path posts msg_on_error, which can step to another decode mode.
			if (checkFileValidate(currentPath)) {
				if (playState == state_stop && !waitBuffering) {
					initMediaPlayer(currentPath);
				}
			} else {
				mHandler.sendEmptyMessage(msg_on_error);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	private Context mContext;

	/**
	 * Uses the default hard decode mode.
	 */
	public MoboVideoView_old(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	/**
	 * decodeMode must be set before init, because init attaches the surface callback that matches
	 * it.
	 */
	public MoboVideoView_old(Context context, AttributeSet attrs, int decodeModel) {
		super(context, attrs);
		decodeMode = decodeModel;
		mContext = context;
		init();
	}

	/**
	 * Delegates first, so init has already run when hasSoftDecodeEnabled is stored.
	 */
	public MoboVideoView_old(Context context, AttributeSet attrs, int decodeModel, boolean hasSoftDecodeEnabled) {
		this(context, attrs, decodeModel);
		this.mContext = context;
		this.hasSoftDecodeEnabled = hasSoftDecodeEnabled;
	}

	/**
	 * Attaches at most one surface callback. decode_mode_closed attaches none, so no player opens.
	 * Also registers the download listener on the shared StreamingDownloadManager.
	 */
	void init() {
		mPlayerParametersLib = PlayerParametersLib.getInstance();
		sdkVersion = Build.VERSION.SDK_INT;
		videoWidth = 0;
		videoHeight = 0;
		if (decodeMode == decode_mode_hard) {
			// 硬解码
			getHolder().addCallback(hardCallback);
		} else if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
			// 底层解码
			getHolder().addCallback(softCallback);
		}
		requestFocus();

		mStreamingDownloadManager = StreamingDownloadManager.getInstance(mContext);
		mStreamingDownloadManager.setDownloadListener(mMoboDownloadListener);
	}

	/**
	 * Picks the player library by CPU type and SDK level; for example, ARMv7 with NEON on SDK 19
	 * loads cmplayer_v7_18. It then loads FFmpeg from the app's lib directory into both the player
	 * and the subtitle JNI. hasLoadLibs is set only after every step returns, so a thrown error
	 * leaves it false.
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
			// Expands to "/data/data/<package>/lib/".
			String libPath = "/data/data/" + mContext.getPackageName() + File.separator + "lib" + File.separator;
			nativeLoadFFmpegLib(libPath, ffmpeg_name);
			// for Subtitle
			SubtitleJni subtitleJni = new SubtitleJni();
			subtitleJni.loadFFmpegLibs(libPath, ffmpeg_name);
			hasLoadLibs = true;
		}
	}

	public void setOnVideoStateChangedListener(OnVideoStateChangedListener listener) {
		mOnVideoStateChangedListener = listener;
	}

	/**
	 * Channel count 1 maps to mono and any other count to stereo. The bufSize argument is replaced
	 * by the platform minimum for the rate and 16-bit PCM. If building the track throws, it
	 * retries once at 44100 Hz; a second failure propagates to the caller.
	 */
	public AudioTrack newAudioTrack(int rate, int channels, int bufSize) {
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
			bufSize = AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);
			mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
		} catch (Exception e) {
			// 失败时改用44100采样率
			bufSize = AudioTrack.getMinBufferSize(44100, channels, AudioFormat.ENCODING_PCM_16BIT);
			mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, channels, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
		}
		return mAudio;
	}

	/**
	 * Reached through msg_on_error. stop runs first so the failing player and its callback are
	 * detached before exchangeDecodeMode attaches the next one.
	 */
	void onErrorOrException() {
		stop();
		if (!hasSoftDecodeEnabled) {
			exchangeDecodeMode();
		}
	}

	/**
	 * 播放视频初始化
	 * 
	 * @param path
	 *            视频路径
	 * @param params
	 *            视频参数：
	 *            <p>
	 *            audio(int)\nsub(int)
	 *            <p>
	 *            audio表示音频索引,sub表示字幕索引
	 *            <p>
	 *            当前这两个值表示当前音频和字幕切换的索引值
	 * 
	 */
	public void setVideoPath(String path, String params) {
		// Clears earlier parameters so values from the previous video do not carry over. For
		// example, params "1\n2\n3" give audio 1, sub 2 and priority 3. videoParams is trimmed to
		// "1\n2", and initSoftDecodeAudioOrSub then appends a flag line.
		mPlayerParametersLib.reset();
		subtitleText = null;
		currentPath = path;
		videoParams = params;

		// 影片参数格式为audio\nsub\ndecodePriority 或者audio\nsub
		if (videoParams == null) {
			videoParams = "0\n0";
		}
		// With fewer than two lines, the else branch falls back to "0\n0".
		String[] paramsArray = videoParams.split("\n");
		if (paramsArray != null && paramsArray.length > 1) {
			audioIndex = Global.parseInt(paramsArray[0]);
			subIndex = Global.parseInt(paramsArray[1]);
			// The third line is read only when there are exactly three lines. It is then removed
			// so videoParams holds just audio and sub before the flag line is added.
			if (paramsArray.length == 3) {
				decodePriority = Global.parseInt(paramsArray[2]);
				videoParams = paramsArray[0] + "\n" + paramsArray[1];
			}
		} else {
			// 初始化
			videoParams = "0\n0";
			subIndex = 0;
			audioIndex = 0;
		}
		mPlayerParametersLib.set(PlayerParametersLib.audioIndex, audioIndex);
		mPlayerParametersLib.set(PlayerParametersLib.subtitleIndex, subIndex);
		mPlayerParametersLib.set(PlayerParametersLib.decodePriority, decodePriority);
		needSoftDecodeAudio = false;
		needSoftDecodeSub = false;
		// Unlike the one-argument overload, this keeps the current softDecodeFlag.
		initSoftDecodeAudioOrSub(softDecodeFlag);
		userSetPath = path;
		userSetParams = videoParams;
		startBufferIfNeeded(path, 0);

	}

	/**
	 * Plays with default streams: softDecodeFlag is cleared, and videoParams already carries its
	 * third line, so no flag line is appended here.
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
	 * For an online path with the SD card available, buffering to a new temp file begins and both
	 * callbacks are detached, so the surface does not open the URL directly. Playback then starts
	 * from the download listener. Otherwise the streaming flags are cleared when path differs from
	 * a buffer-file name built for userSetPath.
	 */
	private void startBufferIfNeeded(String path, int startTime) {
		if (LocalDecodeModelLib.getInstance(mContext).checkIsOnlineVideo(path) && Global.isSDCardAvailability()) {
			bufferSavePath = getBufferFilePath(path);
			mStreamingDownloadManager.startBuffer(path, bufferSavePath, bufferSavePath + ".pkts.tmp", startTime, connectionTime);
			isStreaming = true;
			waitBuffering = true;
			getHolder().removeCallback(hardCallback);
			getHolder().removeCallback(softCallback);

		} else if (!getBufferFilePath(userSetPath).equals(path)) {
			isStreaming = false;
			waitBuffering = false;
		}
	}

	/**
	 * Builds "<download dir>/<hash of path>_<current millis>.mkv". Each call gives a new name, so
	 * callers keep the result in bufferSavePath rather than calling again.
	 */
	private String getBufferFilePath(String path) {
		String saveDir = Global.getDownloadPath(mContext);
		return saveDir + File.separator + path.hashCode() + "_" + System.currentTimeMillis() + ".mkv";
	}

	/**
	 * Online paths pass without a check. A local path passes only if the file exists, and a null
	 * path not reported as online gives false.
	 */
	private boolean checkFileValidate(String path) {
		boolean result = false;
		if (LocalDecodeModelLib.getInstance(mContext).checkIsOnlineVideo(path)) {
			result = true;
		} else if (path != null) {
			File file = new File(path);
			result = file.exists();
		}
		return result;
	}

	/**
	 * Appends one flag line to videoParams. Only hard mode honors the bits: flag 1 sets audio, 2
	 * sets subtitles and 3 sets both, and the flag itself is appended. Flag 0 and the other modes
	 * append "\n0". onPrepared calls this again, and each call adds another line.
	 */
	private void initSoftDecodeAudioOrSub(int flag) {
		if (decodeMode == decode_mode_hard) {
			if ((flag & soft_decode_audio) == soft_decode_audio) {
				needSoftDecodeAudio = true;
			}
			if ((flag & soft_decode_sub) == soft_decode_sub) {
				needSoftDecodeSub = true;
			}
			if (!needSoftDecodeAudio && !needSoftDecodeSub) {
				videoParams += "\n0";
			} else {
				videoParams += "\n" + flag;
			}
		} else {
			videoParams += "\n0";
		}
	}

	public void resetDecodeMode(final int decodeMode) {
		// Runs for any local source. For a streaming source it runs only when the switch is to
		// soft mode and buffering has finished, which is the case startPlayAfterBuffer produces.
		if (!isStreaming || (decodeMode == decode_mode_soft && !waitBuffering)) {
			new Thread() {
				public void run() {
					// If a load is in progress, this blocks until msg_after_changed clears the flag
					// and calls notify. The wait runs on this worker thread so the UI thread is
					// never blocked.
					synchronized (waitObject) {
						while (isLoadingVideo) {
							try {
								waitObject.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						isLoadingVideo = true;
					}
					sendMessage(msg_reset_decode, decodeMode, 0, null);
				};
			}.start();
		}

	}

	/**
	 * Runs on mHandler's thread. It stops whatever is open, normalizes the target so any value
	 * other than soft or MediaCodec becomes hard, tells the listener, then lets reset attach the
	 * matching callback and recreate the surface.
	 */
	private void resetDecode(int decodeMode) {
		if (isPlayingOrPreparing()) {
			stop();
		}
		this.decodeMode = decodeMode;
		if (this.decodeMode != decode_mode_soft && this.decodeMode != decode_mode_mediacodec) {
			this.decodeMode = decode_mode_hard;
		}

		if (mOnVideoStateChangedListener != null) {
			mOnVideoStateChangedListener.beforeChange(currentPath);
		}

		reset();
	}

	/**
	 * Fallback chain after an error. Soft goes to hard. Below SDK 16, hard or MediaCodec go to
	 * soft; from SDK 16, hard goes to MediaCodec and MediaCodec goes to soft. The soft callback is
	 * removed before it is added again, so it is attached once.
	 */
	private void exchangeDecodeMode() {
		SurfaceHolder holder = getHolder();
		if (holder != null) {
			if (decodeMode == decode_mode_soft) {
				holder.removeCallback(softCallback);
				holder.addCallback(hardCallback);
				decodeMode = decode_mode_hard;
			} else if (decodeMode == decode_mode_hard || decodeMode == decode_mode_mediacodec) {
				if (sdkVersion < 16) {
					// 当sdkversion小于16，切换到底层软解
					holder.removeCallback(hardCallback);
					decodeMode = decode_mode_soft;
				} else {
					// 当sdkversion版本是4.1或大于4.1，切换到mediacodec或底层软解
					if (decodeMode == decode_mode_hard) {
						// 当前为硬解，切换到mediacodec
						decodeMode = decode_mode_mediacodec;
						holder.removeCallback(hardCallback);
					} else if (decodeMode == decode_mode_mediacodec) {
						// 当前为mediacodec解码，则切换到底层软解
						decodeMode = decode_mode_soft;
						holder.removeCallback(softCallback);
					}
				}
				holder.addCallback(softCallback);
			}
			// Hiding and reshowing the SurfaceView destroys and recreates its surface, so
			// surfaceCreated fires on the callback just attached. The 50 ms sleep blocks the
			// calling thread between the two calls.
			setVisibility(View.GONE);
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
			setVisibility(View.VISIBLE);
		}
	}

	// decodeMode = soft？软解码：硬解码;
	private void reset() {
		// With no path set there is nothing to reopen, so callbacks and visibility are left as
		// they are.
		if (currentPath != null) {
			SurfaceHolder holder = getHolder();
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				holder.removeCallback(hardCallback);
				holder.addCallback(softCallback);
			} else if (decodeMode == decode_mode_hard) {
				holder.removeCallback(softCallback);
				holder.addCallback(hardCallback);
			}
			setVisibility(View.GONE);
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
			setVisibility(View.VISIBLE);
		}
	}

	public boolean isAudioPlaying() {
		if (mAudio != null && mAudio.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			return true;
		}
		return false;
	}

	/**
	 * Also counts a MediaPlayer or native player that exists but is not in state_play, so
	 * resetDecode stops a player that is still preparing or paused.
	 */
	private boolean isPlayingOrPreparing() {
		return isPlaying() || mMediaPlayer != null || hasNativeOpened;
	}

	public boolean isPlaying() {
		return playState == state_play;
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
	 * Starts the main player and any SA beans together. playState changes only if nothing threw
	 * before the last step.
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

	/**
	 * Has no effect from state_stop. The native pause is sent only from play, while
	 * pauseMediaPlayer checks isPlaying itself.
	 */
	public void pause() {
		try {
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
	 * Detaches the active callback first, so a later surface recreation does not reopen the video.
	 * Download info for a streaming source is saved even if stopping threw.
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
		if (isStreaming) {
			if (saveBufferInfo) {
				mStreamingDownloadManager.saveDownloadInfo();
			}
		}
	}

	/**
	 * Takes seconds. Native and SA seeks get milliseconds, for example 90 becomes 90000, and
	 * seekMediaPlayerTo converts by itself. A seek while streaming reports buffering start, since
	 * the new position may not be downloaded.
	 */
	public void seekTo(int seconds) {
		try {
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				nativeSeekTo(seconds * 1000);
			}
			if (decodeMode == decode_mode_hard) {
				seekMediaPlayerTo(seconds);
			}
			if (SoftDecodeSAManager.getInstanceOf().isDecodingBySoft()) {
				seekSA(seconds * 1000);
			}
			if (isStreaming) {
				onBufferStart();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 缓冲的内容是否超过当前播放时间
	 * 
	 * @return true 缓冲足够可以播放, false 缓冲不足
	 */
	public boolean couldBePlay() {
		boolean result = true;
		if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
			result = nativeGetBufferSize() > 1000;
		} else {
			result = bufferedSize * getDuration() / 100 <= getCurrentPosition() ? false : true;
		}
		return result;
	}

	/**
	 * 得到时间
	 */
	public int getCurrentPosition() {
		// Milliseconds. It returns 0 unless playing, and any exception, such as a missing
		// MediaPlayer, also gives 0.
		int ms = 0;
		try {
			if (playState == state_play) {
				if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
					ms = nativeGetCurrentTime();
				} else {
					ms = mMediaPlayer.getCurrentPosition();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ms;
	}

	/**
	 * While streaming, the length comes from the download record in seconds, multiplied to
	 * milliseconds, since the partly downloaded file may not report a full length.
	 */
	public int getDuration() {
		int length = 0;
		try {
			if (playState == state_play) {
				if (isStreaming && getBufferingData() != null) {
					length = mStreamingDownloadManager.getDurationOf(getBufferingData().id) * 1000;
				} else {
					if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
						length = nativeGetDuration();
					} else {
						length = mMediaPlayer.getDuration();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return length;
	}

	/**
	 * In soft or MediaCodec mode this is the raw native buffer value. In hard mode it is
	 * milliseconds derived from the buffered percent.
	 */
	public int getBufferedDuration() {
		int bufferTime = 0;
		try {
			if (playState == state_play) {
				if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
					bufferTime = nativeGetBufferSize();
				} else {
					bufferTime = bufferedSize * getDuration() / 100;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bufferTime;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	/**
	 * Hard mode always returns 0 here.
	 */
	public int getAudioChannelCount() {
		int count = 0;
		if (playState == state_play) {
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				count = nativeGetAudioChannelCount();
			} else if (decodeMode == decode_mode_hard) {
			}
		}
		return count;
	}

	/**
	 * The index is stored first so a later reopen uses it. In soft or MediaCodec mode, fewer than
	 * two channels returns -999. In hard mode above SDK 18 the index counts audio tracks only:
	 * with tracks video, audio, subtitle, audio, index 1 selects track 3. An index past the last
	 * audio track selects nothing. At SDK 18 and below, MediaPlayer is muted and the stream is
	 * played as an SA audio bean.
	 */
	public int changeAudioChannel(int index) {
		int result = 0;
		mPlayerParametersLib.set(PlayerParametersLib.audioIndex, index);
		if (playState == state_play) {
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				int count = nativeGetAudioChannelCount();
				if (count >= 2) {
					result = nativeChangeAudioChannel(index);
				} else {
					result = -999;
				}
			} else if (decodeMode == decode_mode_hard) {
				if (sdkVersion > 18) {
					if (sdkVersion >= 16) {
						MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
						int count = 0;
						for (int i = 0; i < trackInfo.length; ++i) {
							// This first pass only checks that there are at least two audio
							// tracks; it stops at the second.
							if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
								++count;
							}
							// 超过1个音轨就不必再遍历后面的
							if (count > 1) {
								break;
							}
						}
						if (count > 1) {
							count = 0;
							for (int i = 0; i < trackInfo.length; ++i) {
								if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
									if (count == index) {
										mMediaPlayer.selectTrack(i);
										return result;
									}
									++count;
								}
							}
						}
					}
				} else {
					closeMediaPlayerVolume();
					exchangeAudio(0, index);
				}
			}
		}
		return result;
	}

	/**
	 * Hard mode only records the index for the next open and returns 0.
	 */
	public int changeSubtitle(int index) {
		int result = 0;
		mPlayerParametersLib.set(PlayerParametersLib.subtitleIndex, index);
		if (playState == state_play) {
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				result = nativeChangeSubtitle(index);
			} else if (decodeMode == decode_mode_hard) {
			}
		}
		return result;
	}

	public String scanMediaFile(String path, String configTxtVersionName, int videoWidth, int videoHeight, int videoRate, int audioRate) {
		return nativeScanMediaFile(path, configTxtVersionName, videoWidth, videoHeight, videoRate, audioRate);
	}

	/**
	 * Null unless playing in soft or MediaCodec mode.
	 */
	public byte[] getSubtitle() {
		byte[] temp = null;
		if (playState == state_play) {
			if (decodeMode == decode_mode_soft || decodeMode == decode_mode_mediacodec) {
				temp = nativeGetSubtitle();
			} else if (decodeMode == decode_mode_hard) {
			}
		}
		return temp;
	}

	public int getPlayState() {
		return playState;
	}

	///// MediaPlayer相关//////
	private void initMediaPlayer(String path) {
		try {
			// Any previous player is stopped and released before a new one is made, so only one
			// MediaPlayer is owned at a time.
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
			// Preparation is asynchronous; onPrepared reports success later. Any exception before
			// this point posts msg_on_error, which triggers the mode fallback.
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(msg_on_error);
		}
	}

	/**
	 * Records the size, then posts msg_after_changed, which clears the load gate and notifies the
	 * listener on mHandler's thread.
	 */
	OnPreparedListener mOnPreparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mp != null) {
				videoHeight = mp.getVideoHeight();
				videoWidth = mp.getVideoWidth();
				mHandler.sendEmptyMessage(msg_after_changed);
				initSoftDecodeAudioOrSub(softDecodeFlag);
			}
		}
	};

	/**
	 * Sizes the surface buffer to the video; surfaceChanged in the soft callback relies on the
	 * same match.
	 */
	OnVideoSizeChangedListener mOnVideoSizeChangedListener = new OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			videoWidth = width;
			videoHeight = height;
			if (getHolder() != null) {
				getHolder().setFixedSize(width, height);
			}
		}
	};

	OnCompletionListener mOnCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Completion at position 0 is ignored. Because onError below returns false,
			// MediaPlayer also calls this listener after an error.
			int position = mp.getCurrentPosition();
			if (position > 0) {
				stop();
				if (mOnVideoStateChangedListener != null) {
					mOnVideoStateChangedListener.onPlayFinished(currentPath);
				}
			}
		}
	};

	OnErrorListener mOnErrorListener = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false lets MediaPlayer go on to call the completion listener.
			mHandler.sendEmptyMessage(msg_on_error);
			return false;
		}
	};

	OnBufferingUpdateListener mOnBufferingUpdateListener = new OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Converts percent to buffered seconds: percent times duration in ms over 100000. With
			// 50 percent of 600000 ms that is 300 s; at position 120000 ms the threshold is 5 plus
			// 120 = 125 with the default bufferingTime, so buffering ends.
			bufferedSize = percent;
			currentBufferedTime = bufferedSize * getDuration() / 100000;
			if (currentBufferedTime > bufferingTime + getCurrentPosition() / 1000) {
				onBufferEnd();
			} else {
				onBufferStart();
			}
		}
	};

	OnSeekCompleteListener mOnSeekCompleteListener = new OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// Re-syncs the SA beans to the millisecond position MediaPlayer actually reached.
			if (decodeMode == decode_mode_hard) {
				seekSA(mp.getCurrentPosition());
			}
		}
	};

	private void startMediaPlayer() {
		if (mMediaPlayer != null) {
			if (!mMediaPlayer.isPlaying()) {
				mMediaPlayer.start();
			}
		}
	}

	// 等待MediaPlayer得到时长后通知加载完成，最多尝试26次
	class WaitThread extends Thread {
		/**
		 * Counts polls: 0 through 25 means at most 26 polls, 200 ms apart.
		 */
		int flag = 0;

		public WaitThread() {
		}

		@Override
		public void run() {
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
			// Posted whether or not a duration appeared, so the load gate is released in every
			// case.
			mHandler.sendEmptyMessage(msg_after_changed);
		}
	}

	private void pauseMediaPlayer() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		}
	}

	/**
	 * The display is detached before stop and release. Errors from either are swallowed, and the
	 * player is released and cleared all the same.
	 */
	private void stopMediaPlayer() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.setDisplay(null);
				mMediaPlayer.stop();
			} catch (Exception e) {

			}
			mMediaPlayer.release();
			mMediaPlayer = null;

		}
	}

	/**
	 * Takes seconds and converts to milliseconds for MediaPlayer.
	 */
	private void seekMediaPlayerTo(int seconds) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(seconds * 1000);
		}
	}

	/**
	 * Mutes MediaPlayer while an SA audio bean plays the selected track; openMediaPlayerVolume
	 * undoes it. Both do nothing outside hard mode.
	 */
	public void closeMediaPlayerVolume() {
		if (decodeMode == decode_mode_hard && mMediaPlayer != null) {
			mMediaPlayer.setVolume(0.0f, 0.0f);
		}
	}

	private void openMediaPlayerVolume() {
		if (decodeMode == decode_mode_hard && mMediaPlayer != null) {
			mMediaPlayer.setVolume(1, 1);
		}
	}

	///// MediaPlayer相关//////

	public void setIsLive(boolean live) {
		// Stored both in the field read by initSurfaceView and as 1 or 0 in the open parameters.
		isLive = live;
		mPlayerParametersLib.set(PlayerParametersLib.isLive, live ? 1 : 0);
	}

	///// JNI 方法////////////
	/**
	 * 打开播放路径
	 * 
	 * @param path
	 *            视频路径
	 */
	native int nativeOpen(String path, int sdkVersion, String params);

	native int nativeClose();

	/**
	 * 开始播放
	 * 
	 * @return
	 */
	native int nativePlay();

	/**
	 * 暂停播放
	 * 
	 * @return
	 */
	native int nativePause();

	/**
	 * 显示视频
	 * 
	 * @param surface
	 *            视频绘制的surface
	 * @param width
	 *            宽
	 * @param height
	 *            高
	 */
	native void nativeSetSurface(Surface surface, int width, int height);

	/**
	 * 通过流播放的时候，设置缓冲的时间
	 * 
	 * @param time
	 */
	native void nativeSetBufferTime(int time);

	/**
	 * 通过流播放的时候，得到缓冲的状态
	 * 
	 * @return
	 */
	native int nativeGetBufferStatus();

	/**
	 * seekTo
	 * 
	 * @param time
	 * @return
	 */
	native int nativeSeekTo(int time);

	/**
	 * 得到缓冲的大小
	 * 
	 * @return
	 */
	native int nativeGetBufferSize();

	/**
	 * 得到音频通道数
	 * 
	 * @return
	 */
	native int nativeGetAudioChannelCount();

	/**
	 * 当前视频时间
	 * 
	 * @return
	 */
	native int nativeGetCurrentTime();

	/**
	 * 得到视频总时长
	 * 
	 * @return
	 */
	native int nativeGetDuration();

	/**
	 * 得到视频宽度
	 * 
	 * @return
	 */
	native int nativeGetWidth();

	/**
	 * 得到视频高度
	 * 
	 * @return
	 */
	native int nativeGetHeight();

	/**
	 * 得到字幕
	 * 
	 * @return
	 */
	native byte[] nativeGetSubtitle();

	/**
	 * 切换音轨和字幕
	 * 
	 * @param index
	 *            索引
	 * @return
	 */
	native int nativeChangeAudioChannel(int index);

	native int nativeChangeSubtitle(int index);

	native void nativeAppendPlayURL(String url);

	native String nativeGetMediaInfo();

	/**
	 * 得到文件信息
	 */
	native String nativeScanMediaFile(String filePath, String configTxtVersionName, int videoWidth, int videoHeight, int imageCount, int imageCountWithDuration);

	// 加载ffmpeg
	native int nativeLoadFFmpegLib(String libPath, String ffmpegName);

	/**
	 * The open used by the decode paths. Its result goes to mOpenResult, where 0 means soft and a
	 * positive value means MediaCodec.
	 */
	native int nativeOpen2(String path, int sdkVersion, String params);

	// 与SA相关的JNI(SoftDecodeAudioOrVideo)
	/**
	 * 打开SA线程
	 */
	native int nativeOpenSA(String SAPath, int type, int beanIndex, int streamIndex, int time);

	native int nativePlaySA(int beanIndex);

	native int nativePauseSA(int beanIndex);

	native int nativeSeekSA(int beanIndex, int time);

	native void nativeExchangeSA(int beanIndex, int streamIndex, int time);

	/**
	 * 关闭SA线程
	 */
	native int nativeCloseSA(int beanIndex);

	native String nativeGetSAInfo(int beanIndex);

	native int nativeSetSubtitleBuffer(int beanIndex, ByteBuffer byteBuffer);

	native String nativeGetSubtitleBuffer(int beanIndex, int time);

	native int nativeGetSubtitleType(int beanIndex);
	///// JNI方法////////////

	// 底层解码线程
	class SoftDecodeThread extends Thread {
		/**
		 * type_decode_all and type_decode_media_codec open with video through initSurfaceView;
		 * type_decode_audio reopens and seeks to the current position.
		 */
		public static final int type_decode_all = 1, type_decode_audio = 2,
				type_decode_media_codec = 3;
		SurfaceHolder holder = null;
		private int type = type_decode_all;

		public SoftDecodeThread(SurfaceHolder holder, int type) {
			this.holder = holder;
			this.type = type;
		}

		@Override
		public void run() {
			// Cleared while opening so isPlayingOrPreparing and surfaceChanged do not act on a
			// half-open player. It is set again once run ends, whatever the open returned.
			hasNativeOpened = false;

			if (type == type_decode_all || type == type_decode_media_codec) {
				initSurfaceView(holder, type);
			} else if (type == type_decode_audio) {
				nativeOpen2(currentPath, sdkVersion, mPlayerParametersLib.getParameters());
				// getCurrentPosition returns milliseconds, the unit nativeSeekTo takes.
				nativeSeekTo(getCurrentPosition());
			}
			hasNativeOpened = true;
		}

	}

	/**
	 * Runs on a SoftDecodeThread. It stops SA beans, writes the open parameters, opens the native
	 * player, then polls for the video size and reports through mHandler.
	 */
	private void initSurfaceView(SurfaceHolder holder, final int decodeType) {
		mSurfaceHolder = holder;
		if (mSurfaceHolder != null) {
			if (SoftDecodeSAManager.getInstanceOf().isDecodingBySoft()) {
				stopSA();
			}
			// Reset so a null path ends as a failed open and reports playFailed.
			mOpenResult = -1;
			if (currentPath != null) {
				// Online sources also disable MediaCodec, so MediaCodec is only requested for
				// type_decode_media_codec on local files.
				if (decodeType == SoftDecodeThread.type_decode_all || LocalDecodeModelLib.getInstance(mContext).checkIsOnlineVideo(currentPath)) {
					// 不使用mediacodec解码
					mPlayerParametersLib.set(PlayerParametersLib.mediacodecDecode, 0);
				} else if (decodeType == SoftDecodeThread.type_decode_media_codec) {
					mPlayerParametersLib.set(PlayerParametersLib.mediacodecDecode, 1);
				}
				// Every parameter must be set before getParameters, because the string is
				// serialized once for the open.
				mPlayerParametersLib.set(PlayerParametersLib.cpuCount, CPUInfo.cpuCount);
				if (isLive) {
					mPlayerParametersLib.set(PlayerParametersLib.isLive, 1);
				}
				if (isStreaming) {
					mPlayerParametersLib.set(PlayerParametersLib.downloadingPlaying, 1);
				} else {
					mPlayerParametersLib.set(PlayerParametersLib.downloadingPlaying, 0);
				}
				String params = mPlayerParametersLib.getParameters();
				mOpenResult = nativeOpen2(currentPath, sdkVersion, params);
			}
			if (mOpenResult >= 0) {
				// The open result overrides the requested mode: 0 switches to soft even if
				// MediaCodec was asked for.
				if (mOpenResult == 0) {
					decodeMode = decode_mode_soft;
				} else {
					decodeMode = decode_mode_mediacodec;
				}
				// 最多等待60次，每次50毫秒
				int count = 60;
				// Polls the native size up to 60 times, 50 ms apart, about 3 seconds in all.
				while (count-- > 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					videoHeight = nativeGetHeight();
					videoWidth = nativeGetWidth();
					if (videoHeight > 0 && videoWidth > 0) {
						mHandler.sendEmptyMessage(msg_set_size);
						hasNativeOpened = true;
						if (mOnVideoStateChangedListener != null) {
							// With a listener, buffer time, size and after_changed are posted and
							// the method returns here.
							if (bufferingTime > 0) {
								mHandler.sendEmptyMessage(msg_set_buffer_time);
							}
							mHandler.sendEmptyMessage(msg_after_changed);
							return;
						}
						break;
					}
				}
			}
		}
		// Reached when no listener is set, the size never became positive, or open failed. A
		// result of 0 (soft decode) or above counts as success.
		if (mOpenResult >= 0) {
			mHandler.sendEmptyMessage(msg_after_changed);
		} else {
			mHandler.sendEmptyMessage(msg_on_close);
		}
	}

	/**
	 * Playback of buffered data goes through the streaming URL in the download record with the
	 * user's original params, and is always reset to soft mode. waitBuffering is cleared first so
	 * resetDecodeMode's streaming check lets the reset through.
	 */
	private void startPlayAfterBuffer(StreamingDownloadManager.StreamingDownloadData data) {
		waitBuffering = false;
		currentPath = data.streamingUrl;
		videoParams = userSetParams;
		mHandler.sendEmptyMessage(msg_reset_decode_mode);
	}

	public void setBaseHandler(Handler handler) {
		baseHandler = handler;
	}

	/**
	 * Refilled from SoftDecodeSAManager before each loop over the beans.
	 */
	ArrayList<Integer> beanIdStack = new ArrayList<Integer>();

	/**
	 * Type 3 is the subtitle type used throughout this class. It returns null when no bean is open
	 * for that source and stream.
	 */
	public String getCurrentExtSubtitleSize(String path, final int subPts, final int sourceIndex, final int streamIndex) {
		int tempBeanIndex = SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(path, 3, sourceIndex, streamIndex);
		String result = null;
		if (tempBeanIndex != -1) {
			result = nativeGetSubtitleBuffer(tempBeanIndex, subPts);
		}
		return result;
	}

	public String getCurrentExtSubtitleInfo(String path, final int sourceIndex, final int streamIndex) {
		int tempBeanIndex = SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(path, 3, sourceIndex, streamIndex);
		// A missing bean gives index -1, which is passed on to the native call as is.
		return nativeGetSAInfo(tempBeanIndex);
	}

	/**
	 * Joins each text subtitle and puts "<br>" after each one: texts "a" and "b" give
	 * "a<br>b<br>", and no text subtitles give an empty string.
	 */
	public String getCurrentSubtitle(int subPts) {
		StringBuffer stringBuffer = new StringBuffer();
		ArrayList<SoftDecodeSAData> textsubList = SoftDecodeSAManager.getInstanceOf().getAllTextSubtitleData();
		for (int i = 0; i < textsubList.size(); ++i) {
			stringBuffer.append(nativeGetSubtitleBuffer(textsubList.get(i).beanIndex, subPts));
			stringBuffer.append("<br>");
		}
		return stringBuffer.toString();
	}

	/**
	 * The native call returns the size as "<width>X<height>", possibly with newlines, for example
	 * "640X360\n" gives 640 by 360. The pixels are the bean's byteBuffer read as ARGB_8888 ints.
	 * Any other size text returns null.
	 */
	public Bitmap getCurrentImageSubtitle(int subPts) {
		SoftDecodeSAData tmpData = SoftDecodeSAManager.getInstanceOf().getImageSubtitleData();
		if (tmpData != null) {
			String size = nativeGetSubtitleBuffer(tmpData.beanIndex, subPts);
			if (size != null && tmpData.byteBuffer != null) {
				String[] sizeArray = size.replaceAll("\n", "").split("X");
				if (sizeArray != null && sizeArray.length == 2) {
					IntBuffer intBuffer = tmpData.byteBuffer.asIntBuffer();
					int[] dataArray = new int[intBuffer.limit()];
					intBuffer.get(dataArray);
					return Bitmap.createBitmap(dataArray, Global.parseInt(sizeArray[0]),
							Global.parseInt(sizeArray[1]), Bitmap.Config.ARGB_8888);
				}
			}
		}
		return null;
	}

	public void openImageSubtitle(String path, int sourceIndex, int streamIndex) {
		openSA(path, 3, sourceIndex, streamIndex);
	}

	public void openSA(String SAPath, int type, int sourceIndex, int streamIndex) {
		// Each path, type, source and stream combination is opened only once; the manager's index
		// must be -1 first.
		if (SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(SAPath, type, sourceIndex, streamIndex) == -1) {
			int beanIndex = SoftDecodeSAManager.getInstanceOf().addBeanOf(SAPath, type, sourceIndex, streamIndex);
			// The bean starts at the current main playback position in milliseconds.
			nativeOpenSA(SAPath, type, beanIndex, streamIndex, getCurrentPosition());
		}
	}

	public void closeSA(String SAPath, int type, int sourceIndex, int streamIndex) {
		int beanIndex = SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(SAPath, type, sourceIndex, streamIndex);
		closeSAOf(beanIndex);
	}

	/**
	 * The bean leaves the manager before its native side is closed; -1 is ignored.
	 */
	public void closeSAOf(int beanIndex) {
		if (beanIndex != -1) {
			SoftDecodeSAManager.getInstanceOf().removeBeanOf(beanIndex);
			nativeCloseSA(beanIndex);
		}
	}

	private void startSA() {
		beanIdStack = SoftDecodeSAManager.getInstanceOf().getAllBeanIndexList();
		for (int i = 0; i < beanIdStack.size(); ++i) {
			nativePlaySA(beanIdStack.get(i));
		}
	}

	private void pauseSA() {
		beanIdStack = SoftDecodeSAManager.getInstanceOf().getAllBeanIndexList();
		for (int i = 0; i < beanIdStack.size(); ++i) {
			nativePauseSA(beanIdStack.get(i));
		}
	}

	/**
	 * Closes every bean on the native side, then empties the manager and the local list.
	 */
	private void stopSA() {

		beanIdStack = SoftDecodeSAManager.getInstanceOf().getAllBeanIndexList();
		for (int i = 0; i < beanIdStack.size(); ++i) {
			nativeCloseSA(beanIdStack.get(i));
		}
		SoftDecodeSAManager.getInstanceOf().removeAll();
		beanIdStack.clear();

	}
	/**
	 * Only beans already marked ready by onSAPrepared are sought; the rest seek to the current
	 * position when they become ready.
	 */
	private void seekSA(int time) {
		beanIdStack = SoftDecodeSAManager.getInstanceOf().getAllBeanIndexList();
		for (int i = 0; i < beanIdStack.size(); ++i) {
			if (SoftDecodeSAManager.getInstanceOf().getBeanOf(beanIdStack.get(i)).initFinished) {
				seekSAOf(beanIdStack.get(i), time);
			}
		}
	}
	
	private void seekSAOf(int beanIndex, int time) {
		nativeSeekSA(beanIndex, time);
	}

	/**
	 * Type 1 is the audio bean type. Any bean for this stream is closed and opened again, so the
	 * audio restarts at the current position.
	 */
	private void exchangeAudio(int sourceIndex, int streamIndex) {
		int beanIndex = SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(currentPath, 1, 0, streamIndex);
		if (beanIndex != -1) {
			closeSAOf(beanIndex);
		}
		openSA(currentPath, 1, sourceIndex, streamIndex);
	}

	/**
	 * A subtitle stream that is not open yet is opened; an open one is switched to the stream on
	 * the native side at the current position.
	 */
	public void exchangeSubtitle(String path, int sourceIndex, int streamIndex) {
		int beanIndex = SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(path, 3, sourceIndex, streamIndex);
		if (beanIndex == -1) {
			openSA(path, 3, sourceIndex, streamIndex);
		} else {
			nativeExchangeSA(beanIndex, streamIndex, getCurrentPosition());
		}
	}

	/**
	 * Marks the bean ready so seekSA includes it. For subtitles it records the subtitle type,
	 * attaches the bean's byteBuffer when the type is 1 (the buffer getCurrentImageSubtitle
	 * reads), and sends the info to baseHandler. Finally it aligns the bean to the current
	 * position.
	 */
	public void onSAPrepared(int beanIndex, int type) {
		SoftDecodeSAManager.getInstanceOf().getBeanOf(beanIndex).initFinished = true;
		if (type == 3) {
			int subtitleType = nativeGetSubtitleType(beanIndex);
			SoftDecodeSAManager.getInstanceOf().getBeanOf(beanIndex).subtitleType = subtitleType;
			if (subtitleType == 1) {
				nativeSetSubtitleBuffer(beanIndex, SoftDecodeSAManager.getInstanceOf().getBeanOf(beanIndex).byteBuffer);
			}
			String subtitleInfo = nativeGetSAInfo(beanIndex);
			if (baseHandler != null) {
				Message msg = new Message();
				msg.obj = subtitleInfo;
				msg.arg1 = beanIndex;
				msg.what = 111;
				baseHandler.sendMessage(msg);
			}
		}
		seekSAOf(beanIndex, getCurrentPosition());
	}

	public void setCpuCount(int count) {
		mPlayerParametersLib.set(PlayerParametersLib.cpuCount, count);
	}

	// 设置缓冲时间
	public void setBufferedTime(int time) {
		// Written to the open parameters and to the field the buffering checks read. A value set
		// here applies to a native player only from its next open.
		mPlayerParametersLib.set(PlayerParametersLib.bufferTime, time);
		bufferingTime = time;
	}

	/**
	 * Returns 1 when the download is at most bufferingTime seconds ahead of playback, else -1. For
	 * example, downloaded to 130 s at position 125 s with bufferingTime 5 gives 1. It also returns
	 * -1 with no buffering record.
	 */
	private int getBufferStatus() {
		StreamingDownloadManager.StreamingDownloadData tmpData = getBufferingData();
		if (tmpData != null) {
			int tempCurrentTime = getCurrentPosition() / 1000;
			if (tmpData.currentTime - tempCurrentTime <= bufferingTime) {
				return 1;
			}
		}
		return -1;
	}

	// 获得缓冲的时间
	public int getBufferedTime() {
		// Downloaded time of the current buffering job in seconds, or 0 with no record.
		int result = 0;
		StreamingDownloadManager.StreamingDownloadData tmpData = getBufferingData();
		if (tmpData != null) {
			result = tmpData.currentTime;
		}
		return result;
	}

	/**
	 * Posted so BufferListener runs on mHandler's thread, whichever thread detects buffering.
	 */
	public void onBufferStart() {
		Log.e("", "onBufferStart(");
		mHandler.sendEmptyMessage(msg_buffer_start);
	}

	public void onBufferEnd() {
		mHandler.sendEmptyMessage(msg_buffer_end);
	}

	public void setTimeout(int timeout) {
		// Zero or negative values keep the previous timeout. The value is passed to later
		// startBuffer and startDownload calls.
		if (timeout > 0) {
			connectionTime = timeout;
		}
	}

	public void setBufferListener(BufferListener mBufferListener) {
		this.mBufferListener = mBufferListener;
	}

	public void setSaveBufferInfoOrNot(boolean save) {
		saveBufferInfo = save;
	}

	public void startDownload(String url, String savePath, boolean isLiveUrl, int startTime) {
		// Kept so stopDownload and deleteDownloadTask can find this job by URL and file.
		fileSavePath = savePath;
		mStreamingDownloadManager.startDownload(url, savePath, startTime, isLiveUrl, connectionTime);
	}

	public void stopDownload() {
		if (isStreaming) {
			// Only acts for a streaming source, looking the job up by the user's URL and
			// fileSavePath.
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
	 * Buffering and download records are both keyed by the user's original URL plus the file they
	 * write.
	 */
	private StreamingDownloadManager.StreamingDownloadData getBufferingData() {
		return mStreamingDownloadManager.getDownloadDataOfUrl(userSetPath, bufferSavePath);
	}

	private StreamingDownloadManager.StreamingDownloadData getDownloadData() {
		return mStreamingDownloadManager.getDownloadDataOfUrl(userSetPath, fileSavePath);
	}

	// 停止临时缓冲的下载
	private void stopTempBufferThread() {
		// Does nothing when no buffering record exists.
		StreamingDownloadManager.StreamingDownloadData currentData = getBufferingData();
		if (currentData != null) {
			mStreamingDownloadManager.stopDownload(currentData.id);
		}
	}

	MoboDownloadListener mMoboDownloadListener = new MoboDownloadListener() {

		@Override
		public void onDownloadProgressChanged(StreamingDownloadData data, int stopTime) {
			int currentTime = getCurrentPosition() / 1000;
			if (mBufferListener != null) {
				mBufferListener.onBufferProgressChanged(data.currentTime, data.duration);
			}
			Log.e("MoboVideoView", "current=" + data.currentTime + "&&&startTime=" + data.startTime);
			if (data.currentTime - data.startTime >= bufferingTime) {
				if (waitBuffering) {
					// 等待播放
					startPlayAfterBuffer(data);
				} else if (getPlayState() != state_play && hasNativeOpened) {
					if (mBufferListener != null) {
						// 通知缓冲结束
						sendMessage(msg_buffer_end, 0, 0, data.failedMsg);
					} else {
						// 播放
						start();
					}
				}
			} else {
				// 缓冲
				if (!waitBuffering) {
					pausedForBuffering = true;
					if (getPlayState() == state_play) {
						if (mBufferListener != null) {
							sendMessage(msg_buffer_start, 0, 0, data.failedMsg);
						} else if (currentTime >= data.currentTime) {
							pause();
						}
					}
				}
			}
		}

		@Override
		public void onDownloadFinished(StreamingDownloadData data) {
			if (waitBuffering) {
				if (checkFileValidate(data.fileSavePath)) { // 文件真实存在磁盘里
					setVideoPath(data.fileSavePath);
					sendMessage(msg_reset_decode, 0, 0, null);
				}
			} else {
				if (getPlayState() != state_play) {
					sendMessage(msg_buffer_end, 0, 0, data.failedMsg);
				} else if (checkFileValidate(data.fileSavePath)) {
					setVideoPath(data.fileSavePath);
					sendMessage(msg_reset_decode, 0, 0, null);
				}
			}
		}

		@Override
		public void onDownloadFailed(StreamingDownloadData data) {
			// Goes through msg_buffer_failed, which falls back to playFailed when there is no
			// buffer listener or no message.
			sendMessage(msg_buffer_failed, 0, 0, data.failedMsg);
		}

		@Override
		public void onBuffering() {
			sendMessage(msg_buffer_start, 0, 0, null);
		}
	};

	/**
	 * Reports the end of playback to the listener with the current path.
	 */
	public void onPlayFinished() {
		if (mOnVideoStateChangedListener != null) {
			mOnVideoStateChangedListener.onPlayFinished(currentPath);
		}
	}
	
	/**
	 * Builds a full Message and queues it on mHandler, so its handling runs on that Handler's
	 * thread.
	 */
	private void sendMessage(int what, int arg1, int arg2, Object obj){
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		
		mHandler.sendMessage(msg);
	}
}
