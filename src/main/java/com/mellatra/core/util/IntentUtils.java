/*
 * Reads Intent extras of any type through their string form and converts them to Long, Integer or
 * Boolean, falling back to a default. getString is the base: a null intent, missing extras,
 * missing key or null value all give "", which the typed readers treat as absent.
 */
package com.mellatra.core.util;

import android.content.Intent;

public class IntentUtils {
	
	public static Long getLong(Intent intent, String key){
		return getLong(intent, key, 0L);
	}

	public static Long getLong(Intent intent, String key, Long defVal){
		Long result = defVal;
		String tmp = getString(intent, key);
		if(!android.text.TextUtils.isEmpty(tmp))
			result = Long.valueOf(tmp);
		return result;
	}
	public static Integer getInteger(Intent intent, String key){
			return getInteger(intent, key, 0);
	}
	public static Integer getInteger(Intent intent, String key, Integer defVal){
		Integer result = defVal;
		try {
			String tmp = getString(intent, key);
			if(!android.text.TextUtils.isEmpty(tmp))
				result = Integer.valueOf(tmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static Boolean getBoolean(Intent intent, String key, Boolean defVal){
		Boolean result = defVal;
		String tmp = getString(intent, key);
		if(!android.text.TextUtils.isEmpty(tmp))
			result = Boolean.valueOf(tmp);
		return result;
	}
	
	public static String getString(Intent intent, String key){
		String s = "";
		if(intent != null 
		&& intent.getExtras() != null){
			Object obj = intent.getExtras().get(key);
			s = obj == null ? "" : String.valueOf(obj);
		}
		return s;
	}

}
