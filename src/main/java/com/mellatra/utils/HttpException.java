/*
 * Checked exception whose message combines the status and the text, as in "HTTP 404: Not Found".
 */
package com.mellatra.utils;

/**
 * 服务器返回非 200 状态
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(int status, String msg) {
		super("HTTP " + status + ": " + msg);
	}
}
