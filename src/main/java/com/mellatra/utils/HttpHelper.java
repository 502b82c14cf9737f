/*
 * Static helpers for the app's HTTP traffic, plus a few file utilities. Asynchronous calls go
 * through one shared AsyncHttpClient and hand results to AsyncHttpResponseHandler callbacks.
 * Blocking calls build a new Apache DefaultHttpClient for each request and return the body as a
 * string. Those blocking calls carry session cookies through the static cookieStore, which
 * setCookie can save through AppInfo. When signing is asked for, a timestamp and fixed fields are
 * added to the parameters first, and SignHelper.MakeSign then computes "Sign" from them. The
 * blocking methods do network I/O on the calling thread, so they must be called off the Android
 * main thread.
 */
package com.mellatra.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellatra.Config;
import com.mellatra.bll.AppInfo;
import com.mellatra.model.EAppInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于同步request层的网络操作
 */
public abstract class HttpHelper {
	/**
	 * Log tag that Debug and the direct Helper.Debug calls pass along, so every message from this
	 * class is grouped under one tag.
	 */
	private static final String TAG = "HttpHelper";

	/**
	 * Every URL, parameter dump and response body logged in this class goes through here.
	 */
	public static void Debug(String msg) {
		Helper.Debug(TAG, msg);
	}

	// ================AsyncHttpClient START ======================//

	public static AsyncHttpClient getIntance() {
		return client;
	}

