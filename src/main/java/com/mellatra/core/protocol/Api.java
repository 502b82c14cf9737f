package com.mellatra.core.protocol;

/**
 * 一个服务端接口：请求方式（get/post）和地址
 */
public class Api {
	private String method;
	private String uri;

	public Api(String method, String uri) {
		this.method = method;
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}
}
