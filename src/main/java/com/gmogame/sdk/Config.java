/*
 * Reads the settings once, when the class loads; a missing resource or a failed read is logged and
 * leaves the settings empty.
 */
package com.gmogame.sdk;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Config {
	// the pay settings, "name=[value]" entries, from config.txt beside this class
	public static String content = read("config.txt");

	private static String read(String name) {
		try (InputStream in = Config.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LogUtil.logError(e);
			return "";
		}
	}
}
