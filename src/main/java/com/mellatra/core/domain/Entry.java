package com.mellatra.core.domain;

import com.mellatra.core.protocol.Api;
import com.mellatra.core.util.JsonUtils;

import java.util.List;
import java.util.Map;

/**
 * 启动接口数据（entry.json）
 */
public class Entry {
	private String gateway, todo;
	private List<Plugins> plugins;
	private Map<String, Api> apis;

	public static Entry fromJson(String json) {
		return JsonUtils.fromJson(json, Entry.class);
	}

	public String getGateway() {
		return gateway;
	}

	public String getTodo() {
		return todo;
	}

	public List<Plugins> getPlugins() {
		return plugins;
	}

	/**
	 * 没有该接口时为 ""
	 */
	public String getApiUri(String key) {
		Api api = apis == null ? null : apis.get(key);
		return api == null || api.getUri() == null ? "" : api.getUri();
	}
}
