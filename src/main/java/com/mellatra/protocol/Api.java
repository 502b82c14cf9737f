/*
 * Keeps the legacy package name for the core Api and passes method and uri straight to it.
 */
package com.mellatra.protocol;

/**
 * 旧协议的接口，与 com.mellatra.core.protocol.Api 相同
 */
public class Api extends com.mellatra.core.protocol.Api {
	public Api(String method, String uri) {
		super(method, uri);
	}
}
