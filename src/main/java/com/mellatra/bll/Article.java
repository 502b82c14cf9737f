/*
 * Caches articles in a local SQLite table and calls a remote HTTP service to list, fetch, post and
 * delete them. Remote list and item fetches pass each received article to Insert, which deletes,
 * updates or adds the local row. getRemoteItems also stores paging totals through dbHelper, so
 * that later local getItems calls can report them. Local queries open the database, read and close
 * it again while holding the dbHelper lock.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EArticle;
import com.mellatra.model.EDataInfo;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpException;
import com.mellatra.utils.HttpHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article {

	public Article(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null,
				DATABASE_VERSION);
		CreateTable();
	}

	public static Article getInstance(Context context) {
		if (m_Instance == null) {
			m_Instance = new Article(context);
		}
		return m_Instance;
	}

	private static String TAG = Article.class.getSimpleName();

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

	private static Article m_Instance;

	private Context mContext;

	private final String DATABASE_TABLE = "Article";
	private final String DATABASE_NAME = "Article.db";
	private final int DATABASE_VERSION = 1;
	private final int TABLE_VERSION = 2;

	private DBHelper dbHelper;

	/**
	 * Rebuilds the table from EArticle only when the stored table version is not TABLE_VERSION,
	 * and records the new version only after a successful create.
	 */
	public void CreateTable() {
		synchronized (dbHelper) {
			try {

				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {

					if (dbHelper.CreateTable(EArticle.class))
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean Exists(int ArticleID) {
		synchronized (dbHelper) {
			OpenDB();

			String sql = "SELECT [ArticleID] FROM " + DATABASE_TABLE
					+ " WHERE [ArticleID]=?";

			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(ArticleID) });
			boolean result = c.getCount() > 0;

			c.close();

			CloseDB();

			return result;
		}
		
	}

	public void Add(EArticle model) {

		synchronized (dbHelper) {
			dbHelper.CreateItem(model);
		}
	}

	/**
	 * A UserID of 0 deletes only the local row. A positive UserID also restricts the local delete
	 * to that user and then requests the remote delete.
	 */
	public void DeleteItem(int ArticleID, int UserID) {
		synchronized (dbHelper) {
			OpenDB();

			String sql = "DELETE FROM " + DATABASE_TABLE + " WHERE [ArticleID]=?";

			if (UserID > 0)
				sql = DBHelper.JoinSqlCondition(sql, "[UserID]=" + UserID);

			Helper.Debug(TAG, sql);

			db.execSQL(sql,
					new String[] { String.valueOf(ArticleID) });

			CloseDB();
		}

		if (UserID > 0)
			DeleteRemoteItem(ArticleID, UserID);
	}
	
	/**
	 * Runs on its own thread and ignores the response, so the caller does not wait and learns
	 * nothing of a remote failure.
	 */
	public void DeleteRemoteItem(final int ArticleID, final int UserID) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("ArticleID", String.valueOf(ArticleID)));
				data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
				HttpHelper.invoke("Article", "DeleteItem", true, data);
			}
		}.start();
	}
	
	
	/**
	 * If toPostData throws, data stays the empty list and only _Fields is sent. Any IO, JSON or
	 * HTTP error is printed and null is returned.
	 */
	public EMessage doAddItem(EArticle model,List<byte[]> images,String Fields)
	{
		EMessage msg = null;
		String Action = "doAdd";
		
		List<NameValuePair> data = new ArrayList<NameValuePair>(); 
		
		try {
			data = HttpHelper.toPostData(model,Fields);
		} catch (IllegalAccessException e1) {			
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {			
			e1.printStackTrace();
		}

		data.add(new BasicNameValuePair("_Fields",Fields));
		
		try {
			msg = new EMessage(new JSONObject(HttpHelper.postBinary(
					"Article", Action, true,
					data, null,images)));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (HttpException ex) {
			ex.printStackTrace();
		}
		
		return msg;
	}
	
	public void Update(EArticle model, String Condition, String Fields, String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields,Reject);
		}
	}

	/**
	 * Upserts one article: null models and ids below 1 are ignored, and a Deleted model removes
	 * the local row. An existing id is updated with Fields, and anything else is inserted.
	 */
	public void Insert(EArticle model, String Fields) {

		if (model == null || model.ArticleID < 1)
			return;

		synchronized (dbHelper) {
		if (model.Deleted)
			DeleteItem(model.ArticleID, 0);
		else if (Exists(model.ArticleID))
			Update(model, "", Fields, "");
		else
			Add(model);
		}
	}

	

	public EArticle getItem(int ArticleID) {
		synchronized (dbHelper) {
			EArticle model = null;

			OpenDB();

			String Sql = "SELECT * FROM " + DATABASE_TABLE
					+ " WHERE ArticleID=?";

			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(ArticleID) });

			// If several rows matched, the last one read would win; the result is null when none
			// match.
			while (c.moveToNext()) {
				model = new EArticle(c);
			}

			c.close();

			CloseDB();

			return model;
		}
	}

	public EArticle getRemoteItem(int ArticleID) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("ArticleID", String.valueOf(ArticleID)));

		EArticle model = null;

		try {

			// Any parsed article is written to the local table through Insert before being
			// returned.
			model = new EArticle(new JSONObject(
					HttpHelper.invoke("Lawyer", "getInfo", true,
							data)));

			Insert(model, "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return model;
	}
	
	/* ==== Article ==== */

	public List<EArticle> getRemoteItems(ERequest model) {
		List<EArticle> list = new ArrayList<EArticle>();

		List<NameValuePair> data = new ArrayList<NameValuePair>();
		// UserID and LawyerID are sent only when positive and OrgIds only when non-empty; paging
		// and IntKeyword4 are always sent.
		if (model.UserID > 0)
			data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
		if (model.LawyerID > 0)
			data.add(new BasicNameValuePair("LawyerID", String.valueOf(model.LawyerID)));
		
		data.add(new BasicNameValuePair("PageSize", String.valueOf(model.PageSize)));
		data.add(new BasicNameValuePair("Page", String
				.valueOf(model.CurrentPage)));

		data.add(new BasicNameValuePair("IntKeyword4", String
				.valueOf(model.IntKeyword4)));
		
		
		if (model.OrgIds!=null && !TextUtils.isEmpty(model.OrgIds))
			data.add(new BasicNameValuePair("OrgIds",
					String.valueOf(model.OrgIds)));

		try {

			String tmp = HttpHelper.invoke("Article", "getItems", true,
					data);

			JSONObject json = new JSONObject(tmp);

			// Totals are written back into the request so the caller sees the record and page
			// counts.
			model.RecordCount = json.getInt("total");
			model.PageCount = json.getInt("pagecount");

			JSONArray array = json.getJSONArray("rows");

			for (int i = 0; i < array.length(); i++) {
				EArticle item = new EArticle(
						array.getJSONObject(i));

				list.add(item);

				// Each row is saved locally as it is parsed, so an error midway keeps the rows
				// already added.
				Insert(item,"ArticleID,Title,Intro,Created,Updated,Tag,PicUrls,Hits,Status,ChannelID,ColumnID,UserID,UserName,Details,Deleted");
			}			

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Stored even when parsing failed, in which case the totals are whatever the request
		// already held; getItems reads this back by table name.
		EDataInfo info = new EDataInfo();
		
		info.RecordCount = model.RecordCount;
		info.PageSize = model.PageSize;
		info.PageCount = model.PageCount;
		info.CurrentPage = model.CurrentPage;
		
		info.TableName = DATABASE_TABLE;
		
		dbHelper.setDataInfo(info);

		return list;
	}
		
	public List<EArticle> getItems(ERequest request) {
		List<EArticle> result = new ArrayList<EArticle>();

		synchronized (dbHelper) {

		try {
			OpenDB();
			
			// TableName overrides the default table, and quoteIdentifier wraps it so it is read as
			// one identifier.
			String Sql = "SELECT * FROM " + quoteIdentifier(TextUtils.isEmpty(request.TableName)?DATABASE_TABLE:request.TableName);
			
			List<String> args = new ArrayList<String>();
			
			String Condition = "";
			if (request.UserID > 0)
			{
				Condition = DBHelper.JoinSqlCondition(Condition, " [UserID]="+request.UserID);
			}
			
			if(!TextUtils.isEmpty(request.OrgIds))
			{
				String _cond ="";
				StringBuilder marks = new StringBuilder();
				// Each comma-separated id becomes one ? placeholder with the trimmed id as its
				// argument; for example, "3, 8" gives UserID IN (?,?) with args 3 and 8.
				for (String id : request.OrgIds.split(",")) {
					if (marks.length() > 0)
						marks.append(',');
					marks.append('?');
					args.add(id.trim());
				}
				_cond = DBHelper.JoinSqlCondition(_cond, String.format("UserID IN (%1$s)", marks.toString()));
				
				// True when bit 2 is set. IntKeyword4 6 gives 2|6=6 and picks ChannelID=3, while 5
				// gives 7 and takes the ChannelID=2 branch through the three-argument
				// JoinSqlCondition overload.
				if((2 | request.IntKeyword4) == request.IntKeyword4)
					_cond = DBHelper.JoinSqlCondition(_cond, "ChannelID=3");
				else
					_cond = DBHelper.JoinSqlCondition(_cond, "ChannelID=2",1);
				
				Condition = DBHelper.JoinSqlCondition(Condition, String.format("(%1$s)", _cond));
			}			
			
			if (!TextUtils.isEmpty(Condition))
				Sql += " WHERE " + Condition;

			Sql += " ORDER BY [Updated] desc";

			// Pages count from 1: CurrentPage 3 with PageSize 20 gives Limit 20 Offset 40, and
			// CurrentPage 0 or less returns every matching row.
			if (request.CurrentPage > 0)
				Sql += " Limit " + String.valueOf(request.PageSize)
						+ " Offset "
						+ String.valueOf(request.PageSize
								* (request.CurrentPage - 1));

			Helper.Debug(TAG,Sql);
			
			Cursor c = db.rawQuery(Sql, args.toArray(new String[args.size()]));

			while(c.moveToNext()){
				EArticle model = new EArticle(c);
				
				result.add(model);
				
			}
			
			c.close();
			
			CloseDB();
			
			// The counts come from the info saved by getRemoteItems, not from this query.
			EDataInfo info = dbHelper.getDataInfo(DATABASE_TABLE);

			if (info != null) {
				request.RecordCount = info.RecordCount;
				request.PageCount = info.PageCount;
			}

		} catch (Exception e) {
			// Any exception is printed, and the rows read so far are returned.
			e.printStackTrace();
		}
		}

		return result;
	}

	/**
	 * Wraps the name in double quotes and doubles any quote inside it, so ab"c becomes "ab""c".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
}
