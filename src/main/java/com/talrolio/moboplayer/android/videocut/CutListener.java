/*
 * Single-method callback interface whose implementers receive one integer result.
 */
package com.talrolio.moboplayer.android.videocut;

public interface CutListener {
	public void onFinished(int result);
}
