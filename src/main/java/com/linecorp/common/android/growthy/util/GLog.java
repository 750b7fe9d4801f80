/*
 * A static switch over android.util.Log: d and i check the flag set by setEnabled, while e ignores
 * it. The flag starts false, so only errors print until GrowthyManager.initialize sets it.
 */
package com.linecorp.common.android.growthy.util;

import android.util.Log;

/**
 * Log output of the growthy module. Debug and info lines are written only while logging is enabled
 * (SessionConfig.loggingEnabled); errors are always written.
 */
public class GLog {
	private static boolean enabled = false;

	public static void setEnabled(boolean enabled) {
		GLog.enabled = enabled;
	}

	public static void d(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
