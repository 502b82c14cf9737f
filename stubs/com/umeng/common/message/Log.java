/*
 * Stand-in for the Umeng push SDK's log helper: writes to android.util.Log (null messages as "null").
 */
package com.umeng.common.message;

public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}
}
