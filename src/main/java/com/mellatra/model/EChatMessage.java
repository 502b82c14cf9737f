/*
 * Chat message mapped to the ChatMessage table, built either from a server JSON object or from a
 * stored row. Both constructors send the Data payload through toJson. As a result, Data is never
 * null after construction, whether the source gives an object, JSON text, an empty value or
 * malformed text. NewMsg, IsLongText and IsFirstMsg carry no FieldInfo, and neither constructor
 * fills them. compareTo orders messages by Created time and then by MessageID, so a sorted list
 * reads oldest first.
 */
package com.mellatra.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天消息
 */
@TableInfo("ChatMessage")
public class EChatMessage implements Comparable<EChatMessage> {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public long MessageID;
	@FieldInfo
	public long MsgID;
	@FieldInfo
	public int FromUserID;
	@FieldInfo(Length = 50)
	public String FromUserName;
	@FieldInfo
	public int ToUserID;
	@FieldInfo(Length = 50)
	public String ToUserName;
	@FieldInfo
	public int GroupID;
	@FieldInfo
	public int DataType;
	@FieldInfo
	public int ItemID;
	@FieldInfo
	public int MsgType;
	/**
	 * 状态位：2 已读，16 隐藏
	 */
	@FieldInfo
	public int Status;
	@FieldInfo
	public String Body;
	@FieldInfo(Length = 100)
	public String Title;
	@FieldInfo
	public JSONObject Data;
	@FieldInfo
	public Date Created;
	@FieldInfo
	public String FilePath;
	@FieldInfo(Length = 100)
	public String FileKey;

	public int NewMsg;
	public boolean IsLongText;
	public boolean IsFirstMsg;

	public EChatMessage() {
	}

	/**
	 * Numeric keys use optLong and optInt, so a missing or non-numeric key gives 0. A missing or
	 * null Created falls back to TimeHelper.getDate(); otherwise its text goes through
	 * TimeHelper.strToDate.
	 */
	public EChatMessage(JSONObject json) throws JSONException {
		MessageID = json.optLong("MessageID");
		MsgID = json.optLong("MsgID");
		FromUserID = json.optInt("FromUserID");
		FromUserName = JsonUtils.getString(json, "FromUserName");
		ToUserID = json.optInt("ToUserID");
		ToUserName = JsonUtils.getString(json, "ToUserName");
		GroupID = json.optInt("GroupID");
		DataType = json.optInt("DataType");
		ItemID = json.optInt("ItemID");
		MsgType = json.optInt("MsgType");
		Status = json.optInt("Status");
		Body = JsonUtils.getString(json, "Body");
		Title = JsonUtils.getString(json, "Title");
		// An absent or JSON-null FilePath gives null rather than any text.
		FilePath = json.isNull("FilePath") ? null : json.getString("FilePath");
		FileKey = JsonUtils.getString(json, "FileKey");
		Created = json.isNull("Created") ? TimeHelper.getDate() : TimeHelper.strToDate(json.getString("Created"));
		// opt returns the raw value, so toJson sees either a nested object or its text form.
		Data = toJson(json.opt("Data"));
	}

	/**
	 * Created is read as a millisecond count, so it is never null on this path. Data is read as
	 * text, which toJson parses back into an object.
	 */
	public EChatMessage(Cursor c) {
		MessageID = c.getLong(c.getColumnIndex("MessageID"));
		MsgID = c.getLong(c.getColumnIndex("MsgID"));
		FromUserID = c.getInt(c.getColumnIndex("FromUserID"));
		FromUserName = c.getString(c.getColumnIndex("FromUserName"));
		ToUserID = c.getInt(c.getColumnIndex("ToUserID"));
		ToUserName = c.getString(c.getColumnIndex("ToUserName"));
		GroupID = c.getInt(c.getColumnIndex("GroupID"));
		DataType = c.getInt(c.getColumnIndex("DataType"));
		ItemID = c.getInt(c.getColumnIndex("ItemID"));
		MsgType = c.getInt(c.getColumnIndex("MsgType"));
		Status = c.getInt(c.getColumnIndex("Status"));
		Body = c.getString(c.getColumnIndex("Body"));
		Title = c.getString(c.getColumnIndex("Title"));
		FilePath = c.getString(c.getColumnIndex("FilePath"));
		FileKey = c.getString(c.getColumnIndex("FileKey"));
		Created = new Date(c.getLong(c.getColumnIndex("Created")));
		Data = toJson(c.getString(c.getColumnIndex("Data")));
	}

	/**
	 * Data arrives as an object or as JSON text; anything else gives an empty object.
	 */
	private static JSONObject toJson(Object o) {
		if (o instanceof JSONObject)
			return (JSONObject) o;
		// Empty text skips parsing. Malformed text falls through to the empty object instead of
		// throwing.
		if (o instanceof String && !TextUtils.isEmpty((String) o)) {
			try {
				return new JSONObject((String) o);
			} catch (JSONException e) {
			}
		}
		return new JSONObject();
	}

	public Date getCreated() {
		return Created;
	}

	public void setCreated(Date created) {
		Created = created;
	}

	/**
	 * The long is narrowed to int, so values outside the int range wrap.
	 */
	public void setFromUserID(long fromUserID) {
		FromUserID = (int) fromUserID;
	}

	public void setFromUserName(String fromUserName) {
		FromUserName = fromUserName;
	}

	public void setToUserID(int toUserID) {
		ToUserID = toUserID;
	}

	public void setToUserName(String toUserName) {
		ToUserName = toUserName;
	}

	public void setGroupID(int groupID) {
		GroupID = groupID;
	}

	public void setMsgType(int msgType) {
		MsgType = msgType;
	}

	public void setBody(String body) {
		Body = body;
	}

	/**
	 * 按发送时间先后排序
	 */
	@Override
	public int compareTo(EChatMessage another) {
		// A missing Created counts as time 0, so undated messages sort before dated ones.
		long a = Created == null ? 0 : Created.getTime();
		long b = another.Created == null ? 0 : another.Created.getTime();
		// Equal times fall back to MessageID. For example, two messages in the same millisecond
		// with IDs 7 and 9 compare as -1, which keeps the order consistent.
		if (a == b)
			return MessageID < another.MessageID ? -1 : (MessageID == another.MessageID ? 0 : 1);
		return a < b ? -1 : 1;
	}
}
