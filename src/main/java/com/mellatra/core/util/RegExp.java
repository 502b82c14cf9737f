/*
 * Builds case-insensitive whole-name regexes from comma-separated field lists and tests strings
 * for optionally negative integers.
 */
package com.mellatra.core.util;

import java.util.regex.Pattern;

/**
 * 正则工具
 */
public class RegExp {

	/**
	 * 逗号分隔的字段名转为整名匹配（不分大小写）的正则；空串为 null，即不过滤
	 */
	public static Pattern GetFieldRegex(String fields) {
		if (TextUtils.isEmpty(fields) || fields.trim().length() == 0)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String f : fields.split(",")) {
			if (f.trim().length() == 0)
				continue;
			// Each trimmed name is quoted literally, so " id, Name" becomes ^(\Qid\E|\QName\E)$.
			sb.append(sb.length() == 0 ? "" : "|").append(Pattern.quote(f.trim()));
		}
		// Input made only of commas, such as ",,", passes the blank check but yields ^()$, which
		// matches only the empty string.
		return Pattern.compile("^(" + sb + ")$", Pattern.CASE_INSENSITIVE);
	}

	public static boolean isNumeric(String str) {
		// Accepts digits with one optional leading minus; "+5", "1.0" and "" fail.
		return str != null && str.matches("-?\\d+");
	}
}
