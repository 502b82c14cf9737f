package com.mellatra.model;

import com.mellatra.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回的消息 {Code, Message, SubCode, SubMessage, Data, ItemID}
 */
public class EMessage {
	public int Code;
	public int SubCode;
	public String Message;
	public String SubMessage;
	public String Data;
	public int ItemID;

	public EMessage() {
	}

	public EMessage(int code) {
		this.Code = code;
	}

	/**
	 * Keys are the field names; a missing Code reads as 0.
	 */
	public EMessage(JSONObject json) {
		if (json == null)
			return;
		try {
			Code = JsonUtils.getInt(json, "Code");
			SubCode = JsonUtils.getInt(json, "SubCode");
			Message = JsonUtils.getString(json, "Message");
			SubMessage = JsonUtils.getString(json, "SubMessage");
			Data = JsonUtils.getString(json, "Data");
			ItemID = JsonUtils.getInt(json, "ItemID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
