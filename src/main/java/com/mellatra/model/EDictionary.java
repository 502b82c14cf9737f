/*
 * Dictionary entry: a key/value pair belonging to a numbered group, mapped to the Dictionary
 * table.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import org.json.JSONObject;

/**
 * 数据字典项（按组）
 */
@TableInfo("Dictionary")
public class EDictionary {
	@FieldInfo
	public int GroupID;
	@FieldInfo(Length = 50)
	public String key;
	@FieldInfo(Length = 100)
	public String value;

	public EDictionary() {
	}

	public EDictionary(Cursor c) {
		GroupID = c.getInt(c.getColumnIndex("GroupID"));
		key = c.getString(c.getColumnIndex("key"));
		value = c.getString(c.getColumnIndex("value"));
	}

	/**
	 * The group comes from the caller because the JSON item is read only for key and value.
	 * Missing keys become empty strings through optString.
	 */
	public EDictionary(int groupID, JSONObject json) {
		GroupID = groupID;
		key = json.optString("key");
		value = json.optString("value");
	}
}
