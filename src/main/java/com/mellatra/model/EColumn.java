/*
 * Law column node mapped to the Columns table, linked to its parent through ParentID and ordered
 * by SortKey. It is built from a stored row or a server JSON object.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import org.json.JSONObject;

/**
 * 法律栏目
 */
@TableInfo("Columns")
public class EColumn {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public int ColumnID;
	@FieldInfo
	public int ParentID;
	@FieldInfo(Length = 50)
	public String Title;
	@FieldInfo
	public int SortKey;
	@FieldInfo
	public int Clicks;

	public EColumn() {
	}

	public EColumn(Cursor c) {
		ColumnID = c.getInt(c.getColumnIndex("ColumnID"));
		ParentID = c.getInt(c.getColumnIndex("ParentID"));
		Title = c.getString(c.getColumnIndex("Title"));
		SortKey = c.getInt(c.getColumnIndex("SortKey"));
		// getColumnIndex returns -1 when the query lacks a Clicks column, and Clicks then stays 0.
		int i = c.getColumnIndex("Clicks");
		if (i >= 0)
			Clicks = c.getInt(i);
	}

	/**
	 * Server rows name the title "Title" or "Name".
	 */
	public EColumn(JSONObject json) {
		ColumnID = json.optInt("ColumnID");
		ParentID = json.optInt("ParentID");
		// If Name is also missing, the title becomes an empty string.
		Title = json.isNull("Title") ? json.optString("Name", "") : json.optString("Title");
		SortKey = json.optInt("SortKey");
	}
}
