/*
 * Keeps one shared set of named integer player options and renders it as a single comma-separated
 * string of key:value pairs. Callers clear it with reset, add options with set using the key
 * constants, then read the result with getParameters; set overwrites an earlier value under the
 * same name.
 */
package com.talrolio.moboplayer.android.nil.library;

import java.util.HashMap;
import java.util.Iterator;

public class PlayerParametersLib {
	public static final String decodePriority = "decodePriority";
	public static final String audioIndex = "audioIndex";
	public static final String subtitleIndex = "subtitleIndex";
	public static final String cpuCount = "cpuCount";
	public static final String audioOnly = "audioOnly";
	public static final String downloadingPlaying = "downloadingPlaying";
	public static final String mediacodecDecode = "mediacodecDecode";
	public static final String isLive = "isLive";
	public static final String bufferTime = "bufferTime";
	public static final String probeSize = "probeSize";
	public static final String dropInvalidFrame = "dropInvalidFrame";

	private static PlayerParametersLib mPlayerParametersLib = null;

	/**
	 * Created on first call and then shared, so options stay set across callers until reset.
	 */
	public static PlayerParametersLib getInstance() {
		if (mPlayerParametersLib == null)
			mPlayerParametersLib = new PlayerParametersLib();
		return mPlayerParametersLib;
	}

	private HashMap<String, Object> parameterMap = new HashMap<String, Object>();

	public void reset() {
		parameterMap.clear();
	}

	public void set(String parameterName, int parameterValue) {
		parameterMap.put(parameterName, parameterValue);
	}

	public String getParameters() {
		String parameters = "";
		Iterator<String> it = parameterMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Object value = parameterMap.get(key);
			if (value != null) {
				// Pairs come out in HashMap iteration order, not the order they were set.
				parameters += key + ":" + value.toString() + ",";
			}
		}
		// Drops the trailing comma: setting cpuCount to 4 alone yields "cpuCount:4,", trimmed to
		// "cpuCount:4"; an empty map returns an empty string.
		if (parameters.contains(","))
			parameters = parameters.substring(0, parameters.lastIndexOf(","));
		return parameters;
	}
}
