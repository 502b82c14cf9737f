package com.mellatra.core.util;

/**
 * 文本工具
 */
public class TextUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 把 text 中的 {key} 替换为 value
	 */
	public static String replace(String text, String key, String value) {
		return isEmpty(text) ? text : text.replace("{" + key + "}", value);
	}
}
