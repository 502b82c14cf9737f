/*
 * Stand-in for the Qiniu upload helper: uploads to the server stand-in instead of the cloud.
 * putFile sends, on a background thread, a multipart POST to <server>qiniu/upload with the fields
 * token (PutPolicy.token()), key (hex SHA-1 of the file), the PutExtra params, and file; an HTTP 200
 * answer {"hash","key"} goes to onSuccess, anything else to onFailure, both on the main looper.
 * getUrl gives <server>qiniu/<key>, plus "?<fop>" for a resized picture. <server> is the app's
 * manifest meta-data "ServerUrl", or http://127.0.0.1:8005/ when it is not set.
 */
package com.qiniu;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

public class QiniuHelper {
	private static final String DEFAULT_SERVER = "http://127.0.0.1:8005/";

	static String server() {
		String url = null;
		try {
			Application app = (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			if (app != null) {
				Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(),
						PackageManager.GET_META_DATA).metaData;
				if (meta != null) {
					url = meta.getString("ServerUrl");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(url)) {
			return DEFAULT_SERVER;
		}
		return url.endsWith("/") ? url : url + "/";
	}

	public static String getUrl(String key, int w, int h) {
		return getUrl(null, key, w, h);
	}

	/** w and h 0 give the original picture. */
	public static String getUrl(String bucket, String key, int w, int h) {
		if (w <= 0 && h <= 0) {
			return server() + "qiniu/" + key;
		}
		return getUrl(bucket, key, "imageView2/1/w/" + w + "/h/" + h);
	}

	public static String getUrl(String bucket, String key, String fop) {
		return server() + "qiniu/" + key + "?" + fop;
	}

	public static void putFile(String localPath, CallBack callBack) {
		putFile(localPath, new PutPolicy("default"), callBack, null);
	}

	public static void putFile(final String localPath, final PutPolicy policy, final CallBack callBack,
			final PutExtra extra) {
		new Thread("qiniu-upload") {
			@Override
			public void run() {
				try {
					upload(new File(localPath), policy, callBack, extra);
				} catch (final Exception e) {
					e.printStackTrace();
					post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(new CallRet(String.valueOf(e)));
						}
					});
				}
			}
		}.start();
	}

	private static void upload(File file, PutPolicy policy, final CallBack callBack, PutExtra extra)
			throws Exception {
		String boundary = "----qiniu" + System.currentTimeMillis();
		StringBuilder head = new StringBuilder();
		field(head, boundary, "token", policy.token());
		field(head, boundary, "key", sha1(file));
		if (extra != null && extra.params != null) {
			for (Map.Entry<String, String> e : extra.params.entrySet()) {
				field(head, boundary, e.getKey(), e.getValue());
			}
		}
		head.append("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName())
				.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		byte[] prefix = head.toString().getBytes("UTF-8");
		byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		final long total = file.length();

		HttpURLConnection conn = (HttpURLConnection) new URL(server() + "qiniu/upload").openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setFixedLengthStreamingMode((int) (prefix.length + total + suffix.length));
		OutputStream out = conn.getOutputStream();
		out.write(prefix);
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		out.write(suffix);
		out.close();
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onProcess(total, total);
			}
		});

		int code = conn.getResponseCode();
		InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (body != null) {
			copy(body, buf);
			body.close();
		}
		conn.disconnect();
		final String response = buf.toString("UTF-8");
		final CallRet ret = code == 200 ? new UploadCallRet(response) : new CallRet(code + " " + response);
		post(new Runnable() {
			@Override
			public void run() {
				if (ret instanceof UploadCallRet) {
					callBack.onSuccess((UploadCallRet) ret);
				} else {
					callBack.onFailure(ret);
				}
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static void field(StringBuilder sb, String boundary, String name, String value) {
		sb.append("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
				.append(value).append("\r\n");
	}

	private static String sha1(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		InputStream in = new FileInputStream(file);
		try {
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0) {
				md.update(b, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte x : md.digest()) {
			hex.append(String.format("%02x", x));
		}
		return hex.toString();
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
		}
	}
}
