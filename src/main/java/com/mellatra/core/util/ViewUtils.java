/*
 * Provides a generic cast for view lookup and a dip-to-pixel conversion.
 */
package com.mellatra.core.util;

import android.content.Context;
import android.view.View;

/**
 * 视图工具
 */
public class ViewUtils {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewById(View root, int id) {
		// The cast is unchecked, so a wrong T fails only where the caller assigns the result.
		return (T) root.findViewById(id);
	}

	public static int dip2px(Context context, int dip) {
		// Adding 0.5 before truncation rounds to the nearest pixel: 5 dip at density 1.5 gives 7.5
		// + 0.5, which is 8.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
