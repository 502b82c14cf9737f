/*
 * Stand-in for the Xiaomi statistics SDK: one recorded HTTP request.
 */
package com.xiaomi.mistatistic.sdk.data;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class HttpEvent {
	private final String url;
	private final int responseCode;

	public HttpEvent(String url, int responseCode) {
		this.url = url;
		this.responseCode = responseCode;
	}

	public String getUrl() {
		return url;
	}

	public JSONObject toJSON() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("url", url);
		map.put("code", responseCode);
		return new JSONObject(map);
	}
}
