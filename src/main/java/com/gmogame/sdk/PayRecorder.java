/*
 * A single instance per process keeps the pay_record prefs of the first context it gets; each
 * record call adds one to success_<n> or failure_<n>.
 */
package com.gmogame.sdk;

import android.content.Context;
import android.content.SharedPreferences;

// counts the pay outcomes per kind in the app's SharedPreferences
public class PayRecorder {
	private static PayRecorder instance = null;
	private final SharedPreferences prefs;

	private PayRecorder(Context context) {
		prefs = context.getSharedPreferences("pay_record", Context.MODE_PRIVATE);
	}

	public static PayRecorder getInstance(Context context) {
		if (instance == null) {
			instance = new PayRecorder(context);
		}
		return instance;
	}

	public void recordSuccess(int n) {
		add("success_" + n);
	}

	public void recordFailure(int n) {
		add("failure_" + n);
	}

	private void add(String key) {
		// This reads, adds and stores the count; apply writes in the background, but the next
		// getInt already sees it, as when failure_0 goes from 0 to 1.
		prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
	}
}
