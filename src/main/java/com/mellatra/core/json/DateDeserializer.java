package com.mellatra.core.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mellatra.core.util.TimeUtils;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * 日期：毫秒数、"yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd'T'HH:mm:ss"；空串为 null
 */
public class DateDeserializer implements JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		String s = json.getAsString();
		return s.length() == 0 ? null : TimeUtils.strToDate(s);
	}
}