	/**
	 * One client for the whole process. doInvoke sets a 20000 ms timeout and 5 max connections on
	 * it each time it runs, and those settings stay for later get and post calls too.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * The relative URL is simply appended to Config.getApiUrl(), with no slash added; for example
	 * "user/list" becomes the base URL followed directly by "user/list".
	 */
	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * The URL is used exactly as given, without the API base prefix. The context lets the library
	 * tie the request to that context.
	 */
	public static void getWeb(Context context, String url,
			RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(context, url, params, responseHandler);
	}

	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Same as the plain post, but passes the context through with the prefixed URL.
	 */
	public static void post(Context context, String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.post(context, getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, Boolean Sign, String SignReject,
			RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// Creates a params object when none is given, so the signing fields below have somewhere
		// to go.
		if (params == null)
			params = new RequestParams();
		if (Sign) {
			// The timestamp and fixed fields must be in params before MakeSign reads them, so
			// "Sign" is put last. The signature therefore covers whatever params holds at that
			// point, with SignReject passed along to MakeSign.
			params.put("TimeStamp", System.currentTimeMillis());
			params.put("toLocal", Boolean.valueOf(true));
			params.put("ApiKey", "YOUR_API_KEY");
			params.put("_NotSort", Boolean.valueOf(true));
			params.put("Sign", SignHelper.MakeSign(params, SignReject));
		}
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Sends the JSON object as a UTF-8 body with content type application/json, to the URL as
	 * given. If building the entity throws, the exception is printed and the post still goes out
	 * with a null entity.
	 */
	public static void Post(Context context, String url, JSONObject json,
			AsyncHttpResponseHandler responseHandler) {
		StringEntity entity = null;
		try {
			entity = new StringEntity(json.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		client.post(context, url, entity, "application/json", responseHandler);
	}

	/**
	 * Plain string concatenation, so the caller controls slashes between the base URL and the
	 * path.
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		return Config.getApiUrl() + relativeUrl;
	}

	/**
	 * Resolves the API name to a full URL through Config.getApi and then goes through the same
	 * signing and posting path as doInvoke.
	 */
	public static void invoke(String api, String method, Boolean Sign,
			String SignReject, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		doInvoke(Config.getApi(api), method, Sign, SignReject, params,
				responseHandler);
	}

	public static void doInvoke(String url, String method, Boolean Sign,
			String SignReject, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		if (params == null)
			params = new RequestParams();
		// The method value is added only when the caller has not already put a "method" param, so
		// a value the caller set explicitly wins.
		if (!TextUtils.isEmpty(method) && !params.has("method"))
			params.put("method", method);
		// Same signing order as post: the fixed fields and timestamp are added first, and the
		// signature is added last.
		if (Sign) {
			params.put("TimeStamp", System.currentTimeMillis());
			params.put("toLocal", Boolean.valueOf(true));
			params.put("ApiKey", "YOUR_API_KEY");
			params.put("_NotSort", Boolean.valueOf(true));
			params.put("Sign", SignHelper.MakeSign(params, SignReject));
		}
		Debug(params.toString());
		// These settings go on the shared client, not on this one request, so they also apply to
		// every later async call.
		client.setTimeout(20000);
		client.setMaxConnections(5);
		client.post(url, params, responseHandler);
	}

	// =======================AsyncHttpClient END======================//

	public static String Post(String url, JSONObject json) {
		// Blocking JSON POST. It returns the body only when the status is 200; any other status or
		// any exception returns an empty string, never null. It sends and then stores cookies
		// through cookieStore.
		BufferedReader reader = null;
		InputStream inputStream = null;
		String result = "";
		try {
			Debug("正在打开false");
			Debug(url);
			HttpPost httpRequest = new HttpPost(url);
			StringEntity entity = null;
			try {
				entity = new StringEntity(json.toString(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (entity != null)
				httpRequest.setEntity(entity);
			// A fresh parameter set per call, with 9 second connect and read timeouts.
			final HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is
			// established.
			// The default value is zero, that means the timeout is not used.
			final int timeoutConnection = 9000; // 9 seconds
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			final int timeoutSocket = 9000; // 9 seconds
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// A new client per request. Reusing the saved cookieStore is what keeps the session
			// across calls.
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			if (cookieStore != null) {
				httpClient.setCookieStore(cookieStore);
			}
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// A non-200 status leaves result as the empty string set above.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder builder = new StringBuilder();
				inputStream = httpResponse.getEntity().getContent();
				reader = new BufferedReader(new InputStreamReader(inputStream));
				// readLine drops line breaks, so a body of several lines comes back joined into
				// one line.
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				result = builder.toString();
			}
			Debug("result is ( " + result + " )");
			// Saves this client's cookie store, including cookies set by this response, for the
			// next blocking call. This line is skipped when an exception is thrown.
			cookieStore = httpClient.getCookieStore();
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		} finally {
			// Closes both the stream and the reader in the finally block, so they are released on
			// the success path and on the error path alike.
			try {
				if (inputStream != null)
					inputStream.close();
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Debug("over");
		return result;
	}

	/**
	 * Turns a model object into async request params by reflection. getFields covers only public
	 * fields, inherited ones included. A null pattern from RegExp.GetFieldRegex means all fields
	 * are kept. Otherwise find() keeps any field whose name contains a match. Dates are formatted
	 * with TimeHelper.toString, nulls become "", and other values use toString().
	 */
	public static RequestParams toRequestParams(Object model, String Fields)
			throws IllegalAccessException, IllegalArgumentException {
		RequestParams data = new RequestParams();
		Field[] field = model.getClass().getFields(); // 获取实体类的所有属性，返回Field数组
		Pattern p = RegExp.GetFieldRegex(Fields);
		for (int j = 0; j < field.length; j++) {
			String name = field[j].getName();
			if (p == null || (p.matcher(name).find())) {
				Object tmp = field[j].get(model);
				String val = "";
				if (tmp != null && field[j].getType() == Date.class) {
					Date dt = (Date) tmp;
					val = TimeHelper.toString(dt);
				} else if (tmp == null) {
					val = "";
				} else {
					val = tmp.toString();
				}
				data.put(name, val);
			}
		}
		return data;
	}

	/**
	 * Same field selection and value rules as toRequestParams, but builds an ordered list of
	 * name/value pairs for the blocking methods. Each kept field adds one pair in the order
	 * getFields returns them.
	 */
	@SuppressLint("DefaultLocale")
	public static List<NameValuePair> toPostData(Object model, String Fields)
			throws IllegalAccessException, IllegalArgumentException {
		Field[] field = model.getClass().getFields(); // 获取实体类的所有属性，返回Field数组
		Pattern p = RegExp.GetFieldRegex(Fields);
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		for (int j = 0; j < field.length; j++) {
			String name = field[j].getName();
			if (p == null || (p.matcher(name).find())) {
				Object tmp = field[j].get(model);
				String val = "";
				if (tmp != null && field[j].getType() == Date.class) {
					Date dt = (Date) tmp;
					val = TimeHelper.toString(dt);
				} else if (tmp == null) {
					val = "";
				} else {
					val = tmp.toString();
				}
				data.add(new BasicNameValuePair(name, val));
			}
		}
		return data;
	}

	/**
	 * Runs one request and returns only its status code, without reading the body. "post" in any
	 * letter case selects POST, and any other method string selects GET. This path sets no
	 * timeouts and uses no shared cookies, and its I/O exceptions go to the caller.
	 */
	public static Integer getStatus(String url, String method)
			throws ClientProtocolException, IOException,
			NetworkOnMainThreadException {
		Helper.Debug(TAG, url);
		DefaultHttpClient client = new DefaultHttpClient();
		HttpUriRequest request = null;
		if (method.equalsIgnoreCase("post")) {
			request = new HttpPost(url);
		} else {
			request = new HttpGet(url);
		}
		HttpResponse httpResponse = client.execute(request);
		return httpResponse.getStatusLine().getStatusCode();
	}

	/**
	 * GET that returns the body whatever the status code. Any exception is logged and gives null
	 * rather than an empty string. It does not use cookieStore.
	 */
	public static String getJson(String url) {
		String result = null;
		try {
			Debug("GetJson " + url);
			HttpGet httpRequest = new HttpGet(url);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse httpResponse = client.execute(httpRequest);
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));
			try {
				for (String s = reader.readLine(); s != null; s = reader.readLine()) {
					builder.append(s);
				}
			} finally {
				reader.close();
			}
			result = builder.toString();
			Debug("result is ( " + result + " )");
		} catch (Exception e) {
			Debug(e.toString());
		}

		return result;
	}

	/**
	 * Cookie store shared by Post, both GetString overloads and the blocking invoke. It is null
	 * until one of them finishes without an exception, and each successful call replaces it with
	 * its client's store.
	 */
	public static CookieStore cookieStore;

	/**
	 * Callback contract that keeps three outcomes apart: a success value, a thrown exception, and
	 * a failure message.
	 */
	public interface HttpCallback {
		public void onSuccess(Object value);

		public void onError(Exception ex);

		public void onFailure(String msg);
	}

	/**
	 * Wraps GetString in a JSON object. A null or empty reply becomes a built object with Code 500
	 * and a fixed network-error Message, so callers can check Code either way. A non-empty body
	 * that is not valid JSON throws JSONException.
	 */
	public static JSONObject GetJson(String url, Boolean Sign,
			String SignReject, List<NameValuePair> params)
			throws JSONException {
		JSONObject json = null;
		String tmp = GetString(url, Sign, SignReject, params);
		if (tmp == null || TextUtils.isEmpty(tmp)) {
			json = new JSONObject();
			json.put("Code", 500);
			json.put("Message", "网络连接失败，请检查您的网络连接.");
		} else {
			json = new JSONObject(tmp);
		}
		return json;
	}

	/**
	 * GET with no timeouts set that shares cookieStore. It returns the body whatever the status,
	 * or null when an exception happens, and in that case the cookie store is left as it was.
	 */
	public static String GetString(String url) {
		String result = null;
		try {
			Debug("正在打开" + url);
			HttpUriRequest request = new HttpGet(url);
			HttpParams httpParams = new BasicHttpParams();
			DefaultHttpClient client = new DefaultHttpClient(httpParams);
			if (cookieStore != null) {
				client.setCookieStore(cookieStore);
			}
			HttpResponse httpResponse = client.execute(request);
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				builder.append(s);
			}
			result = builder.toString();
			reader.close();
			Debug("result is ( " + result + " )");
			cookieStore = client.getCookieStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Debug("over");
		return result;
	}

	/**
	 * Form-encoded POST, optionally signed, with 20 second timeouts. The signing pairs are
	 * appended to the caller's own list, so passing the same list again appends them a second
	 * time. It returns the body only on status 200 and otherwise returns "".
	 */
	public static String GetString(String url, Boolean Sign,
			String SignReject, List<NameValuePair> params) {
		BufferedReader reader = null;
		InputStream inputStream = null;
		String result = "";
		try {
			Debug("正在打开false");
			Debug(url);
			HttpPost httpRequest = new HttpPost(url);
			if (params == null)
				params = new ArrayList<NameValuePair>();
			if (Sign) {
				params.add(new BasicNameValuePair("TimeStamp", System
						.currentTimeMillis() + ""));
				params.add(new BasicNameValuePair("toLocal", "true"));
				params.add(new BasicNameValuePair("ApiKey", "YOUR_API_KEY"));
				params.add(new BasicNameValuePair("_NotSort", "true"));
				params.add(new BasicNameValuePair("Sign", SignHelper.MakeSign(
						params, SignReject)));
			}
			// An empty list attaches no entity, so the POST is sent with no body.
			if (params != null && params.size() > 0) {
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				httpRequest.setEntity(entity);
			}
			// Builds a log-only query string such as "a=1&b=2&", with the values left unencoded
			// and a trailing ampersand.
			StringBuilder sb = new StringBuilder();
			for (NameValuePair item : params) {
				sb.append(String.format("%1$s=%2$s&", item.getName(),
						item.getValue()));
			}
			Debug(sb.toString());

			final HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			final int timeoutConnection = 20000; // 20 seconds
			HttpConnectionParams
					.setConnectionTimeout(httpParameters, timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			final int timeoutSocket = 20000; // 20 seconds
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			if (cookieStore != null) {
				httpClient.setCookieStore(cookieStore);
			}
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// As in Post, any status other than 200 leaves result as "".
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder builder = new StringBuilder();
				inputStream = httpResponse.getEntity().getContent();
				reader = new BufferedReader(new InputStreamReader(inputStream));
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				result = builder.toString();
			}
			Debug("result is (" + result + ")");
			cookieStore = httpClient.getCookieStore();
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Debug("over");
		return result;
	}

	/**
	 * Unsigned form of invoke.
	 */
	public static String invoke(String actionName, String method,
			List<NameValuePair> params) {
		return invoke(actionName, method, false, params);
	}

	/**
	 * Signed or unsigned form of invoke that passes an empty SignReject to MakeSign.
	 */
	public static String invoke(String actionName, String method, Boolean Sign,
			List<NameValuePair> params) {
		return invoke(actionName, method, Sign, "", params);
	}

	/**
	 * Blocking form POST to Config.getApiUrl() plus actionName, with 9 second timeouts and the
	 * shared cookies. It returns the body on status 200 and "" for any other status or any
	 * exception.
	 */
	public static String invoke(String actionName, String method, Boolean Sign,
			String SignReject, List<NameValuePair> params) {
		BufferedReader reader = null;
		InputStream inputStream = null;
		String result = "";
		try {
			String url = Config.getApiUrl() + actionName;
			Debug("正在打开false");
			Debug(url);
			HttpPost httpRequest = new HttpPost(url);
			if (params == null)
				params = new ArrayList<NameValuePair>();
			// Unlike doInvoke, this does not check for an existing "method" pair, so a list that
			// already has one sends two.
			if (!TextUtils.isEmpty(method))
				params.add(new BasicNameValuePair("method", method));
			if (Sign) {
				params.add(new BasicNameValuePair("TimeStamp", System
						.currentTimeMillis() + ""));
				params.add(new BasicNameValuePair("toLocal", "true"));
				params.add(new BasicNameValuePair("ApiKey", "YOUR_API_KEY"));
				params.add(new BasicNameValuePair("_NotSort", "true"));
				params.add(new BasicNameValuePair("Sign", SignHelper.MakeSign(
						params, SignReject)));
			}
			if (params != null && params.size() > 0) {
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				httpRequest.setEntity(entity);
			}
			StringBuilder sb = new StringBuilder();
			for (NameValuePair item : params) {
				sb.append(String.format("%1$s=%2$s&", item.getName(),
						item.getValue()));
			}
			Debug(sb.toString());

			final HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			final int timeoutConnection = 9000; // 9 seconds
			HttpConnectionParams
					.setConnectionTimeout(httpParameters, timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			final int timeoutSocket = 9000; // 9 seconds
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			if (cookieStore != null) {
				httpClient.setCookieStore(cookieStore);
			}
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				StringBuilder builder = new StringBuilder();
				inputStream = httpResponse.getEntity().getContent();
				reader = new BufferedReader(new InputStreamReader(inputStream));
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				result = builder.toString();
			}
			Debug("result is ( " + result + " )");
			cookieStore = httpClient.getCookieStore();
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Debug("over");
		return result;
	}

	/**
	 * Simplest form: unsigned, no method, no extra params.
	 */
	public static String invoke(String actionName) {
		return invoke(actionName, "", null);
	}

	/**
	 * Saves the current cookies into app storage. Each cookie is written as name=value;domain=d,
	 * and the entries are joined with '&'. For example, cookies a=1 and b=2 on x.com become
	 * "a=1;domain=x.com&b=2;domain=x.com". Nothing is written when the store is missing or empty,
	 * and any exception is ignored.
	 */
	public static void setCookie(Context context) {
		if (context == null || cookieStore == null)
			return;
		try {
			List<String> cookies = new ArrayList<String>();
			for (Cookie item : cookieStore.getCookies()) {
				cookies.add(String.format("%1$s=%2$s;domain=%3$s",
						item.getName(), item.getValue(), item.getDomain()));
			}
			if (cookies.size() >= 1) {
				AppInfo appinfo = new AppInfo(context);
				EAppInfo model = appinfo.getItem();
				model.CookieStore = TextUtils.join("&", cookies.toArray());
				appinfo.Update(model, "", "CookieStore", "");
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Downloads into the directory from Helper.getMyPath(context).
	 */
	public static boolean DownloadFile(Context context, String urlStr,
			String toFile) {
		return DownloadFile(context, urlStr, Helper.getMyPath(context), toFile);
	}

	public static boolean DownloadFile(Context context, String urlStr,
			File DirPath, String toFile) {
		// flag stays false on every early return or caught exception, so false covers both a
		// failed request and a failed write.
		boolean flag = false;
		try {
			Debug("正在下载文件 " + urlStr);
			URL u = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.connect();
			int length = conn.getContentLength();
			// A reported length below 1 ends the download. That covers an empty body and an
			// unknown length, which HttpURLConnection reports as -1.
			if (length < 1) {
				conn.disconnect();
				Debug("文件太小");
				return flag;
			}

			// mkdir creates only the last directory level, so a missing parent still leaves the
			// directory absent and the write below fails.
			if (!DirPath.exists()) { // 判断文件目录是否存在
				DirPath.mkdir();
			}
			InputStream is = conn.getInputStream();
			// The data is written to toFile plus ".tmp" first, so the target name only appears
			// once the whole stream has been copied.
			File file = new File(DirPath, toFile + ".tmp");
			FileOutputStream fos = null;

			byte[] buf = new byte[1024];
			int numread, totl = 0;
			try {
				fos = new FileOutputStream(file);
				// Copies in 1 KB chunks until read returns 0 or less. totl counts the bytes
				// written, and it is only logged next to the reported length, never compared with
				// it.
				while ((numread = is.read(buf)) > 0) {
					totl += numread;
					fos.write(buf, 0, numread);
				}
			} finally {
				// The nested finally blocks disconnect and close the file stream even when closing
				// the input stream throws.
				try {
					is.close();
				} finally {
					conn.disconnect();
					if (fos != null)
						fos.close();
				}
			}
			Debug("下载完成 文件大小" + length + ";" + totl);
			if (file.exists()) {
				// Renaming the finished temp file to the target name is what marks the download as
				// complete.
				if (file.renameTo(new File(DirPath, toFile))) {
					Debug("下载成功" + file.toString());
					flag = true;
				} else {
					Debug("更改文件名失败"
							+ new File(Helper.getDataPath(context, null),
									toFile).toString());
				}
				// true is returned only when the temporary file was renamed to the target name.
			} else {
				Debug("下载失败" + file.toString());
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Replaces the file's contents with the text, using the platform default charset. An
	 * IOException is printed, not thrown.
	 */
	public static void WriteTextFile(String content, String filePath) {
		File file = new File(filePath);
		try {
			OutputStream outstream = new FileOutputStream(file);
			OutputStreamWriter out = new OutputStreamWriter(outstream);
			out.write(content);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" for a missing path or a directory. Otherwise each line is returned with "\n"
	 * appended, so a file holding "a\nb" comes back as "a\nb\n". It uses the default charset, and
	 * read errors are logged while the text read so far is returned.
	 */
	public static String ReadTxtFile(String strFilePath) {
		String content = ""; // 文件内容字符串

		// 打开文件
		File file = new File(strFilePath);

		// 如果path是传递过来的参数，可以做一个非目录的判断
		if (!file.exists()) {
			return "";
		} else if (file.isDirectory()) {
			Debug("The File doesn't not exist.");
		} else {
			try {
				InputStream instream = new FileInputStream(file);
				if (instream != null) {
					InputStreamReader inputreader = new InputStreamReader(
							instream);
					BufferedReader buffreader = new BufferedReader(inputreader);

					// 分行读取
					String line;
					while ((line = buffreader.readLine()) != null) {
						content += line + "\n";
					}

					instream.close();
				}
			} catch (FileNotFoundException e) {
				Debug("The File doesn't not exist.");
			} catch (IOException e) {
				Debug(e.getMessage());
			}
		}

		return content;
	}

	// region 提交流文件

	public static String postBinary(String actionName, String method,
			Boolean Sign, List<NameValuePair> postData, List<File> files,
			List<byte[]> bytes) throws HttpException, IOException {
		// Multipart POST to Config.getApiUrl() plus actionName, with 150 second timeouts and no
		// shared cookies. Each byte array becomes part fileb_1, fileb_2 and so on, with a file
		// name like fileb_1.png. Text fields are sent as UTF-8, and the method part is added when
		// the method is not empty. A non-200 status throws HttpException with the code and the
		// status line.
		String uri = Config.getApiUrl() + actionName;
		Helper.Debug(TAG, "[POST] " + uri);
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		// 设置网络超时参数
		HttpConnectionParams.setConnectionTimeout(httpParams, 150000);
		HttpConnectionParams.setSoTimeout(httpParams, 150000);
		HttpPost post = new HttpPost(uri);
		MultipartEntity entity = new MultipartEntity();
		if (bytes != null) {
			int i = 1;
			for (byte[] b : bytes) {
				entity.addPart(
						"fileb_" + i,
						new InputStreamBody(new ByteArrayInputStream(b), "fileb_"
								+ i + ".png"));
				i++;
				Helper.Debug(TAG, "fileb_" + i);
			}
		}
		if (postData != null) {
			for (NameValuePair item : postData) {
				entity.addPart(item.getName(), new StringBody(item.getValue(),
						Charset.forName("UTF-8")));
			}
		}
		if (!TextUtils.isEmpty(method))
			entity.addPart("method", new StringBody(method));
		post.setEntity(entity);

		HttpResponse response = client.execute(post);
		// The body is read only on status 200. Line breaks are dropped as in the other readers,
		// and the reader is closed in the finally block.
		if (response.getStatusLine().getStatusCode() == 200) {
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			try {
				for (String s = reader.readLine(); s != null; s = reader.readLine()) {
					builder.append(s);
				}
			} finally {
				reader.close();
			}
			String result = builder.toString();
			Debug("result is ( " + result + " )");
			return result;
		} else {
			throw new HttpException(response.getStatusLine().getStatusCode(),
					response.getStatusLine().toString());
		}
	}

	// endregion

	/**
	 * url查询字符串转键值对
	 */
	public static Map<String, String> toNameValues(String query) {
		// Splits the query on '&' and then on '='. Only items that split into exactly two parts
		// are kept. For "a=1&b&c=2=3&d=" the result is {a=1}, since "d=" splits to a single part.
		// Values are not URL-decoded, a repeated key keeps its last value, and an empty or null
		// query gives an empty map.
		Map<String, String> data = new HashMap<String, String>();
		if (!TextUtils.isEmpty(query)) {
			String[] pairs = query.split("&");
			for (String item : pairs) {
				String[] kv = item.split("=");
				if (kv.length == 2) {
					data.put(kv[0], kv[1]);
				}
			}
		}
		return data;
	}

}
