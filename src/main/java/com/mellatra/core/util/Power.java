package com.mellatra.core.util;

/**
 * 按位存放的状态
 */
public class Power {

	/**
	 * 置上第 n 位，如 PlusValue(0, 4) 为 16
	 */
	public static int PlusValue(int value, int n) {
		return value | (1 << n);
	}
}
