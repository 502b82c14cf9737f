/*
 * Implements Gson's JsonDeserializer for AdapterView values; whatever JSON, type or context is
 * passed, deserialize returns null, so no AdapterView is ever built from JSON.
 */
package com.mellatra.core.json;

import android.widget.AdapterView;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class AdapterViewDeserializer implements JsonDeserializer<AdapterView<?>> {

	@Override
	public AdapterView<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return null;
	}

}
