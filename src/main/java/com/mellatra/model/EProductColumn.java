/*
 * Product column mapped to the ProductColumn table, loaded from a stored row or a server JSON
 * object. Setting holds JSON text that getSetting parses again on each call. getSetting returns
 * null rather than throwing on empty or malformed text. Enabled is kept as 1 or 0 whatever form
 * the server used.
 */
package com.mellatra.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品栏目
 */
@TableInfo("ProductColumn")
public class EProductColumn {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public long ColumnID;
	@FieldInfo
	public long ParentID;
	@FieldInfo(Length = 50)
	public String Name;
	@FieldInfo
	public int Kind;
	@FieldInfo
	public int Tag;
	@FieldInfo
	public int SortKey;
	@FieldInfo
	public int Enabled;
	@FieldInfo
	public String Setting;
	@FieldInfo(Length = 100)
	public String SearchLawColumnIds;

	public EProductColumn(Cursor c) {
		ColumnID = c.getLong(c.getColumnIndex("ColumnID"));
		ParentID = c.getLong(c.getColumnIndex("ParentID"));
		Name = c.getString(c.getColumnIndex("Name"));
		Kind = c.getInt(c.getColumnIndex("Kind"));
		Tag = c.getInt(c.getColumnIndex("Tag"));
		SortKey = c.getInt(c.getColumnIndex("SortKey"));
		Enabled = c.getInt(c.getColumnIndex("Enabled"));
		Setting = c.getString(c.getColumnIndex("Setting"));
		SearchLawColumnIds = c.getString(c.getColumnIndex("SearchLawColumnIds"));
	}

	/**
	 * Server rows name the title "Name" or "Title"; Setting is an object or its text; Enabled is a
	 * flag or a number and counts as on when absent.
	 */
	public EProductColumn(JSONObject json) throws JSONException {
		ColumnID = JsonUtils.getLong(json, "ColumnID");
		ParentID = JsonUtils.getLong(json, "ParentID");
		// A missing or null Name falls back to Title.
		Name = json.isNull("Name") ? JsonUtils.getString(json, "Title") : json.getString("Name");
		Kind = JsonUtils.getInt(json, "Kind");
		Tag = JsonUtils.getInt(json, "Tag");
		SortKey = JsonUtils.getInt(json, "SortKey");
		// The tests run left to right: missing or null gives 1, true gives 1, and a nonzero number
		// gives 1. For example, false or 0 gives 0.
		Enabled = json.isNull("Enabled") || json.optBoolean("Enabled") || json.optInt("Enabled") != 0 ? 1 : 0;
		Setting = JsonUtils.getString(json, "Setting");
		SearchLawColumnIds = JsonUtils.getString(json, "SearchLawColumnIds");
	}

	public String getName() {
		return Name;
	}

	/**
	 * The primitive long is boxed into a Long on return.
	 */
	public Long getColumnId() {
		return ColumnID;
	}

	public int getKind() {
		return Kind;
	}

	/**
	 * null when Setting is empty or not an object
	 */
	public JSONObject getSetting() {
		// Each call builds a new object, so changes to the result are not written back to Setting.
		if (TextUtils.isEmpty(Setting))
			return null;
		try {
			return new JSONObject(Setting);
		} catch (JSONException e) {
			return null;
		}
	}
}
