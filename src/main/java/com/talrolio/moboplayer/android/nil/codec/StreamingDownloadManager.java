/*
 * Copies a stream into a local matroska file by remuxing FFmpeg packets, without decoding them, on
 * one daemon thread per task. Tasks sit in one list that the manager's lock guards. startTask adds
 * a task and starts its thread, and the stop methods only raise its flag. saveDownloadInfo writes
 * the list to preferences, and the constructor reads it back as tasks that are never started. Each
 * thread calls the single listener directly from that thread with progress, finish or failure.
 */
package com.talrolio.moboplayer.android.nil.codec;

import static org.bytedeco.ffmpeg.global.avutil.AV_NOPTS_VALUE;
import static org.bytedeco.ffmpeg.global.avutil.av_q2d;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Copies streams into local matroska files, each task on its own thread: the buffer a player
 * reads while the stream goes on, or a download the user asked for. Times are in seconds.
 */
public class StreamingDownloadManager {
	public static class StreamingDownloadData {
		public int id;
		public String streamingUrl;
		public String fileSavePath;
		/**
		 * Seconds into the source where copying begins; currentTime starts equal to it and only
		 * rises.
		 */
		public int startTime;
		/**
		 * How far into the stream the save file reaches.
		 */
		public int currentTime;
		/**
		 * The source's length; 0 for a live stream.
		 */
		public int duration;
		/**
		 * Null until the task fails; then it holds the exception's message, or its toString when
		 * the message is null.
		 */
		public String failedMsg;
	}

	/**
	 * Every callback runs on the task's own thread, not on the caller's.
	 */
	public interface MoboDownloadListener {
		public void onDownloadProgressChanged(StreamingDownloadData current, int tag);

		public void onDownloadFinished(StreamingDownloadData data);

		public void onDownloadFailed(StreamingDownloadData data);

		public void onBuffering();
	}

	private static final String preferencesName = "streaming_download";
	private static StreamingDownloadManager mStreamingDownloadManager = null;

	/**
	 * The first call reads back the tasks that saveDownloadInfo kept.
	 */
	public static synchronized StreamingDownloadManager getInstance(Context context) {
		if (mStreamingDownloadManager == null)
			mStreamingDownloadManager = new StreamingDownloadManager(context.getApplicationContext());
		return mStreamingDownloadManager;
	}

	private Context mContext;
	private ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
	/**
	 * Kept one past the largest id read back or handed out, so new ids never clash with restored
	 * ones: saved ids 3 and 7 give 8.
	 */
	private int nextId = 1;
	private MoboDownloadListener mListener = null;

