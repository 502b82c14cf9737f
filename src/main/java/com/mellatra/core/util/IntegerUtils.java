/*
 * Converts dip to pixels by handing off to ViewUtils.dip2px, which does the rounding.
 */
package com.mellatra.core.util;

import android.content.Context;

/**
 * 数值工具
 */
public class IntegerUtils {

	public static int dip2px(Context context, int dip) {
		return ViewUtils.dip2px(context, dip);
	}
}
