/*
 * Holds one cached response text under a string key, mapped to the Cache table. The two-argument
 * constructor leaves updated null. The Cursor constructor reads updated as a millisecond count, so
 * that path always produces a Date.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import java.util.Date;

/**
 * 本地缓存的接口数据
 */
@TableInfo("Cache")
public class ECache {
	@FieldInfo(Length = 100, IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public String key;
	@FieldInfo
	public String data;
	@FieldInfo
	public Date updated;

	public ECache(String key, String data) {
		this.key = key;
		this.data = data;
	}

	public ECache(Cursor c) {
		key = c.getString(c.getColumnIndex("key"));
		data = c.getString(c.getColumnIndex("data"));
		updated = new Date(c.getLong(c.getColumnIndex("updated")));
	}

	public String getData() {
		return data;
	}
}
