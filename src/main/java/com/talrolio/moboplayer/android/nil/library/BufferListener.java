package com.talrolio.moboplayer.android.nil.library;

/**
 * Told by MoboVideoView how the buffering of an online video goes; times are in seconds.
 */
public interface BufferListener {
	public void onBufferStart();

	public void onBufferEnd();

	public void onBufferFailed(String failedMsg);

	public void onBufferProgressChanged(int currentTime, int duration);
}
