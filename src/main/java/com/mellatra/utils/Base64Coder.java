/*
 * Encodes bytes with Android Base64 DEFAULT flags, which also end the text with a newline.
 */
package com.mellatra.utils;

import android.util.Base64;

public class Base64Coder {

	/**
	 * Base64 编码，每 76 个字符换行
	 */
	public static String encodeLines(byte[] in) {
		return Base64.encodeToString(in, Base64.DEFAULT);
	}
}
