/*
 * Member rank with a title and picture URL, mapped to the UserRank table and loaded from a stored
 * row or a server JSON object.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员等级
 */
@TableInfo("UserRank")
public class EUserRank {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public Integer id;
	@FieldInfo(Length = 50)
	public String title;
	@FieldInfo(Length = 100)
	public String picUrl;

	public EUserRank(Cursor c) {
		id = c.getInt(c.getColumnIndex("id"));
		title = c.getString(c.getColumnIndex("title"));
		picUrl = c.getString(c.getColumnIndex("picUrl"));
	}

	public EUserRank(JSONObject json) throws JSONException {
		id = JsonUtils.getInt(json, "id");
		title = JsonUtils.getString(json, "title");
		picUrl = JsonUtils.getString(json, "picUrl");
	}
}
