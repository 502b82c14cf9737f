package com.mellatra.core.protocol;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 响应：{"code":200,"message":"","result":…,"custom":{…},"apis":{"k":{"uri":"…","method":"get"}},
 * "next":{…},"recordCount":0,"pageCount":0}；键名不分大小写。不是 JSON 对象的响应（如数组）
 * 只有 getRawJson
 */
public class Response {
	public JSONObject json;
	private String rawJson;
	private Map<String, Api> apis;

	public Response() {
		this("{}");
	}

	public Response(String rawJson) {
		this.rawJson = rawJson;
		try {
			json = new JSONObject(rawJson);
		} catch (Exception e) {
			json = new JSONObject();
		}
	}

	/**
	 * 不分大小写取值；没有或为 null 时返回 null
	 */
	Object opt(String key) {
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String k = it.next();
			if (k.equalsIgnoreCase(key))
				return json.isNull(k) ? null : json.opt(k);
		}
		return null;
	}

	private int getInt(String key) {
		Object o = opt(key);
		try {
			return o == null ? 0 : (int) Double.parseDouble(o.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getCode() {
		return getInt("code");
	}

	public String getMessage() {
		Object o = opt("message");
		return o == null ? "" : o.toString();
	}

	/**
	 * result 的 JSON 文本（对象或数组）；没有时为 ""
	 */
	public String getResult() {
		Object o = opt("result");
		return o == null ? "" : o.toString();
	}

	public String getRawJson() {
		return rawJson;
	}

	public Map<String, Api> getApis() {
		if (apis == null) {
			apis = new LinkedHashMap<String, Api>();
			Object o = opt("apis");
			if (o instanceof JSONObject) {
				JSONObject a = (JSONObject) o;
				Iterator<String> it = a.keys();
				while (it.hasNext()) {
					String k = it.next();
					JSONObject v = a.optJSONObject(k);
					if (v != null)
						apis.put(k, new Api(v.optString("method", "get"), v.optString("uri")));
					else if (!a.isNull(k))
						apis.put(k, new Api("get", a.optString(k)));
				}
			}
		}
		return apis;
	}

	/**
	 * 没有该接口时为 ""
	 */
	public String getApiUri(String key) {
		Api api = getApis().get(key);
		return api == null ? "" : api.getUri();
	}

	/**
	 * custom 中的值；没有时为 null
	 */
	public String getCustom(String key) {
		return getCustom(key, null);
	}

	public String getCustom(String key, String def) {
		Object o = opt("custom");
		if (o instanceof JSONObject && !((JSONObject) o).isNull(key))
			return ((JSONObject) o).optString(key);
		return def;
	}

	public int getPageCount() {
		return getInt("pageCount");
	}

	public Integer getRecordCount() {
		return getInt("recordCount");
	}
}
