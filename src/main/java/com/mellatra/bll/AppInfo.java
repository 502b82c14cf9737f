/*
 * Keeps one stored app-settings record in a local SQLite table and refreshes it from a remote JSON
 * endpoint. A lazily created single instance builds the table on construction. Each query method
 * opens the database, does its work and closes it again, all under the AppInfo class lock, which
 * also guards the shared db field.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EAppInfo;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
	
	private static volatile AppInfo m_Instance;
	
	/**
	 * Double-checked creation; the volatile field lets readers see a fully built instance without
	 * taking the lock.
	 */
	public static AppInfo getInstance(Context context) {		
        if (m_Instance == null) {
        	synchronized(AppInfo.class){
        		if (m_Instance == null)
        			m_Instance = new AppInfo(context);
        	}
        }
        return m_Instance;
    }	
	
	private Context mContext;
	
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	private  final String DATABASE_TABLE = "AppInfo";	
	public static final String DATABASE_NAME = "AppInfo.db";	
	public static final int DATABASE_VERSION = 2;	
	private final int TABLE_VERSION = 7;

	public AppInfo(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null,
				DATABASE_VERSION);
		
		CreateTable();
	}

	public void CreateTable(){
		synchronized (AppInfo.class) {
			try {
				// The table is recreated only when its stored version differs from TABLE_VERSION.
				// The version is recorded only after creation succeeds, so a failed attempt is
				// retried on the next construction.
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if(dbHelper.CreateTable(EAppInfo.class))
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}			
	}
	
	public EAppInfo getItem(){
		synchronized (AppInfo.class) {
			EAppInfo model = null;
			boolean readOk = false;
			try{
				OpenDB();
				String Sql = "SELECT * FROM " + DATABASE_TABLE;
				
				Cursor c = db.rawQuery(Sql,null);
				
				// Only the first row is read.
				if(c.moveToNext()){
					model = new EAppInfo(c);
				}
				
				c.close();	
				
				CloseDB();
				readOk = true;
				
			}catch(Exception e){
				e.printStackTrace();
				CloseDB();
			}
			// no stored row yet: store and return the defaults (a failed read returns them unstored)
			if(model==null){
				model = EAppInfo.getDefault();
				if(readOk)
					Add(model);
			}				
			
			return model;
		}
		
	}
	
	public void OpenDB(){
		if (db == null || !db.isOpen()) {
			synchronized (AppInfo.class) {
				db = dbHelper.get();
			}
		}
	}
	
	public void CloseDB(){
		if (db != null && db.isOpen()) {
			synchronized (AppInfo.class) {
				db.close();
			}
		}
	}
	
	public boolean Exists(){
		synchronized (AppInfo.class) {
			OpenDB();
			
			String sql = "SELECT * FROM " +DATABASE_TABLE;
			
			Cursor c = db.rawQuery(sql, null);
			
			boolean result = c.getCount()>0;
	
			c.close();
			
			CloseDB();
			
			return result;
		}		
	}
	
	public void Add(EAppInfo model){
		synchronized (AppInfo.class) {
			dbHelper.CreateItem(model);
		}			
	}
	
	public void Update(EAppInfo model,String Condition,String Fields,String Reject)
	{	
		synchronized (AppInfo.class) {
			dbHelper.UpdateItem(model, Condition,Fields,Reject);
		}
	}
	
	public void UpdateItem(EAppInfo model){
		// With no row it inserts; otherwise it updates under the condition 1=1, which matches
		// every row.
		if(!Exists())
			Add(model);
		else
			Update(model,"1=1","","");
	}
	
	/**
	 * Parses the response and updates only the listed fields. A JSON error leaves the stored
	 * record as it was and returns null; other exceptions are not caught here.
	 */
	public EAppInfo getRemoteData(String url)
	{
		EAppInfo model = null;
		try {
			model = new EAppInfo(new JSONObject(HttpHelper.GetString(url)));	
			
			Update(model,"","AcceptTimeout,ProcessTimeout,RepushTimeout,ServiceTimeout,AppDescription,DeprecatedVer,Version,Ver","");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return model;
	}
	
}
