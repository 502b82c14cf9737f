/*
 * Stand-in for the Umeng push SDK's message entity: reads a message JSON of the form
 * {"body":{"ticker","title","text","after_open","activity"}, "extra":{key:value,...}}.
 */
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
	public String ticker;
	public String title;
	public String text;
	public String after_open;
	public String activity;
	public Map<String, String> extra = new HashMap<String, String>();

	/**
	 * Reads only five body fields and extra; the SDK's UMessage also reads msg_id, custom and
	 * more.
	 */
	public UMessage(JSONObject json) throws JSONException {
		JSONObject body = json.getJSONObject("body");
		ticker = body.optString("ticker");
		title = body.optString("title");
		text = body.optString("text");
		after_open = body.optString("after_open");
		activity = body.optString("activity");
		JSONObject ex = json.optJSONObject("extra");
		if (ex != null) {
			Iterator<String> keys = ex.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				extra.put(key, ex.optString(key));
			}
		}
	}
}
