/*
 * Phone contact as returned by the server, with a registration status. Sorting groups contacts by
 * Status ascending and then by name.
 */
package com.mellatra.model;

import com.mellatra.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录联系人；Status 1 已注册，2 未注册，3 已是好友
 */
public class EPhoneContact implements Comparable<EPhoneContact> {
	public int UserID;
	public String CellPhone;
	public String Name;
	public int Status;

	public EPhoneContact() {
	}

	public EPhoneContact(JSONObject json) throws JSONException {
		UserID = JsonUtils.getInt(json, "UserID");
		CellPhone = JsonUtils.getString(json, "CellPhone");
		Name = JsonUtils.getString(json, "Name");
		Status = JsonUtils.getInt(json, "Status");
	}

	/**
	 * 按状态，再按姓名排序
	 */
	@Override
	public int compareTo(EPhoneContact another) {
		if (Status != another.Status)
			return Status < another.Status ? -1 : 1;
		// A null name compares as empty text, so unnamed contacts come first within their status
		// group.
		String a = Name == null ? "" : Name;
		return a.compareTo(another.Name == null ? "" : another.Name);
	}
}
