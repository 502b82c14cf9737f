/*
 * Fills a new object from JSON through reflection. For each public field with a non-empty
 * JsonProperty, the key path is looked up in the parsed object, and a non-null value is converted
 * to the field's type and stored; otherwise the field keeps its default.
 */
package com.mellatra.utils;

import android.text.TextUtils;

import com.mellatra.idal.JsonProperty;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按 {@link JsonProperty} 的键名(可用 "a.b" 表示嵌套)把 JSON 填入实体的公共字段；未标注的字段不填
 */
public class JsonConvert<T> {

	public T toModel(Class<T> clazz, String json) throws IllegalAccessException,
			IllegalArgumentException, InstantiationException, JSONException {
		// newInstance needs an accessible no-argument constructor; getFields lists public fields
		// only, inherited ones included.
		T model = clazz.newInstance();
		JSONObject obj = new JSONObject(json);
		for (Field field : clazz.getFields()) {
			JsonProperty jp = field.getAnnotation(JsonProperty.class);
			if (jp == null || TextUtils.isEmpty(jp.value()))
				continue;
			Object value = getValue(obj, jp.value());
			if (value != null)
				setValue(model, field, value);
		}
		return model;
	}

	private static Object getValue(JSONObject obj, String path) {
		String[] keys = path.split("\\.");
		// Steps through every key except the last, so "a.b" on {"a":{"b":5}} returns 5; a missing
		// step or one that is not an object returns null.
		for (int i = 0; i < keys.length - 1; i++) {
			obj = obj.optJSONObject(keys[i]);
			if (obj == null)
				return null;
		}
		String key = keys[keys.length - 1];
		return obj.isNull(key) ? null : obj.opt(key);
	}

	private static void setValue(Object model, Field field, Object value)
			throws IllegalAccessException {
		Class<?> type = field.getType();
		String text = value.toString();
		// int and long fields truncate JSON numbers, so 3.7 stores 3, while the text "3.7" fails
		// to parse. Booleans accept "true" in any case or "1". Types not listed here are skipped.
		try {
			if (type == String.class)
				field.set(model, text);
			else if (type == int.class || type == Integer.class)
				field.set(model, value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text));
			else if (type == long.class || type == Long.class)
				field.set(model, value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text));
			else if (type == float.class || type == Float.class)
				field.set(model, Float.valueOf(text));
			else if (type == double.class || type == Double.class)
				field.set(model, Double.valueOf(text));
			else if (type == boolean.class || type == Boolean.class)
				field.set(model, "true".equalsIgnoreCase(text) || "1".equals(text));
			else if (type == Date.class)
				field.set(model, TimeHelper.strToDate(text));
		} catch (NumberFormatException e) {
			// A parse failure is only logged under the field name, and the field keeps its
			// previous value.
			Helper.Debug("JsonConvert", field.getName() + ": " + e.getMessage());
		}
	}
}
