/*
 * Holds one shared Gson for serialization, plus org.json getters that substitute defaults for
 * missing or JSON-null fields. The defaults are 0 for numbers, an empty string for text, false for
 * booleans and null for dates. Most getters come in a one-level form and a two-level form; the
 * two-level form first fetches a nested object named objectName. The date getters build on the
 * long getters.
 */
package com.mellatra.utils;

import com.google.gson.Gson;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * 建立一个Gson的引用
	 */
	public static Gson gson = new Gson();

	/**
	 * 将给定的对象转换成JSON字符串
	 * 
	 * @param obj
	 *            给定的对象
	 * @return JSON字符串
	 */
	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}
	
	public static int getInt(JSONObject json, String objectName, String fieldname)
			throws JSONException {
		// isNull is true both for a missing key and for JSON null, so either yields 0; a value
		// that is not numeric still throws JSONException from getInt.
		if(json.isNull(objectName))
			return 0;
		JSONObject object = json.getJSONObject(objectName);
		return object.isNull(fieldname) ? 0 : object.getInt(fieldname);
	}
	
	public static int getInt(JSONObject json, String fieldname)
			throws JSONException {
		return json.isNull(fieldname) ? 0 : json.getInt(fieldname);
	}

	public static String getString(JSONObject json, String objectName,
			String fieldname) throws JSONException {
		if(json.isNull(objectName))
			return "";
		JSONObject object = json.getJSONObject(objectName);
		return object.isNull(fieldname) ? "" : object.getString(fieldname);
	}
	
	public static String getString(JSONObject json, String fieldname) throws JSONException
	{
		return json.isNull(fieldname) ? "" : json.getString(fieldname);
	}
	
	public static Long getLong(JSONObject json, String fieldname)
			throws JSONException {
		// The int 0 and the long from getLong unify to long before boxing, so the returned Long is
		// not null.
		return json.isNull(fieldname) ? 0 : json.getLong(fieldname);
	}

	public static Long getLong(JSONObject json, String objectName,
			String fieldname) throws JSONException {
		if(json.isNull(objectName))
			return (long) 0;
		JSONObject object = json.getJSONObject(objectName);
		return object.isNull(fieldname) ? 0 : object.getLong(fieldname);
	}

	public static float getFloat(JSONObject json, String fieldname) throws JSONException {
		// Read as a string and then parsed, so both numbers and numeric strings work; other text
		// throws NumberFormatException rather than JSONException.
		return json.isNull(fieldname) ? (float) 0.0 : Float.valueOf(json.getString(fieldname));
	}
	
	public static float getFloat(JSONObject json, String objectName, String fieldname)
			throws JSONException {
		if(json.isNull(objectName))
			return (float) 0.0;
		JSONObject object = json.getJSONObject(objectName);
		return object.isNull(fieldname) ? (float) 0.0 : Float.valueOf(object.getString(fieldname));
	}

	public static Date getDate(JSONObject json, String fieldname)
			throws JSONException
	{
		// The value is epoch milliseconds; 0 from a missing or null field, and any negative value,
		// give null.
		long t = getLong(json, fieldname);
		return t < 1 ? null : new Date(t);
	}

	public static Date getDate(JSONObject json, String objectName,
			String fieldname) throws JSONException
	{
		long t = getLong(json,objectName, fieldname);
		return t < 1 ? null : new Date(t);
	}

	public static boolean getBoolean(JSONObject json, String objectName,
			String fieldname) throws JSONException
	{
		// Unlike the other two-level getters, objectName has no isNull check, so a missing or null
		// nested object throws JSONException instead of returning false.
		JSONObject object = json.getJSONObject(objectName);
		return object.isNull(fieldname) ? false : object
				.getBoolean(fieldname);
	}
	
	public static boolean getBoolean(JSONObject json, String fieldname) throws JSONException
	{
		return json.isNull(fieldname) ? false : json
				.getBoolean(fieldname);
	}
}
