package com.mellatra.core.service;

/**
 * 本地缓存
 */
public interface CacheService {
	/**
	 * 没有时为 null
	 */
	String getData(String key);

	void insert(String key, String value);
}
