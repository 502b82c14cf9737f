/*
 * Replaces HTML character references in one regex pass. Decimal and hex references become their
 * code points, six named entities are mapped, and any other match is copied unchanged.
 */
package com.mellatra.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlHelper {
	/**
	 * Group 1 holds the reference without '&' and ';', such as "#x41", "#65" or "lt"; names are
	 * matched case-sensitively, so "&LT;" is kept.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|[a-zA-Z]+);");

	/**
	 * 还原 HTML 实体，如 "&lt;b&gt;" 得 "<b>"；不认识的实体保持原样
	 */
	public static String HtmlDecode(String html) {
		if (html == null)
			return "";
		Matcher m = ENTITY.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String value;
			if (name.startsWith("#x") || name.startsWith("#X")) {
				// Digits too large for an int make parseInt throw NumberFormatException out of
				// this method; a value above 0x10FFFF keeps the original text.
				int cp = Integer.parseInt(name.substring(2), 16);
				value = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : m.group();
			} else if (name.startsWith("#")) {
				int cp = Integer.parseInt(name.substring(1));
				value = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : m.group();
			} else if (name.equals("lt"))
				value = "<";
			else if (name.equals("gt"))
				value = ">";
			else if (name.equals("amp"))
				value = "&";
			else if (name.equals("quot"))
				value = "\"";
			else if (name.equals("apos"))
				value = "'";
			else if (name.equals("nbsp"))
				value = "\u00a0";
			else
				value = m.group();
			// quoteReplacement stops a decoded '$' or '\', such as the one from "&#36;", from
			// being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
