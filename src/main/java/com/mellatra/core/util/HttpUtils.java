package com.mellatra.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.mellatra.core.BaseApplication;
import com.mellatra.core.domain.Entry;
import com.mellatra.core.helper.UrlHelper;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;

import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 新版网络接口。接口可按名称调用：名称来自启动接口（entry）及此前各响应的 apis。
 * 回调都在主线程执行；HTTP 2xx 时，响应带 next 则调用 onNext，否则调用 onSuccess。
 */
public class HttpUtils {
	private static String tag = HttpUtils.class.getSimpleName();
	private static HttpUtils m_instance;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private Context context;
	private AsyncHttpClient client = new AsyncHttpClient();
	private Handler handler = new Handler(Looper.getMainLooper());
	/** 已知的接口，按名称 */
	private Map<String, Api> apis = new HashMap<String, Api>();
	/** 各 todo 最近一次响应的 apis */
	private Map<String, Map<String, Api>> refs = new HashMap<String, Map<String, Api>>();

	/**
	 * 默认回调：执行下一步
	 */
	public ResponseHandler responseHandler = new ResponseHandler() {
		@Override
		public void onNext(Next next) {
			doNext(next, null, this);
		}
	};

	public static HttpUtils getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (m_instance == null)
			m_instance = new HttpUtils(app);
		return m_instance;
	}

	private HttpUtils(Context context) {
		this.context = context;
		client.setTimeout(20000);
	}

	/**
	 * 入口地址（entry 的 gateway）
	 */
	public String getEntrance() {
		BaseApplication app = (BaseApplication) context;
		Entry entry = app.getEntry();
		return entry == null ? "" : BaseApplication.toServer(TextUtils.replace(entry.getGateway(),
				"appver", String.valueOf(app.getAppVersion())));
	}

	/**
	 * 展开 {apiUrl}、{apiUri}、{appUrl}、{avatarUri}；其他占位符留给请求参数填写
	 */
	public String DeUri(String uri) {
		if (TextUtils.isEmpty(uri))
			return uri;
		UrlHelper helper = new UrlHelper();
		Matcher m = Pattern.compile("\\{[^\\}]+\\}").matcher(uri);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = helper.deArgs(m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(v.length() > 0 ? v : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private Api getApi(String apiKey) {
		Api api = apis.get(apiKey);
		if (api == null) {
			Entry entry = ((BaseApplication) context).getEntry();
			String uri = entry == null ? "" : entry.getApiUri(apiKey);
			if (!TextUtils.isEmpty(uri))
				api = new Api("get", uri);
		}
		return api;
	}

	/**
	 * 按名称调用接口
	 */
	public void get(String apiKey, RequestParams data, ResponseHandler h) {
		send(apiKey, getApi(apiKey), data, h);
	}

	/**
	 * 调用 apiKey 最近一次响应中名为 ref 的接口（如 "next" 翻页）
	 */
	public void get(String apiKey, String ref, RequestParams data, ResponseHandler h) {
		Map<String, Api> m = refs.get(apiKey);
		send(apiKey, m == null ? null : m.get(ref), data, h);
	}

	public void get(Api api, RequestParams data, ResponseHandler h) {
		send("", api, data, h);
	}

	/**
	 * showLoading 由调用方在 onStart 中处理
	 */
	public void get(String todo, String uri, RequestParams data, boolean showLoading, ResponseHandler h) {
		request(todo, false, uri, data, h);
	}

	public void post(String todo, String uri, RequestParams data, boolean showLoading, ResponseHandler h) {
		request(todo, true, uri, data, h);
	}

	/**
	 * 执行下一步，href.delay 为毫秒
	 */
	public void doNext(final Next next, final RequestParams data, final ResponseHandler h) {
		if (next == null || next.getHref() == null || TextUtils.isEmpty(next.getUri()))
			return;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				request(next.getRef(), "post".equalsIgnoreCase(next.getMethod()), next.getUri(), data, h);
			}
		}, Math.max(0, next.getHref().getDelay()));
	}

	/**
	 * 同步 POST，返回响应内容；失败时为 ""
	 */
	public String post(String url, RequestParams data) {
		final String[] result = { "" };
		SyncHttpClient sync = new SyncHttpClient();
		sync.setTimeout(20000);
		try {
			sync.post(DeUri(url), toParams(data), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] body) {
					result[0] = body == null ? "" : new String(body, UTF8);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
					Log.e(tag, url + " " + statusCode, error);
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result[0];
	}

	private void send(String todo, Api api, RequestParams data, ResponseHandler h) {
		if (api == null) {
			fail(h, new Exception("api " + todo + " not found"));
			return;
		}
		request(todo, "post".equalsIgnoreCase(api.getMethod()), api.getUri(), data, h);
	}

	private void fail(final ResponseHandler h, final Throwable error) {
		final ResponseHandler rh = h == null ? responseHandler : h;
		handler.post(new Runnable() {
			@Override
			public void run() {
				rh.onFailure(404, null, null, error);
			}
		});
	}

	private com.loopj.android.http.RequestParams toParams(RequestParams data) throws FileNotFoundException {
		com.loopj.android.http.RequestParams p = new com.loopj.android.http.RequestParams();
		if (data != null) {
			for (String key : data.keySet())
				p.put(key, data.getString(key));
			for (String key : data.fileKeySet())
				p.put(key, data.getFile(key));
		}
		return p;
	}

	private void request(final String todo, boolean isPost, String uri, RequestParams data,
			ResponseHandler h) {
		final ResponseHandler rh = h == null ? responseHandler : h;
		if (TextUtils.isEmpty(uri)) {
			fail(rh, new Exception("uri is empty"));
			return;
		}
		if (data == null)
			data = new RequestParams();
		final String url = data.toUri(todo, DeUri(uri));
		if (TextUtils.isEmpty(todo))
			data.remove("todo");
		Log.d(tag, (isPost ? "POST " : "GET ") + url);
		AsyncHttpResponseHandler lh = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onStart() {
				rh.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				String content = body == null ? "" : new String(body, UTF8);
				Response response = new Response(content);
				apis.putAll(response.getApis());
				if (!TextUtils.isEmpty(todo))
					refs.put(todo, response.getApis());
				Next next = toNext(response.json.optJSONObject("next"));
				if (next != null) {
					rh.onNext(next);
				} else {
					rh.onSuccess(response, content);
					rh.onSuccess(response, content, url);
					if (response.getCode() == 200)
						rh.onSuccess(content);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				Log.e(tag, url + " " + statusCode, error);
				rh.onFailure(statusCode, headers, body, error);
			}
		};
		try {
			if (!isPost)
				client.get(url, toParams(data), lh);
			else if (data.getHttpEntity() != null)
				client.post(context, url, data.getHttpEntity(), data.getContentType(), lh);
			else
				client.post(url, toParams(data), lh);
		} catch (FileNotFoundException e) {
			fail(rh, e);
		}
	}

	private Next toNext(JSONObject json) {
		if (json == null)
			return null;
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
