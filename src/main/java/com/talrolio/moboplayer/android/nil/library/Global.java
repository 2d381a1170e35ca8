package com.talrolio.moboplayer.android.nil.library;

import java.io.File;

import android.content.Context;
import android.os.Environment;

public class Global {
	/**
	 * 0 for null or text that is no number.
	 */
	public static int parseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isSDCardAvailability() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The folder on external storage that buffer and download files go into; made when missing.
	 */
	public static String getDownloadPath(Context context) {
		File folder = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + File.separator + "download");
		folder.mkdirs();
		return folder.getAbsolutePath();
	}
}
