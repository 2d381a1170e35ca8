/*
 * Stand-in for the native subtitle decoder's JNI bridge: a Robolectric shadow whose
 * loadFFmpegLibs loads the FFmpeg that javacv ships instead of the device's library.
 */
package com.talrolio.moboplayer.android.nativeplayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.talrolio.moboplayer.android.nil.codec.SubtitleJni;

@Implements(SubtitleJni.class)
public class ShadowSubtitleJni {
	@Implementation
	protected int loadFFmpegLibs(String path, String name) {
		return ShadowMoboVideoView.loadFFmpeg();
	}
}
