package com.mellatra.core.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把 JSON 对象转为 org.json.JSONObject；其他类型为 null
 */
public class JSONObjectDeserializer implements JsonDeserializer<JSONObject> {

	@Override
	public JSONObject deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		if (!json.isJsonObject())
			return null;
		try {
			return new JSONObject(json.toString());
		} catch (JSONException e) {
			throw new JsonParseException(e);
		}
	}
}
