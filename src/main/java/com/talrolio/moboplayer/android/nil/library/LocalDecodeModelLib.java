package com.talrolio.moboplayer.android.nil.library;

import android.content.Context;

/**
 * Tells what kind of media a path names.
 */
public class LocalDecodeModelLib {
	private static final String[] onlineSchemes = { "http://", "https://", "rtsp://", "rtmp://", "mms://" };
	private static final String[] musicFormats = { "mp3", "aac", "m4a", "wav", "flac", "ogg", "wma", "ape", "amr", "mid" };

	private static LocalDecodeModelLib mLocalDecodeModelLib = null;

	public static LocalDecodeModelLib getInstance(Context context) {
		if (mLocalDecodeModelLib == null)
			mLocalDecodeModelLib = new LocalDecodeModelLib();
		return mLocalDecodeModelLib;
	}

	/**
	 * True for the network schemes a player streams; false for local paths and null.
	 */
	public boolean checkIsOnlineVideo(String url) {
		if (url == null)
			return false;
		String lower = url.toLowerCase();
		for (String scheme : onlineSchemes) {
			if (lower.startsWith(scheme))
				return true;
		}
		return false;
	}

	/**
	 * An audio file, known by its extension.
	 */
	public static boolean checkIsMusic(String path) {
		if (path == null || path.lastIndexOf('.') < 0)
			return false;
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		for (String format : musicFormats) {
			if (format.equals(extension))
				return true;
		}
		return false;
	}
}
