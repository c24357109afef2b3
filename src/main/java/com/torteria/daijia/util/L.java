/*
 * Logging wrapper that sends info messages under one fixed tag. It drops any message whose
 * priority is below the public LOG_LEVEL threshold, which other code can raise to silence output.
 */
package com.torteria.daijia.util;

import android.util.Log;

public class L {

	public static int LOG_LEVEL = Log.VERBOSE;
	private static String TAG = "foxd";

	private final static void log(String tag, String msg, int priority) {
		if (priority >= LOG_LEVEL) {
			Log.println(priority, tag, msg);
		}
	}

	private final static void log(String msg, int priority) {
		log(TAG, msg, priority);
	}

	public final static void logi(String message) {
		if (message == null) {
			log("null", Log.INFO);
		} else {
			log(message, Log.INFO);
		}
	}

	/**
	 * The tag argument becomes a prefix of the message, not the Log tag. A null message logs just
	 * "null" without that prefix.
	 */
	public final static void logi(String tag, Object message) {
		if (message == null) {
			log("null", Log.INFO);
		} else {
			log(tag + "-->" + message.toString(), Log.INFO);
		}
	}
}
