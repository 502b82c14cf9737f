package com.mellatra.core.protocol;

import org.apache.http.Header;

/**
 * 请求回调，各方法默认不做事。成功时依次调用两个 onSuccess(Response, ...)，
 * 响应 code 为 200 时再调用 onSuccess(String)
 */
public abstract class ResponseHandler {
	public void onStart() {
	}

	public void onNext(Next next) {
	}

	public void onSuccess(Response response, String responseBody) {
	}

	public void onSuccess(Response response, String responseBody, String requestUri) {
	}

	public void onSuccess(String responseBody) {
	}

	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	}

	/**
	 * 用户放弃重试
	 */
	public void onCancel() {
	}
}
