package com.mellatra.utils;

import com.mellatra.core.util.MD5Utils;

public class MD5Helper {

	/**
	 * UTF-8 文本的 MD5，32 位小写十六进制
	 */
	public static String MD5String(String text) {
		return MD5Utils.MD5String(text);
	}
}
