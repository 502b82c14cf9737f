package com.mellatra.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mellatra.bll.ApiCache;
import com.mellatra.protocol.Next;
import com.mellatra.protocol.RequestParams;
import com.mellatra.protocol.Response;
import com.mellatra.protocol.ResponseHandler;

import java.nio.charset.Charset;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 旧协议(com.mellatra.protocol)的 HTTP 调用：回复含 next 时交给 onNext，否则 onSuccess
 */
public class HttpUtils_2 {
	private static final String TAG = HttpUtils_2.class.getSimpleName();
	private static HttpUtils_2 instance;
	private Context context;
	private AsyncHttpClient client = new AsyncHttpClient();

	private HttpUtils_2(Context context) {
		this.context = context;
		client.setTimeout(20000);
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
	 * deArgs 为 true 时先展开地址中的 {apiUrl} 等默认参数
	 */
	public void get(String parent, String uri, RequestParams params, boolean deArgs,
			ResponseHandler handler) {
		request(false, parent, uri, params, deArgs, handler);
	}

	public void post(String parent, String uri, RequestParams params, boolean deArgs,
			ResponseHandler handler) {
		request(true, parent, uri, params, deArgs, handler);
	}

	/**
	 * 按 next 给出的地址、方式和延时(毫秒)继续请求
	 */
	public void doNext(final Next next, final RequestParams params, final ResponseHandler handler) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				request(next.getMethod().equalsIgnoreCase("post"), next.getRef(), next.getUri(),
						params, true, handler);
			}
		}, Math.max(0, next.getHref().getDelay()));
	}

	private void request(boolean post, String parent, String uri, RequestParams params,
			boolean deArgs, ResponseHandler handler) {
		final ResponseHandler h = handler != null ? handler : new ResponseHandler() {
		};
		if (params == null)
			params = new RequestParams();
		if (deArgs)
			uri = new com.mellatra.core.helper.UrlHelper().deArgs(uri);
		final String url = params.toUri(parent, uri);
		if (TextUtils.isEmpty(url)) {
			h.onFailure(404, null, null, new Exception("api " + parent + " not found"));
			return;
		}
		com.loopj.android.http.RequestParams data = new com.loopj.android.http.RequestParams();
		for (String key : params.keySet()) {
			data.put(key, params.getString(key));
		}
		Helper.Debug(TAG, (post ? "POST " : "GET ") + url + " " + data);
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				h.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String body = responseBody == null ? "" : new String(responseBody, Charset.forName("UTF-8"));
				try {
					JSONObject json = new JSONObject(body);
					if (!json.isNull("next")) {
						h.onNext(toNext(json.getJSONObject("next")));
						return;
					}
				} catch (JSONException e) {
					h.onFailure(statusCode, headers, responseBody, e);
					return;
				}
				Response response = new Response(body);
				h.onSuccess(response, body);
				h.onSuccess(response, body, url);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				h.onFailure(statusCode, headers, responseBody, error);
			}
		};
		if (post)
			client.post(context, url, data, responseHandler);
		else
			client.get(context, url, data, responseHandler);
	}

	private static Next toNext(JSONObject json) {
		Next next = new Next();
		next.setRef(json.optString("ref"));
		JSONObject href = json.optJSONObject("href");
		if (href != null) {
			next.getHref().setUri(href.optString("uri"));
			next.getHref().setMethod(href.optString("method"));
			next.getHref().setDelay(href.optInt("delay"));
		}
		return next;
	}
}
