/*
 * Checks text against case-insensitive regexes that are compiled on every call. Every fixed
 * pattern here is anchored with ^ and $, so find must match the whole input, and null input gives
 * false.
 */
package com.mellatra.utils;

import java.util.regex.Pattern;

public class RegExp {

	public static boolean Check(String regex, String input) {
		if (input == null)
			return false;
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(input).find();
	}

	/**
	 * 手机号码：1 开头的 11 位数字
	 */
	public static boolean isMobileNO(String mobiles) {
		// The second digit must be 3 to 9, so "13812345678" passes and "12012345678" fails.
		return Check("^1[3-9]\\d{9}$", mobiles);
	}

	/**
	 * 电话号码：手机、固话(可带区号和分机)或 400/800 号码
	 */
	public static boolean IsTelephone(String phone) {
		return Check("^(1[3-9]\\d{9}|(0\\d{2,3}-?)?[2-9]\\d{6,7}(-\\d{1,6})?|[48]00-?\\d{3}-?\\d{4})$", phone);
	}

	public static boolean isEmail(String email) {
		return Check("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}

	public static boolean isNumeric(String str) {
		return Check("^\\d+$", str);
	}

	/**
	 * 字段列表(逗号分隔，不区分大小写)转为整名匹配的正则；为空时返回 null，表示全部字段
	 */
	public static Pattern GetFieldRegex(String fields) {
		return com.mellatra.core.util.RegExp.GetFieldRegex(fields);
	}

	/**
	 * 在扩展名前插入标记，如 ("a.jpg", "_thumb") 得 "a_thumb.jpg"
	 */
	public static String getTagFileName(String fileName, String tag) {
		if (fileName == null)
			return tag;
		int dot = fileName.lastIndexOf('.');
		// With no dot, or a dot only in a directory name, the tag goes at the end, e.g.
		// "dir.v1/file" gives "dir.v1/file_thumb".
		if (dot <= fileName.lastIndexOf('/'))
			return fileName + tag;
		return fileName.substring(0, dot) + tag + fileName.substring(dot);
	}
}
