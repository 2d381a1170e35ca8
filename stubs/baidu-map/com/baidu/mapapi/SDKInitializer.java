/*
 * Stand-in for the Baidu map SDK's SDKInitializer (the SDK, a map renderer with native libraries
 * and a key service, is not served here). It only records that the app initialised it, which the
 * stand-in MapView checks as the SDK does.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static boolean initialized = false;

	public static void initialize(Context context) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
