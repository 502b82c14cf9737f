/*
 * Friend relation mapped to the Friend table, loaded from a stored row or a server JSON object. A
 * static helper picks the index letter of the kind stored in Alif. Icon carries no FieldInfo, and
 * neither constructor fills it.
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
 * 好友关系：UserID 发起，PeerUserID 为对方；Status 2 已添加，3 已拒绝，其余为等待验证
 */
@TableInfo("Friend")
public class EFriend {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public int FriendID;
	@FieldInfo
	public int UserID;
	@FieldInfo
	public int PeerUserID;
	@FieldInfo(Length = 50)
	public String NickName;
	@FieldInfo(Length = 2)
	public String Alif;
	@FieldInfo
	public int Status;
	@FieldInfo
	public Date Created;
	@FieldInfo
	public Date Updated;

	public int Icon;

	public EFriend() {
	}

	public EFriend(Cursor c) {
		FriendID = c.getInt(c.getColumnIndex("FriendID"));
		UserID = c.getInt(c.getColumnIndex("UserID"));
		PeerUserID = c.getInt(c.getColumnIndex("PeerUserID"));
		NickName = c.getString(c.getColumnIndex("NickName"));
		Alif = c.getString(c.getColumnIndex("Alif"));
		Status = c.getInt(c.getColumnIndex("Status"));
		Created = new Date(c.getLong(c.getColumnIndex("Created")));
		Updated = new Date(c.getLong(c.getColumnIndex("Updated")));
	}

	/**
	 * Created falls back to TimeHelper.getDate() when missing or null. Updated falls back to that
	 * Created value, so a row with neither date gets the same time in both.
	 */
	public EFriend(JSONObject json) throws JSONException {
		FriendID = JsonUtils.getInt(json, "FriendID");
		UserID = JsonUtils.getInt(json, "UserID");
		PeerUserID = JsonUtils.getInt(json, "PeerUserID");
		NickName = JsonUtils.getString(json, "NickName");
		Alif = JsonUtils.getString(json, "Alif");
		Status = JsonUtils.getInt(json, "Status");
		Created = json.isNull("Created") ? TimeHelper.getDate() : TimeHelper.strToDate(json.getString("Created"));
		Updated = json.isNull("Updated") ? Created : TimeHelper.strToDate(json.getString("Updated"));
	}

	/**
	 * 索引字母：昵称首字母（A-Z），其它为 "#"
	 */
	public static String getAlif(String name) {
		if (TextUtils.isEmpty(name))
			return "#";
		// Only the first character is tested after upper-casing. For example, "bob" gives "B",
		// while "3d" or a name starting with a Chinese character gives "#".
		char c = Character.toUpperCase(name.charAt(0));
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}
}
