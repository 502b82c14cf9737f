/*
 * Stand-in for the Xiaomi statistics SDK: no statistics service exists here. It keeps the settings
 * it is given, writes them to the log once enableLog() is called, and names the device by ANDROID_ID.
 */
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class MiStatInterface {
	private static final String TAG = "MiStat";
	private static boolean sLog;

	public static void initialize(Context context, String appId, String appKey, String channel) {
		log("initialize appId=" + appId + " channel=" + channel);
	}

	public static void setUploadPolicy(int policy, long interval) {
		log("upload policy " + policy + " interval " + interval);
	}

	public static void enableLog() {
		sLog = true;
	}

	public static void enableExceptionCatcher(boolean enable) {
		log("exception catcher " + enable);
	}

	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	static void log(String msg) {
		if (sLog) {
			Log.d(TAG, msg);
		}
	}
}
