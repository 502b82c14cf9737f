/*
 * String and resource helpers, plus an int parser that returns whether it succeeded and writes the
 * value into an ObjectHolder supplied by the caller.
 */
package com.mellatra.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextHelper {

	public static class ObjectHolder {
		public int Int32;

		public ObjectHolder() {
		}
	}

	/**
	 * 截取前 length 个字符
	 */
	public static String SubString(String text, int length) {
		if (text == null)
			return "";
		// A negative length makes substring throw, even when text is empty.
		return text.length() > length ? text.substring(0, length) : text;
	}

	/**
	 * 读取字符串数组资源，返回可修改的列表
	 */
	public static List<String> getStringList(Context context, int arrayRes) {
		return new ArrayList<String>(Arrays.asList(context.getResources()
				.getStringArray(arrayRes)));
	}

	/**
	 * 数组资源中第 index 项，越界时为空串
	 */
	public static String getArrayValue(Context context, int arrayRes, int index) {
		String[] array = context.getResources().getStringArray(arrayRes);
		return index >= 0 && index < array.length ? array[index] : "";
	}

	public static boolean TryParseInt32(String text, ObjectHolder result) {
		try {
			// Surrounding spaces are ignored; null text or an out-of-range number is caught and
			// gives false, leaving result.Int32 unchanged.
			result.Int32 = Integer.parseInt(text.trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
