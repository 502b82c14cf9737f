package com.mellatra.core.stats;

import android.content.Context;
import android.util.Log;

/**
 * 页面统计：启用后记录当前页面及停留时间
 */
public class StatInterface {
	private static String tag = StatInterface.class.getSimpleName();
	private static boolean enable;
	private static String pageName;
	private static long start;

	public static void setEnable(boolean enable) {
		StatInterface.enable = enable;
	}

	public static void onResume(Context context, String pageName) {
		if (enable) {
			StatInterface.pageName = pageName;
			start = System.currentTimeMillis();
		}
	}

	public static void onPause() {
		if (enable && pageName != null) {
			Log.i(tag, pageName + " " + (System.currentTimeMillis() - start) + "ms");
			pageName = null;
		}
	}
}
