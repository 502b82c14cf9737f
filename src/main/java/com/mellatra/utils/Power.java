/*
 * Converts between a bit mask and the comma-separated indexes of its set bits, and sets or clears
 * single bits.
 */
package com.mellatra.utils;

/**
 * 权限(状态)位集合：第 n 项对应数值 1<<n
 */
public class Power {

	/**
	 * 已置位的项号，逗号分隔，如 6 得 "1,2"；负值按其绝对值
	 */
	public static String GetRightString(int value) {
		// Widening to long first makes Integer.MIN_VALUE give "31" instead of overflowing back to
		// a negative value.
		return GetLongRightString(Math.abs((long) value));
	}

	public static String GetLongRightString(long mask) {
		StringBuilder sb = new StringBuilder();
		// Bit 63, the sign bit of a long, is never listed.
		for (int n = 0; n < 63; n++) {
			if ((mask & (1L << n)) != 0) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(n);
			}
		}
		return sb.toString();
	}

	/**
	 * 项号对应的数值，如 "2" 得 4
	 */
	public static int MakeRightValue(String right) {
		return 1 << Integer.parseInt(right.trim());
	}

	public static int PlusValue(int value, int n) {
		return value | (1 << n);
	}

	public static int MinusValue(int value, int n) {
		return value & ~(1 << n);
	}
}