	private StreamingDownloadManager(Context context) {
		mContext = context;
		try {
			// A missing key reads as an empty array, and a malformed entry ends the loop but keeps
			// the entries read before it.
			JSONArray saved = new JSONArray(getPreferences().getString("tasks", "[]"));
			for (int i = 0; i < saved.length(); i++) {
				JSONObject item = saved.getJSONObject(i);
				StreamingDownloadData data = new StreamingDownloadData();
				data.id = item.getInt("id");
				data.streamingUrl = item.getString("streamingUrl");
				data.fileSavePath = item.getString("fileSavePath");
				data.startTime = item.getInt("startTime");
				data.currentTime = item.getInt("currentTime");
				data.duration = item.getInt("duration");
				data.failedMsg = item.optString("failedMsg", null);
				// Restored tasks are only listed, not started, so their data can still be found
				// and saved again.
				tasks.add(new DownloadTask(data, false, 0));
				nextId = Math.max(nextId, data.id + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	}

	public void setDownloadListener(MoboDownloadListener l) {
		mListener = l;
	}

	/**
	 * Buffers the stream from startTime into savePath for a player; parseSavePath names the file
	 * the native player keeps its parse of that buffer in, which this manager does not write.
	 */
	public int startBuffer(String url, String savePath, String parseSavePath, int startTime, int connectionTime) {
		return startTask(url, savePath, startTime, false, connectionTime);
	}

	public int startDownload(String url, String savePath, int startTime, boolean isLive, int connectionTime) {
		return startTask(url, savePath, startTime, isLive, connectionTime);
	}

	/**
	 * Synchronized so that taking an id and adding the task happen together with respect to the
	 * other synchronized methods.
	 */
	private synchronized int startTask(String url, String savePath, int startTime, boolean isLive, int connectionTime) {
		StreamingDownloadData data = new StreamingDownloadData();
		data.id = nextId++;
		data.streamingUrl = url;
		data.fileSavePath = savePath;
		data.startTime = startTime;
		data.currentTime = startTime;
		DownloadTask task = new DownloadTask(data, isLive, connectionTime);
		tasks.add(task);
		task.start();
		return data.id;
	}

	public void stopBuffer(int id) {
		stopDownload(id);
	}

	/**
	 * Only raises the flag; the thread sees it before its next packet, closes its files and stays
	 * in the list.
	 */
	public synchronized void stopDownload(int id) {
		DownloadTask task = getTask(id);
		if (task != null)
			task.stopped = true;
	}

	/**
	 * The thread keeps running until it reads the flag, so the file can be deleted while the task
	 * is still closing it.
	 */
	public synchronized void removeDownload(int id, boolean deleteFile) {
		DownloadTask task = getTask(id);
		if (task != null) {
			task.stopped = true;
			tasks.remove(task);
			if (deleteFile)
				new File(task.data.fileSavePath).delete();
		}
	}

	/**
	 * The newest task that copies url into savePath, or null.
	 */
	public synchronized StreamingDownloadData getDownloadDataOfUrl(String url, String savePath) {
		// Tasks are appended in start order, so scanning backwards finds the newest match first.
		for (int i = tasks.size() - 1; i >= 0; i--) {
			StreamingDownloadData data = tasks.get(i).data;
			if (data.streamingUrl.equals(url) && data.fileSavePath.equals(savePath))
				return data;
		}
		return null;
	}

	public synchronized int getDurationOf(int id) {
		DownloadTask task = getTask(id);
		return task == null ? 0 : task.data.duration;
	}

	/**
	 * Keeps every task in the app's preferences, so a later start finds them again.
	 */
	public synchronized void saveDownloadInfo() {
		JSONArray saved = new JSONArray();
		try {
			for (DownloadTask task : tasks) {
				StreamingDownloadData data = task.data;
				JSONObject item = new JSONObject();
				item.put("id", data.id);
				item.put("streamingUrl", data.streamingUrl);
				item.put("fileSavePath", data.fileSavePath);
				item.put("startTime", data.startTime);
				item.put("currentTime", data.currentTime);
				item.put("duration", data.duration);
				item.put("failedMsg", data.failedMsg);
				saved.put(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs even when building the array stopped early, so it saves whatever entries were
		// built; commit writes synchronously.
		getPreferences().edit().putString("tasks", saved.toString()).commit();
	}

	private DownloadTask getTask(int id) {
		for (DownloadTask task : tasks) {
			if (task.data.id == id)
				return task;
		}
		return null;
	}

	/**
	 * Remuxes the stream's packets into the save file with FFmpeg until the source ends, fails or
	 * the task is stopped.
	 */
	private class DownloadTask extends Thread {
		final StreamingDownloadData data;
		final boolean isLive;
		final int connectionTime;
		/**
		 * Volatile because stopDownload sets it under the manager's lock while run reads it
		 * without that lock.
		 */
		volatile boolean stopped = false;

		DownloadTask(StreamingDownloadData data, boolean isLive, int connectionTime) {
			this.data = data;
			this.isLive = isLive;
			this.connectionTime = connectionTime;
			setDaemon(true);
		}

		public void run() {
			if (mListener != null)
				mListener.onBuffering();
			FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(data.streamingUrl);
			FFmpegFrameRecorder recorder = null;
			try {
				if (data.streamingUrl.startsWith("rtsp"))
					grabber.setOption("rtsp_transport", "tcp");
				if (connectionTime > 0)
					grabber.setOption("timeout", String.valueOf(connectionTime * 1000000L));
				grabber.start();
				if (data.startTime > 0)
					grabber.setTimestamp(data.startTime * 1000000L);
				// The length is in microseconds, so 5400000000 gives 5400 s; an unknown, negative
				// length becomes 0.
				data.duration = isLive ? 0 : (int) Math.max(0, grabber.getLengthInTime() / 1000000);
				recorder = new FFmpegFrameRecorder(data.fileSavePath, grabber.getImageWidth(), grabber.getImageHeight(), grabber.getAudioChannels());
				recorder.setFormat("matroska");
				// Opening with the grabber's format context lets recordPacket copy the source
				// streams as they are.
				recorder.start(grabber.getFormatContext());
				double firstSecond = -1;
				// One last dts per stream; AV_NOPTS_VALUE means no packet of that stream has been
				// written yet.
				long[] lastDts = new long[grabber.getFormatContext().nb_streams()];
				Arrays.fill(lastDts, AV_NOPTS_VALUE);
				AVPacket packet;
				while (!stopped && (packet = grabber.grabPacket()) != null) {
					// The muxer takes each stream's timestamps only in rising order; a stream
					// that starts over (as RTSP does once its clock syncs) loses those packets.
					long dts = packet.dts();
					if (dts != AV_NOPTS_VALUE && lastDts[packet.stream_index()] != AV_NOPTS_VALUE && dts <= lastDts[packet.stream_index()])
						continue;
					lastDts[packet.stream_index()] = dts;
					// When a packet has no pts, its dts stands in for the progress time.
					long pts = packet.pts() != AV_NOPTS_VALUE ? packet.pts() : dts;
					recorder.recordPacket(packet);
					if (pts != AV_NOPTS_VALUE) {
						// The stream's time base turns ticks into seconds: pts 90000 with a
						// 1/90000 time base is 1.0 s.
						double second = pts * av_q2d(grabber.getFormatContext().streams(packet.stream_index()).time_base());
						if (firstSecond < 0)
							firstSecond = second;
						// Progress is counted from the first timed packet: startTime 60, first
						// second 10.0 and now 15.5 give 65.
						int currentTime = data.startTime + (int) (second - firstSecond);
						// Only a rise of a whole second updates currentTime and calls the
						// listener, so the listener gets at most one call per second of stream.
						if (currentTime > data.currentTime) {
							data.currentTime = currentTime;
							if (mListener != null)
								mListener.onDownloadProgressChanged(data, data.id);
						}
					}
				}
				recorder.close();
				recorder = null;
				// A stopped task ends with neither a finish nor a failure callback.
				if (!stopped && mListener != null)
					mListener.onDownloadFinished(data);
			} catch (Exception e) {
				data.failedMsg = e.getMessage() != null ? e.getMessage() : e.toString();
				if (!stopped && mListener != null)
					mListener.onDownloadFailed(data);
			} finally {
				try {
					if (recorder != null)
						recorder.close();
					// The recorder is closed here only when the normal path did not already close
					// it and set it to null.
					grabber.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
