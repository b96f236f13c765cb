/*
 * Answers lookups against Config.content on every call, so a change to it shows at once. It tells
 * whether a channel id or fee is disabled and gives the raw sdkparam value, which is empty when
 * absent.
 */
package com.gmogame.sdk;

import android.content.Context;

import java.util.Arrays;

public class ChannelConfig {
	private static ChannelConfig instance = null;

	/**
	 * The context is not used; one shared instance is made on the first call.
	 */
	public static ChannelConfig getInstance(Context context) {
		if (instance == null) {
			instance = new ChannelConfig();
		}
		return instance;
	}

	public boolean isChannelDisabled(String channelId) {
		return isListed("dischannel=[", channelId);
	}

	public boolean isFeeDisabled(String fee) {
		return isListed("disfee=[", fee);
	}

	public String getSdkParam() {
		return CommonUtil.safeString(CommonUtil.substringBetween(Config.content, "sdkparam=[", "]"));
	}

	// entries are ';'-separated
	private boolean isListed(String key, String value) {
		String list = CommonUtil.safeString(CommonUtil.substringBetween(Config.content, key, "]"));
		// Only whole entries match: disfee=[600;9900] splits into 600 and 9900, so 9900 is listed
		// but 99 is not.
		return Arrays.asList(list.split(";")).contains(value);
	}
}
