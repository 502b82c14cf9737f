/*
 * Stand-in for the Qiniu upload SDK: a successful upload answer {"hash":"...","key":"..."}.
 */
package com.qiniu;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadCallRet extends CallRet {
	private final String hash;

	public UploadCallRet(String response) throws JSONException {
		super(response);
		hash = new JSONObject(response).getString("hash");
	}

	public String getHash() {
		return hash;
	}
}
