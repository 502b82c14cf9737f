/*
 * Stand-in for the Xiaomi push SDK's logger holder: the push client stand-in reports its calls to
 * the logger the app sets.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
	private static LoggerInterface sLogger;

	public static void setLogger(Context context, LoggerInterface logger) {
		sLogger = logger;
		if (logger != null) {
			logger.setTag(context.getPackageName());
		}
	}

	static void log(String content) {
		LoggerInterface logger = sLogger;
		if (logger != null) {
			logger.log(content);
		}
	}
}
