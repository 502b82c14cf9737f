/*
 * Shares one Gson instance for object-to-JSON conversion and offers null-tolerant readers over
 * org.json objects. The readers return 0, "", false, null or a given default when a key is absent
 * or JSON null. getLong and getDate also accept dotted paths through get. Convert.toModel builds a
 * model by reflection: it picks each field's JSON key from JsonProperty, reads it with get,
 * converts it to the field's type and calls the setter found by getDeclaredMethod.
 */
package com.mellatra.core.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mellatra.core.annotation.JsonProperty;
import com.mellatra.core.json.DateDeserializer;
import com.mellatra.core.json.DateSerializer;
import com.mellatra.core.json.JSONObjectDeserializer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	private static String TAG = JsonUtils.class.getSimpleName();
	/**
	 * Built on the first getGson call and reused afterwards.
	 */
	private static Gson gson;
	
	/**
	 * 构造函数
	 */
	JsonUtils(){}
	
	/**
	 * 获取Gson
	 * @return
	 */
	public static Gson getGson() {
		if(gson == null) { 
			// serializeNulls makes null fields appear as JSON null instead of being dropped; Date
			// uses the custom serializer and deserializer registered below.
			GsonBuilder gb = new GsonBuilder().serializeNulls();
			gb.registerTypeAdapter(Date.class, new DateSerializer())
				.setDateFormat(DateFormat.LONG);
					  
			gb.registerTypeAdapter(Date.class, new DateDeserializer())
				.setDateFormat(DateFormat.LONG);
			
			gb.registerTypeAdapter(JSONObject.class, new JSONObjectDeserializer());
			
			gson = gb.create();
		}
		 
		return gson;
	}
	
	/**
	 * 将Java对象转为JSON字符串
	 * @param obj
	 */
	public static String toJson(Object obj) {
		 return getGson().toJson(obj);
	} 
	
	/**
	 * 从JSON字符串中创建对象
	 */
	public static<T> T fromJson(String rawJson, Class<T> classOfT) {		
		return getGson().fromJson(rawJson, classOfT);
	}
	
	public static<T> T fromJson(String rawJson, Type typeOfT) {		
		return getGson().fromJson(rawJson, typeOfT);
	}
	
	
	public static String getValue(JSONObject json, String key, String defVal) throws JSONException {
		// Unlike most readers here, a null json is tolerated and gives defVal.
		return json != null && !json.isNull(key) ? json.getString(key) : defVal;
	}
   
	public static Double getDouble(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? 0d : json.getDouble(key);		
	}
	
	public static int getInt(JSONObject json, String parent, String key) throws JSONException {
		int i = 0;
		// A missing parent gives 0; a parent that is present but not an object makes getJSONObject
		// throw JSONException.
		if(!json.isNull(parent)) {
			JSONObject t = json.getJSONObject(parent);	
			if(!t.isNull(key))
				i = t.getInt(key);
		}
		return i;
	}
	
	public static int getInt(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? 0 : json.getInt(key);
	}
	
	public static String getString(JSONObject json, String parent, String key) throws JSONException {
		String s = "";
		if(!json.isNull(parent)) {
			JSONObject t = json.getJSONObject(parent);		
			if(!t.isNull(key))
				s = t.getString(key);
		}
		return s;
	}

	public static String getString(JSONObject json, String key) throws JSONException {
		return json != null && !json.isNull(key) ? json.getString(key) : "";
	}

	public static Long getLong(JSONObject json, String key) throws JSONException {
		return getLong(json, key, 0L);
	}

	public static Long getLong(JSONObject json, String key, Long defVal) throws JSONException {
		Object obj = get(json,key);
		// Parses the value's text, so 12 and "12" both give 12, while 12.5 throws
		// NumberFormatException.
		return obj != null ? Long.valueOf(obj.toString()) : defVal;
	}
	
	public static Long getLong(JSONObject json, String parent, String key ) throws JSONException {
		Long l = 0L;
		if(!json.isNull(parent)) {
			JSONObject t = json.getJSONObject(parent);		
			if(!t.isNull(key))
				l = t.getLong(key);
		}
		return l;
	}
	
	public static Float getFloat(JSONObject json, String key) throws JSONException {
		// Rounds half up to two places from the exact double: "3.14159" gives 3.14, but "2.675"
		// gives 2.67 because that double is slightly below 2.675.
		return json.isNull(key) ? 0f : new BigDecimal(Double.valueOf(json.getString(key))).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
	}
	
	public static float getFloat(JSONObject json, String parent, String key) throws JSONException {
		float f = 0f;
		if(!json.isNull(parent)) {
			JSONObject t = json.getJSONObject(parent);		
			if(!t.isNull(key))
				f = Float.valueOf(t.getString(key));
		}
		return f;
	}
	
	public static Date getDate(JSONObject json, String key) throws JSONException {
		long v = getLong(json, key);
		// Treats the number as epoch milliseconds; missing keys read as 0, and 0 or negative
		// values give null.
		return v < 1 ? null : new Date(v);		
	}
	
	public static Date getDate(JSONObject json, String parent, String key) throws JSONException {
		long v = getLong(json, parent,key);
		return v < 1 ? null : new Date(v);		
	}
	
	public static boolean getBoolean(JSONObject json, String parent, String key) throws JSONException {
		boolean b = false;
		// Unlike the other parent readers, a missing parent is not checked, so getJSONObject
		// throws JSONException.
		JSONObject t = json.getJSONObject(parent);		
		if(!t.isNull(key))
			b = t.getBoolean(key);
		return b;
	}

	public static boolean getBoolean(JSONObject json,  String key) throws JSONException {
		return json.isNull(key) ? false :  json.getBoolean(key);
	}

	public static Object get(JSONObject json, String key){	
		Object o = null;
		try {
			// Works on a copy reparsed from json's text.
			JSONObject result = new JSONObject(json.toString());
			// For "a.b.c" it walks a, then b, and reads c; a missing or null step returns null,
			// and a step that is not an object throws JSONException, which is caught and also
			// gives null.
			String[] keys = key.split("\\.");
			for(int i = 0 ; i < keys.length - 1 ; i++) {
				if(result.isNull(keys[i])) return o;
				result = result.getJSONObject(keys[i]);
			}
			
			String k;
			// A key made only of dots, like "..", splits into an empty array, so the whole key is
			// used instead.
			if(keys.length > 0)
				k = keys[keys.length - 1];
			else
				k = key;
			
			if(result == null || result.isNull(k)) return o; 
			return result.get(k);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}
	 
	private static String getSetName(Class<?> t, String name) {
		// Example: field name age gives setAge.
		return "set" + name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
	}

    /**
     * Searches the object's class and each superclass up to but not including Object; every miss
     * prints a stack trace, and null comes back when no class declares the method.
     */
    public static Method getDeclaredMethod(Object object, String methodName, Class<?>... parameterTypes) {
		Method method = null ;

		for(Class<?> clazz = object.getClass() ; clazz != Object.class ; clazz = clazz.getSuperclass()) {
			try {
				method = clazz.getDeclaredMethod(methodName, parameterTypes) ;
				return method ;
			} catch (Exception e) {
				//当前类找不到时继续查找父类
				e.printStackTrace();
			}
		}

		return null;
		
	} 
	
	public static class Convert {
		public static<T> T toModel(Class<? extends T> clazz, String rawJson) throws IllegalAccessException, IllegalArgumentException, InstantiationException,JSONException {
			return toModel(clazz,rawJson,false);
		}
		/**
		 * With deprecated true, the annotation's deprecated key is preferred over value; the Java
		 * field name is used when neither is set or the field has no JsonProperty.
		 */
		public static<T> T toModel(Class<? extends T> clazz, String rawJson, Boolean deprecated) throws IllegalAccessException, IllegalArgumentException, InstantiationException,JSONException {
			 T result = clazz.newInstance();
			 JSONObject json = new JSONObject(rawJson);
			
			 // Only fields declared on the concrete class are mapped, though the setter search
			 // does reach superclasses.
			 for (Field field : result.getClass().getDeclaredFields()) {
				 String name = field.getName();
				 JsonProperty jp = field.getAnnotation(JsonProperty.class);
				 if(jp != null) {
					 if(deprecated) {
						 if(!android.text.TextUtils.isEmpty(jp.deprecated())) 
							 name = jp.deprecated();
						 else if(!android.text.TextUtils.isEmpty(jp.value()))
							 name = jp.value();
					 } else {
					    if(!android.text.TextUtils.isEmpty(jp.value())) 
						    name = jp.value(); 	  
					 }
				 }
				 Object val = JsonUtils.get(json, name);
				// Absent or JSON-null keys leave the field at its default from newInstance.
				if(val == null) continue;
				
				Class<?> t = field.getType();
				// Numbers are parsed from their text, so a bad string throws NumberFormatException
				// out of toModel instead of skipping the field; unlisted types keep the raw
				// org.json value.
				if(t == Date.class) 
					val = TimeUtils.strToDate(String.valueOf(val));
				else if(t == Float.class || t == float.class)
					val = Float.parseFloat(String.valueOf(val));
				else if(t == Long.class || t == long.class) 
					val = Long.parseLong(String.valueOf(val));
				else if(t == Map.class) {
					Map<String, Object> map = new HashMap<String , Object>();
					// Copies only the top-level entries; a value that is not a JSONObject makes
					// this cast throw ClassCastException.
					JSONObject js = (JSONObject) val;
					for (int i = 0; js.names() != null && i < js.names().length(); i++) {
						String key = js.names().getString(i);
						map.put(key, js.get(key));
					}
					val = map;
				}
				else if(t == Integer.class || t == int.class) 
					val = Integer.valueOf(String.valueOf(val));
				else if(t == String.class) 
					val = String.valueOf(val);
				
				
				// The setter is looked up by the Java field name and exact field type, e.g. an int
				// count needs setCount(int); without one the value is silently dropped.
				Method method = JsonUtils.getDeclaredMethod(result, getSetName(t, field.getName()), t);
				
				if(method != null) {
					try {
						// Invocation failures are logged and the loop moves on to the next field.
						method.invoke(result, val);
					} catch (Exception e) {
						Log.e(TAG, "Error field name is " + field.getName());
						Log.e(TAG, "Error field name is " + val);
						e.printStackTrace();
					}
				}
			}
			 
			return result;
		}
	}

}
