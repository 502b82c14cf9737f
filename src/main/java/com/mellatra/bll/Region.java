/*
 * Reads province and region lists from a SQLite file bundled as a raw resource. The first
 * getInstance copies it into the cache directory through DBHelper.OpenRawDB and records the path
 * in the static dbFile, which all instances share. Each table name then gets one cached Region
 * object. Queries open the file read-only and close it on every call, without taking a lock.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.lawyer.lib.R;
import com.mellatra.model.ERegion;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地区数据（raw/region.db 中的 vIFO_Province、vIFO_Region 表）
 */
public class Region {
	private static final Map<String, Region> m_Instances = new HashMap<String, Region>();
	private static String dbFile;
	private String TableName;

	private Region(String TableName) {
		this.TableName = TableName;
	}

	public static Region getInstance(Context context, String TableName) {
		synchronized (Region.class) {
			// dbFile is set only after the file opened successfully, so a failed copy is tried
			// again on the next getInstance, and queries return empty lists until then.
			if (dbFile == null) {
				String file = new File(Helper.getCacheDir(context), "regions.db").toString();
				SQLiteDatabase db = new DBHelper(context.getApplicationContext(), "regions", null, 1).OpenRawDB(file, R.raw.region);
				if (db != null) {
					db.close();
					dbFile = file;
				}
			}
			Region region = m_Instances.get(TableName);
			if (region == null) {
				region = new Region(TableName);
				m_Instances.put(TableName, region);
			}
			return region;
		}
	}

	private List<ERegion> query(String Condition, String[] args) {
		List<ERegion> result = new ArrayList<ERegion>();
		if (dbFile == null)
			return result;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY);
		// Condition must begin with its own WHERE; TableName is placed into the SQL as given.
		Cursor c = db.rawQuery("SELECT * FROM [" + TableName + "]" + Condition + " ORDER BY Alif", args);
		while (c.moveToNext()) {
			ERegion model = new ERegion();
			model.RegionID = c.getInt(c.getColumnIndex("RegionID"));
			model.Name = c.getString(c.getColumnIndex("Name"));
			model.Alif = c.getString(c.getColumnIndex("Alif"));
			model.ShortAlif = c.getString(c.getColumnIndex("ShortAlif"));
			// Only the first character of the stored initial is kept; for example, "BJ" becomes
			// "B".
			if (!TextUtils.isEmpty(model.Alif))
				model.Alif = model.Alif.substring(0, 1);
			result.add(model);
		}
		c.close();
		db.close();
		return result;
	}

	/**
	 * 按拼音首字母排序
	 */
	public List<ERegion> getItems() {
		return query("", null);
	}

	public ERegion getItem(int RegionID) {
		List<ERegion> list = query(" WHERE [RegionID]=?", new String[] { String.valueOf(RegionID) });
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * 未找到时返回 ""
	 */
	public String getName(int RegionID) {
		ERegion item = getItem(RegionID);
		return item == null ? "" : item.Name;
	}
}
