/*
 * Stand-in for the Qiniu upload SDK's upload policy: the bucket and the callback the storage server
 * should call after the upload. token() is the policy as URL-safe Base64 JSON (no signature: the
 * server stand-in holds no keys).
 */
package com.qiniu;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class PutPolicy {
	public String callbackUrl;
	public String callbackBody;
	private final String scope;

	public PutPolicy(String bucket) {
		scope = bucket;
	}

	String token() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("scope", scope);
		json.putOpt("callbackUrl", callbackUrl);
		json.putOpt("callbackBody", callbackBody);
		return Base64.encodeToString(json.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
