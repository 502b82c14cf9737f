/*
 * Tracks files queued for upload in the UploadItem table of UploadItem.db and turns stored rows
 * into images for display. Rows are grouped by ItemID. getUploadItem picks the next pending row
 * and getItems lists one group; getBitmaps and getImages build on getItems to load scaled images
 * or to pair local files with remote URLs. Query methods lock on this instance's dbHelper and open
 * and close the shared handle around each query.
 */
package com.mellatra.bll;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.mellatra.model.EAlbumItem;
import com.mellatra.model.EUploadItem;
import com.mellatra.utils.AlbumHelper;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.DrawingHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UploadItem {

	private Context mContext;
	private DBHelper dbHelper;
	private AlbumHelper albumHelper;

	private final String DATABASE_TABLE = "UploadItem";
	private final String DATABASE_NAME = "UploadItem.db";
	private final int DATABASE_VERSION = 1;
	/**
	 * Compared with the version dbHelper records for this table; a mismatch makes CreateTable call
	 * dbHelper.CreateTable.
	 */
	private final int TABLE_VERSION = 2;

	public UploadItem(Context context) {
		this.mContext = context;
		this.dbHelper = new DBHelper(this.mContext, this.DATABASE_NAME, null, this.DATABASE_VERSION);
		albumHelper = new AlbumHelper(context);
		CreateTable();
	}

	private SQLiteDatabase db;

	public void OpenDB() {
		if (db == null || !db.isOpen()) {
			db = dbHelper.get();
		}
	}

	public void CloseDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * Records the new version only when dbHelper.CreateTable returns true; exceptions are printed
	 * and swallowed, so the constructor still completes.
	 */
	public void CreateTable() {
		synchronized (dbHelper) {
			try {
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(EUploadItem.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void Add(EUploadItem model) {
		synchronized (dbHelper) {
			dbHelper.CreateItem(model);
		}
	}

	public void Update(EUploadItem model, String Condition, String Fields, String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	/**
	 * Selects at most one row with Status 0 and Retry below 3, newest Created first. Rows that
	 * have reached Retry 3 are never returned, and the method returns null when none qualifies.
	 */
	public EUploadItem getUploadItem() {
		synchronized (dbHelper) {
			EUploadItem model = null;
			this.OpenDB();
			String Sql = "SELECT * FROM ";
			Sql += DATABASE_TABLE;
			Sql += " WHERE Status=0 AND Retry<3 ORDER BY Created desc Limit 1 Offset 0";
			Cursor c = this.db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				model = new EUploadItem(c);
			}
			c.close();
			this.CloseDB();
			return model;
		}
	}

	/**
	 * Binds ID as a parameter and returns the row read last, or null when none matches.
	 */
	public EUploadItem getItem(int ID) {
		synchronized (dbHelper) {
			EUploadItem model = null;
			this.OpenDB();
			String Sql = "SELECT * FROM ";
			Sql += DATABASE_TABLE;
			Sql += " WHERE ID=?";
			Cursor c = this.db.rawQuery(Sql, new String[] { String.valueOf(ID) });
			while (c.moveToNext()) {
				model = new EUploadItem(c);
			}
			c.close();
			this.CloseDB();
			return model;
		}
	}

	/**
	 * Produces one entry per row of the group, in getItems order. ThumbnailPath is used first and
	 * FilePath only when there is no thumbnail. An IOException leaves the bitmap null, and that
	 * null is still passed to zoomImg with a 320 by 480 target.
	 */
	public List<Bitmap> getBitmaps(Resources resources, int ItemID, int Kind, String PicUrls) {
		List<Bitmap> result = new ArrayList<Bitmap>();
		List<EUploadItem> list = getItems(ItemID);
		Bitmap bitmap;
		for (EUploadItem item : list) {
			bitmap = null;
			try {
				if (item.ThumbnailPath != null) {
					bitmap = albumHelper.revitionImageSize(item.ThumbnailPath);
				} else if (item.FilePath != null) {
					bitmap = albumHelper.revitionImageSize(item.FilePath);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			result.add(DrawingHelper.zoomImg(bitmap, 320, 480));
		}
		return result;
	}

	/**
	 * Splits PicUrls on commas. When there are fewer URLs than stored rows, each row becomes one
	 * entry and takes its URL by FileIndex. Otherwise each URL becomes one entry and is paired
	 * with rows by position. For example, "a,b" with 3 rows gives 3 entries, while "a,b,c" with 2
	 * rows gives 3 entries, the last with a URL only.
	 */
	public List<EAlbumItem> getImages(Resources resources, int UserID, int ItemID, int Kind, String PicUrls) {
		List<EAlbumItem> result = new ArrayList<EAlbumItem>();
		List<EUploadItem> list = getItems(ItemID);
		String[] p = TextUtils.split(PicUrls, ",");
		if (p.length < list.size()) {
			for (EUploadItem item : list) {
				EAlbumItem model = new EAlbumItem();
				model.ImagePath = item.FilePath;
				model.Url = "";
				model.ThumbnailPath = item.ThumbnailPath;
				model.UserID = UserID;
				// FileIndex is checked against the URL count, so an out-of-range index leaves Url
				// as the empty string set above.
				if (item.FileIndex >= 0 && item.FileIndex < p.length) {
					model.Url = p[item.FileIndex];
				}
				result.add(model);
			}
			return result;
		}
		int i = 0;
		for (String s : p) {
			EAlbumItem model = new EAlbumItem();
			model.Url = s;
			model.UserID = UserID;
			// Rows are paired with URLs purely by their position in getItems, not by FileIndex.
			if (i < list.size()) {
				model.ThumbnailPath = list.get(i).ThumbnailPath;
				model.ImagePath = list.get(i).FilePath;
			}
			result.add(model);
			i++;
		}
		return result;
	}

	/**
	 * Binds ItemID as a parameter; with no ORDER BY, rows come back in whatever order SQLite
	 * returns them, and this order drives the positional pairing in getImages.
	 */
	public List<EUploadItem> getItems(int ItemID) {
		synchronized (dbHelper) {
			List<EUploadItem> result = new ArrayList<EUploadItem>();
			this.OpenDB();
			String Sql = "SELECT * FROM ";
			Sql += DATABASE_TABLE;
			Sql += " WHERE ItemID=?";
			Cursor c = this.db.rawQuery(Sql, new String[] { String.valueOf(ItemID) });
			while (c.moveToNext()) {
				result.add(new EUploadItem(c));
			}
			c.close();
			this.CloseDB();
			return result;
		}
	}

	/**
	 * Delegates to albumHelper so callers can scale a single path without a stored row.
	 */
	public Bitmap revitionImageSize(String path) throws IOException {
		return albumHelper.revitionImageSize(path);
	}
}
