/*
 * Writes debug lines and errors with their stack traces to the Android log, under the tag gmogame
 * unless a tag is given.
 */
package com.gmogame.sdk;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "gmogame";

	public static void log(String msg) {
		log(TAG, msg);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logError(Throwable e) {
		logError(TAG, e);
	}

	public static void logError(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}
}
