package com.garvofen.switcher;

import android.util.Log;

/**
 * The app's log: a message under a tag, at a level ("error", "warning", "info" or "debug").
 */
public final class AnalyticsLogger {

	private AnalyticsLogger() {
	}

	public static void log(String tag, String level, String message) {
		if ("error".equals(level)) {
			Log.e(tag, message);
		} else if ("warning".equals(level)) {
			Log.w(tag, message);
		} else if ("debug".equals(level)) {
			Log.d(tag, message);
		} else {
			Log.i(tag, message);
		}
	}
}
