package com.talrolio.moboplayer.android.nil.codec;

/**
 * The JNI bridge of the native subtitle decoder, which reads subtitles with the FFmpeg library
 * the player loads.
 */
public class SubtitleJni {
	public native int loadFFmpegLibs(String path, String name);
}
