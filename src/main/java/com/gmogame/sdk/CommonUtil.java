/*
 * Helpers used by the pay code: they cut tagged values out of the settings text, parse numbers
 * with 0 as the fallback, and build date, time and random strings. Events and pay results are only
 * written to the debug log.
 */
package com.gmogame.sdk;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonUtil {
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Returns the text after the first open and up to the next close, or null if text, open or
	 * close is missing; "fver=[100000]" with "fver=[" and "]" gives start 6, end 12 and "100000".
	 */
	public static String substringBetween(String text, String open, String close) {
		if (text == null) {
			return null;
		}
		int start = text.indexOf(open);
		if (start < 0) {
			return null;
		}
		start += open.length();
		int end = text.indexOf(close, start);
		return end < 0 ? null : text.substring(start, end);
	}

	public static String safeString(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Null, non-numeric or out-of-range input gives 0, the same as a real 0.
	 */
	public static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getDatePart() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	public static String getTimePart() {
		return new SimpleDateFormat("HHmmss").format(new Date());
	}

	/**
	 * Each character is drawn from the 62 in CHARS; a length of 0 or less gives "".
	 */
	public static String randomString(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; ++i) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	public static void reportEvent(String name, String value) {
		LogUtil.log("event " + name + "=" + value);
	}

	public static void reportPayResult(int what, String appId, String payParams, String feeValue,
			String type, String reason, String extraInfo, String version) {
		LogUtil.log("payresult " + what + "," + appId + "," + payParams + "," + feeValue + ","
				+ type + "," + reason + "," + extraInfo + "," + version);
	}
}
