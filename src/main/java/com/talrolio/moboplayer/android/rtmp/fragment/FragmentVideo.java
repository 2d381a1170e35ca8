/*
 * Builds a fresh video player view inside this fragment's layout each time the view is created,
 * configures it and starts a stream whose address is read from default shared preferences, then
 * stops it when the view is destroyed. In onCreateView, initMoboVideoView must run before play,
 * because play works on the player that initMoboVideoView creates and attaches.
 */
package com.talrolio.moboplayer.android.rtmp.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talrolio.moboplayer.android.rtmp.MoboVideoView;
import com.talrolio.moboplayer.android.rtmp.R;

public class FragmentVideo extends Fragment {
	MoboVideoView mMoboVideoView = null;
	RelativeLayout layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_video_layout, null);
		initMoboVideoView();
		play();
		return layout;
	}

	/**
	 * All four callbacks are empty, so failed or finished playback triggers nothing here.
	 */
	MoboVideoView.OnVideoStateChangedListener mOnVideoStateChangedListener = new MoboVideoView.OnVideoStateChangedListener() {

		@Override
		public void playFailed(String path, int decodeMode) {
		}

		@Override
		public void onPlayFinished(String path) {
		}

		@Override
		public void beforeChange(String path) {
		}

		@Override
		public void afterChanged(String path) {
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each view has its own player, stopped with it: buffering first, then playback.
		mMoboVideoView.stopBuffering();
		mMoboVideoView.stop();
	}

	void play() {
		mMoboVideoView.setBufferedTime(1);
		mMoboVideoView.setSaveBufferInfoOrNot(false);
		mMoboVideoView.dropInvalidFrame(true);
		mMoboVideoView.setZOrderMediaOverlay(true);
		// Reads the preference key video_path, falling back to the built-in stream address when it
		// is unset.
		String videoPath = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("video_path", "rtsp://192.168.42.1/live");
		mMoboVideoView.setVideoPath(videoPath);
	}

	void initMoboVideoView() {
		mMoboVideoView = new MoboVideoView(getActivity(), null);
		mMoboVideoView.loadNativeLibs();
		mMoboVideoView.setOnVideoStateChangedListener(mOnVideoStateChangedListener);
		mMoboVideoView.setBufferedTime(1);
		// The player replaces any views inflated into the layout.
		layout.removeAllViews();
		layout.addView(mMoboVideoView);
	}

}
