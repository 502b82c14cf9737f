/*
 * Stand-in for the Umeng social SDK's log helper: writes to android.util.Log (null messages as "null").
 */
package com.umeng.socialize.utils;

public class Log {
	private static final String TAG = "umengsocial";

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
