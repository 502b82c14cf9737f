/*
 * Keeps a local copy of law firm records in the Lawfirm table of Lawfirm.db, keyed by UserID, with
 * ParentID linking each firm to the record above it. Insert stamps LastUpdated and then upserts:
 * it calls Exists and then Update or Add while holding the dbHelper lock. getRemoteItems runs a
 * paged search on the server and returns the parsed rows without storing them. The local reads and
 * writes share one db handle, which each method opens and closes while it holds the dbHelper lock.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.ELawfirm;
import com.mellatra.model.ERequest;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lawfirm {
	
	private Context mContext;
	private DBHelper dbHelper;
	private SQLiteDatabase db;
	private static Lawfirm m_Instance;
	private final String DATABASE_TABLE = "Lawfirm";
	private final String DATABASE_NAME = "Lawfirm.db";
	private final int DATABASE_VERSION = 12;
	private final int TABLE_VERSION = 6;
	public Lawfirm(Context context){
		mContext = context;
		dbHelper =  new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();
	}
	public static Lawfirm getInstance(Context context){
		if(m_Instance == null){
			m_Instance = new Lawfirm(context);
		}
		return m_Instance;
	}
	public void OpenDB(){
		if(db==null || !db.isOpen()){
			db = dbHelper.get();
		}
	}
	public void CloseDB(){
		if(db!=null && db.isOpen()){
			db.close();
		}
	}
	public void CreateTable(){
		synchronized (dbHelper) {
			try {
				if(dbHelper.GetVersion(DATABASE_TABLE)!= TABLE_VERSION){
					if(dbHelper.CreateTable(ELawfirm.class)){
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}				
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}		
	}
	public boolean Exists(int UserID){
		boolean flag = false;
		synchronized (dbHelper) {
			OpenDB();
	    	String sql = "SELECT [UserID] FROM "+ DATABASE_TABLE + " WHERE [UserID]=?";
	    	Cursor c = db.rawQuery(sql, new String[]{String.valueOf(UserID)});
			if(c.getCount()>0){
				flag = true;
			}
			c.close();
	    	CloseDB();
		}
		return flag;
	}
	public void Add(ELawfirm model){
		synchronized (dbHelper) {
			dbHelper.CreateItem(model);
		}
	}
	public void Update(ELawfirm model, String Condition, String Fields,
			String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}
	public void Insert(ELawfirm model){
		// Null records and records without a positive UserID are dropped silently, so they never
		// reach the table.
		if(model != null && model.UserID >= 1){
			model.LastUpdated = TimeHelper.getDate();
			// Holding the lock across the Exists check and the write stops another thread from
			// adding the same UserID in between; the nested calls take the same reentrant monitor.
			synchronized (dbHelper) {
			if(Exists(model.UserID)){
				this.Update(model,"","","");   
		    } 
		    else{
		    	this.Add(model);	             
		    } 
			}
		}
	}
	public ELawfirm getItem(int UserID){
		synchronized (dbHelper) {
			ELawfirm model = null;
			OpenDB();
	    	String Sql = "SELECT * FROM "+ DATABASE_TABLE +" WHERE UserID=?";
			Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(UserID)});
			// If several rows share the UserID, the last one returned is kept; no match returns
			// null.
			while(c.moveToNext()){
				model =  new ELawfirm(c);
			}
			c.close();
	    	CloseDB();
	    	return model;
		}
	}
	/**
	 * Writes the server's total and page count back into the request so the caller can page
	 * through the results.
	 */
	public List<ELawfirm> getRemoteItems(ERequest model){
		List<ELawfirm> result = new ArrayList<ELawfirm>();
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
		data.add(new BasicNameValuePair("Page", String.valueOf(model.CurrentPage)));
		data.add(new BasicNameValuePair("IntKeyword1", String.valueOf(model.IntKeyword1)));
		data.add(new BasicNameValuePair("IntKeyword2", String.valueOf(model.IntKeyword2)));
		data.add(new BasicNameValuePair("ColumnIds", model.ColumnIds));
		data.add(new BasicNameValuePair("RegionID", String.valueOf(model.RegionID)));
		try {
			String ret = HttpHelper.invoke("Lawfirm", "doSearch", true, data);
			JSONObject json = new JSONObject(ret);
			model.RecordCount = json.getInt("total");
			model.PageCount = json.getInt("pagecount");
			// A JSONException stops parsing, so the caller gets the rows read so far and possibly
			// counts that were not updated.
			JSONArray arr = json.getJSONArray("rows");
			for(int i=0;i<arr.length();i++){
				result.add(new ELawfirm(arr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	/*
	 * 取得所有下级ID集合
	 */
	public String getChildrenIds(final int UserID){
		// Only direct children are returned, not deeper levels; e.g. two rows with ParentID 4 and
		// UserIDs 10 and 12 give "10,12".
		synchronized (dbHelper) {
			OpenDB();
			List<String> list = new ArrayList<String>(); 
	    	String sql = "SELECT [UserID] FROM "+ DATABASE_TABLE + " WHERE [ParentID]=?";
	    	Cursor c = db.rawQuery(sql, new String[]{String.valueOf(UserID)});
			while(c.moveToNext()){
				list.add(String.valueOf(c.getInt(0)));
			}
			c.close();
	    	CloseDB();
	    	return TextUtils.join(",", list.toArray());
		}
	}
}
