package com.talrolio.moboplayer.android.nil.library;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * What this device's processor is, read once from /proc/cpuinfo, so that the player can pick the
 * native library built for it.
 */
public class CPUInfo {
	public static boolean isX86 = false;
	public static int armVersion = 0;
	public static int cpuCount = Runtime.getRuntime().availableProcessors();
	private static String features = "";

	static {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] pair = line.split(":", 2);
				if (pair.length < 2)
					continue;
				String key = pair[0].trim();
				String value = pair[1].trim();
				if (key.equals("vendor_id") || key.equals("flags")) {
					isX86 = true;
				} else if (key.equals("CPU architecture")) {
					armVersion = Global.parseInt(value);
				}
				if (key.equals("Features") || key.equals("flags")) {
					features = value;
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ARMv8 calls NEON "asimd".
	 */
	public static boolean hasNeon() {
		return features.contains("neon") || features.contains("asimd");
	}

	/**
	 * The FFmpeg library built for this processor.
	 */
	public static String getFFmpegName() {
		if (isX86)
			return "libffmpeg_x86.so";
		if (armVersion == 7 && hasNeon())
			return "libffmpeg_v7_neon.so";
		return "libffmpeg_v" + (armVersion >= 7 ? 7 : 5) + ".so";
	}
}
