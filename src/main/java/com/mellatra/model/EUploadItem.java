/*
 * Upload queue entry mapped to the UploadItem table, with an identity primary key, file and
 * thumbnail paths, argument text and a retry count. The only constructor reads a stored row, so
 * entries are always rebuilt from the table.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import java.util.Date;

/**
 * 上传队列项；Status 0 待传，8 跳过，32 完成；Kind 1 可上传
 */
@TableInfo("UploadItem")
public class EUploadItem {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE, IsIdentity = FieldInfo.Boolean.TRUE)
	public int ID;
	@FieldInfo
	public int ItemID;
	@FieldInfo
	public int Kind;
	@FieldInfo
	public String FilePath;
	@FieldInfo
	public String ThumbnailPath;
	@FieldInfo
	public int FileIndex;
	@FieldInfo
	public String Args;
	@FieldInfo
	public int Status;
	@FieldInfo
	public int Retry;
	@FieldInfo
	public Date Created;

	public EUploadItem(Cursor c) {
		ID = c.getInt(c.getColumnIndex("ID"));
		ItemID = c.getInt(c.getColumnIndex("ItemID"));
		Kind = c.getInt(c.getColumnIndex("Kind"));
		FilePath = c.getString(c.getColumnIndex("FilePath"));
		ThumbnailPath = c.getString(c.getColumnIndex("ThumbnailPath"));
		FileIndex = c.getInt(c.getColumnIndex("FileIndex"));
		Args = c.getString(c.getColumnIndex("Args"));
		Status = c.getInt(c.getColumnIndex("Status"));
		Retry = c.getInt(c.getColumnIndex("Retry"));
		// The column is read as a millisecond count, so Created is never null.
		Created = new Date(c.getLong(c.getColumnIndex("Created")));
	}
}
