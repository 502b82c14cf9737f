/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns the digest as lowercase hexadecimal
 * text.
 */
package com.mellatra.core.util;

import java.security.MessageDigest;

/**
 * MD5
 */
public class MD5Utils {

	/**
	 * UTF-8 字节的 MD5，32 位小写十六进制
	 */
	public static String MD5String(String str) {
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Each byte is masked to 0..255 and padded to two digits, so byte -1 gives "ff" and
			// byte 10 gives "0a".
			for (byte x : b)
				sb.append(String.format("%02x", x & 0xff));
			return sb.toString();
		} catch (Exception e) {
			// Checked lookup and encoding exceptions are rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
