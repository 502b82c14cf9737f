package com.mellatra.core.domain;

/**
 * 接口数据中的一个插件
 */
public class Plugins {
	private String key, fileName, uri, hash;
	private int version;
	/** 下载重试次数（本地） */
	private transient int retry;

	public String getKey() {
		return key;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * 下载地址，可含 {appver}
	 */
	public String getUri() {
		return uri;
	}

	/** 文件的 MD5 */
	public String getHash() {
		return hash;
	}

	public int getVersion() {
		return version;
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}
}
