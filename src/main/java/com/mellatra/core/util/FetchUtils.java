package com.mellatra.core.util;

/**
 * 显示用的取值工具
 */
public class FetchUtils {

	/**
	 * 律师全名显示为“姓+律师”，如“张三”为“张律师”
	 */
	public static String getLawyerName(String fullName) {
		if (TextUtils.isEmpty(fullName) || fullName.endsWith("律师"))
			return fullName;
		return fullName.substring(0, 1) + "律师";
	}
}
