/*
 * Sends a password change for a user to the server's Account endpoint and wraps the JSON reply in
 * an EMessage.
 */
package com.mellatra.bll;

import com.mellatra.model.EMessage;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号操作（服务器）
 */
public class Account {

	/**
	 * 修改密码；无回复时返回 null
	 */
	public static EMessage ChangePassword(int UserID, String OldPassword, String NewPassword) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		data.add(new BasicNameValuePair("OldPassword", OldPassword));
		data.add(new BasicNameValuePair("NewPassword", NewPassword));
		try {
			// A reply that does not parse as a JSON object, such as an empty one, has its error
			// printed and yields null.
			return new EMessage(new JSONObject(HttpHelper.invoke("Account", "ChangePassword", true, data)));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
