/*
 * Keeps the legacy package name for the core Response and passes the raw JSON to its constructor.
 */
package com.mellatra.protocol;

/**
 * 旧协议的响应，与 com.mellatra.core.protocol.Response 相同
 */
public class Response extends com.mellatra.core.protocol.Response {
	public Response(String rawJson) {
		super(rawJson);
	}
}
