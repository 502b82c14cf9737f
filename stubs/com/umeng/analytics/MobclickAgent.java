/*
 * Stand-in for the Umeng analytics SDK (MobclickAgent): no statistics service exists here, so page
 * and session events are timed locally and written to the log (android.util.Log, tag "MobclickAgent")
 * when debug mode is on.
 */
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static boolean sDebug;
	private static boolean sActivityDurationTrack = true;
	private static final Map<String, Long> sStarted = new HashMap<String, Long>();

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static void openActivityDurationTrack(boolean track) {
		sActivityDurationTrack = track;
	}

	public static void updateOnlineConfig(Context context) {
		log("updateOnlineConfig " + context.getPackageName() + ": no online config here");
	}

	public static synchronized void onPageStart(String page) {
		sStarted.put(page, SystemClock.elapsedRealtime());
	}

	public static synchronized void onPageEnd(String page) {
		Long start = sStarted.remove(page);
		if (start != null) {
			log("page " + page + " " + (SystemClock.elapsedRealtime() - start) + " ms");
		}
	}

	public static void onResume(Context context) {
		if (sActivityDurationTrack) {
			onPageStart(context.getClass().getName());
		}
	}

	public static void onPause(Context context) {
		if (sActivityDurationTrack) {
			onPageEnd(context.getClass().getName());
		}
	}

	private static void log(String msg) {
		if (sDebug) {
			Log.d(TAG, msg);
		}
	}
}
