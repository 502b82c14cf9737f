/*
 * Bridges the legacy protocol classes to the core HttpUtils singleton. Each call copies the
 * parameters into a core RequestParams and wraps the legacy handler in a core handler that
 * forwards every callback. A successful reply is parsed again from its raw body into a legacy
 * Response before it reaches the caller.
 */
package com.mellatra.utils;

import android.content.Context;

import com.mellatra.bll.ApiCache;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.protocol.Next;
import com.mellatra.protocol.RequestParams;
import com.mellatra.protocol.Response;
import com.mellatra.protocol.ResponseHandler;

import org.apache.http.Header;

/**
 * 旧协议(com.mellatra.protocol)的 HTTP 调用：交给 core.util.HttpUtils，回复含 next 时交给 onNext，否则 onSuccess
 */
public class HttpUtils_2 {
	/**
	 * A single instance for the whole process, created by the first getInstance; it stores the
	 * application context, so any Context passed later is ignored.
	 */
	private static HttpUtils_2 instance;
	private Context context;

	private HttpUtils_2(Context context) {
		this.context = context;
	}

	public static synchronized HttpUtils_2 getInstance(Context context) {
		if (instance == null)
			instance = new HttpUtils_2(context.getApplicationContext());
		return instance;
	}

	/**
	 * 调用接口缓存中名为 name 的接口
	 */
	public void get(String name, RequestParams params, ResponseHandler handler) {
		get(name, ApiCache.getInstance(context).getUri(name), params, true, handler);
	}

	/**
	 * 地址中的 {apiUrl} 等默认参数总会展开，其余占位符由参数填写
	 */
	public void get(String parent, String uri, RequestParams params, boolean deArgs,
			ResponseHandler handler) {
		HttpUtils.getInstance(context).get(parent, uri, toCore(params), true, toCore(handler));
	}

	public void post(String parent, String uri, RequestParams params, boolean deArgs,
			ResponseHandler handler) {
		HttpUtils.getInstance(context).post(parent, uri, toCore(params), true, toCore(handler));
	}

	/**
	 * 按 next 给出的地址、方式和延时(毫秒)继续请求
	 */
	public void doNext(Next next, RequestParams params, ResponseHandler handler) {
		com.mellatra.core.protocol.Next n = new com.mellatra.core.protocol.Next();
		// Only ref and href are carried over into the new core Next.
		n.setRef(next.getRef());
		n.setHref(next.getHref());
		HttpUtils.getInstance(context).doNext(n, toCore(params), toCore(handler));
	}

	private static com.mellatra.core.protocol.RequestParams toCore(RequestParams params) {
		com.mellatra.core.protocol.RequestParams data = new com.mellatra.core.protocol.RequestParams();
		// A null params gives an empty core object, so the core client never receives null.
		if (params != null)
			for (String key : params.keySet())
				data.put(key, params.get(key));
		return data;
	}

	private static com.mellatra.core.protocol.ResponseHandler toCore(ResponseHandler handler) {
		// A missing handler is replaced by an empty legacy handler, so the forwarding callbacks
		// below never call through null.
		final ResponseHandler h = handler != null ? handler : new ResponseHandler() {
		};
		return new com.mellatra.core.protocol.ResponseHandler() {
			@Override
			public void onStart() {
				h.onStart();
			}

			@Override
			public void onNext(com.mellatra.core.protocol.Next next) {
				h.onNext(next);
			}

			@Override
			public void onSuccess(com.mellatra.core.protocol.Response response, String body, String uri) {
				// The core Response is dropped and a legacy one is built from the same body text;
				// both onSuccess overloads are then called, the two-argument one first.
				Response old = new Response(body);
				h.onSuccess(old, body);
				h.onSuccess(old, body, uri);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				h.onFailure(statusCode, headers, body, error);
			}
		};
	}
}
