/*
 * Chat session row in the ChatSession table, naming the other user or group, the item it concerns,
 * and a title and intro. SessionID is marked as an identity primary key. The Cursor constructor
 * turns the stored Created and Updated millisecond counts into Dates. The no-argument constructor
 * leaves every field at its default for the caller to fill.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import java.util.Date;

/**
 * 会话
 */
@TableInfo("ChatSession")
public class EChatSession {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE, IsIdentity = FieldInfo.Boolean.TRUE)
	public int SessionID;
	@FieldInfo
	public int OwnerID;
	@FieldInfo
	public int DestUserID;
	@FieldInfo(Length = 50)
	public String DestUserName;
	@FieldInfo
	public int GroupID;
	@FieldInfo
	public int DataType;
	@FieldInfo
	public int ItemID;
	@FieldInfo
	public int NewMsg;
	@FieldInfo(Length = 100)
	public String Title;
	@FieldInfo(Length = 100)
	public String Intro;
	@FieldInfo
	public String Data;
	@FieldInfo
	public Date Created;
	@FieldInfo
	public Date Updated;

	public EChatSession() {
	}

	public EChatSession(Cursor c) {
		SessionID = c.getInt(c.getColumnIndex("SessionID"));
		OwnerID = c.getInt(c.getColumnIndex("OwnerID"));
		DestUserID = c.getInt(c.getColumnIndex("DestUserID"));
		DestUserName = c.getString(c.getColumnIndex("DestUserName"));
		GroupID = c.getInt(c.getColumnIndex("GroupID"));
		DataType = c.getInt(c.getColumnIndex("DataType"));
		ItemID = c.getInt(c.getColumnIndex("ItemID"));
		NewMsg = c.getInt(c.getColumnIndex("NewMsg"));
		Title = c.getString(c.getColumnIndex("Title"));
		Intro = c.getString(c.getColumnIndex("Intro"));
		Data = c.getString(c.getColumnIndex("Data"));
		Created = new Date(c.getLong(c.getColumnIndex("Created")));
		Updated = new Date(c.getLong(c.getColumnIndex("Updated")));
	}
}
