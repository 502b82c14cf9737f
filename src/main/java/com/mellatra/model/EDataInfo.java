/*
 * Describes one data table's version, hash and paging state, read from a stored row by column
 * name. Updated is kept as the stored text rather than converted to a Date.
 */
package com.mellatra.model;

import android.database.Cursor;

/**
 * 数据表信息（版本与分页）
 */
public class EDataInfo {
	public String TableName;
	public String Updated;
	public String HashCode;
	public int Version;
	public int RecordCount;
	public int CurrentPage;
	public int PageSize;
	public int PageCount;

	public EDataInfo() {
	}

	public EDataInfo(Cursor c) {
		TableName = c.getString(c.getColumnIndex("TableName"));
		Updated = c.getString(c.getColumnIndex("Updated"));
		HashCode = c.getString(c.getColumnIndex("HashCode"));
		Version = c.getInt(c.getColumnIndex("Version"));
		RecordCount = c.getInt(c.getColumnIndex("RecordCount"));
		CurrentPage = c.getInt(c.getColumnIndex("CurrentPage"));
		PageSize = c.getInt(c.getColumnIndex("PageSize"));
		PageCount = c.getInt(c.getColumnIndex("PageCount"));
	}
}
