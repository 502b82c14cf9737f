/*
 * Stand-in for the Qiniu upload SDK: an upload answer (the response body, or the error text when no
 * usable answer came).
 */
package com.qiniu;

public class CallRet {
	private final String response;

	public CallRet(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}
}
