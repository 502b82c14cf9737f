/*
 * Caches configuration entries fetched from the server in the Configs table of Configs.db and
 * returns stored ConfData as JSON on request. getRemoteData posts the requested keys together with
 * the app's package name and version code, parses the JSON array that comes back, and upserts each
 * entry through Insert, which checks Exists by ConfID and then calls Update or Add.
 * getRemoteDataThread runs the same fetch on a new thread. Every database access locks on
 * Config.class, opens the shared db field and closes it again before returning.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EConfig;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
	private Context context;
	private SQLiteDatabase db;
	private static volatile Config m_Instance;
	private DBHelper dbHelper;
	private final String DATABASE_TABLE = "Configs";
	public static final String DATABASE_NAME = "Configs.db";
	public static final int DATABASE_VERSION = 1;
	private int TABLE_VERSION = 1;
	
	public Config(Context ctx) {
		this.context = ctx;
		dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();
	}
	/**
	 * Double-checked creation: the volatile field plus the class lock make sure only one instance
	 * is built, even when several threads call this at once.
	 */
	public static Config getInstance(Context context){
		if(m_Instance == null){
			synchronized (Config.class) {
				if(m_Instance == null){
					m_Instance = new Config(context);
				}
			}
		}		
		return m_Instance;
	}
	public void CreateTable(){
		// Locks on the class rather than on dbHelper, so this monitor also serializes
		// getRemoteData, including its network call.
		synchronized (Config.class) {
			try {
				if(dbHelper.GetVersion(DATABASE_TABLE)!= TABLE_VERSION){
					if(dbHelper.CreateTable(EConfig.class)){
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}				
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}		
	}
	/*
	 * 根据代码获取模型
	 */
	public EConfig getItem(String ConfKey){
		synchronized (Config.class) {
			OpenDB();
			EConfig model = null;
			String Sql = "SELECT * FROM "+DATABASE_TABLE+ " WHERE [ConfKey]=?";
			Cursor c = db.rawQuery(Sql, new String[]{ConfKey});
			// Only the first row with this key is read.
			if (c.moveToNext()) {
				model =  new EConfig(c);
			}
			c.close();
			CloseDB();
			return model;
		}
		
	}
	/*
	 * 用键获取JsonObject
	 */
	public JSONObject getJSONObject(String ConfKey){
		// Returns null when the key is missing, when ConfData is null, or when the stored text
		// does not parse as a JSON object.
		JSONObject model = null;
		EConfig item = getItem(ConfKey);
		if(item!=null && item.ConfData!=null){
			try {
				model = new JSONObject(item.ConfData);
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		return model;
	}
	/*
	 * 用键获取JsonArray
	 */
	public JSONArray getJSONArray(String ConfKey){
		// Same null cases as getJSONObject, but the text must parse as a JSON array.
		JSONArray model = null;
		EConfig item = getItem(ConfKey);
		if(item!=null && item.ConfData!=null){
			try {
				model = new JSONArray(item.ConfData);
			} catch (JSONException e) {
				e.printStackTrace();
			}						
		}
		return model;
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
	public boolean Exists(String ConfKey){
		boolean flag = false;
		synchronized (Config.class) {
			OpenDB();
			String sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [ConfKey]=?";
			Cursor c = db.rawQuery(sql, new String[]{ConfKey});
			if (c.getCount() > 0) {  
	        	flag = true;
	        }
	        c.close();
	        CloseDB();
		}
		return flag;
	}
	public boolean Exists(int ConfID){
		boolean flag = false;
		synchronized (Config.class) {
			OpenDB();
			String sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [ConfID]=?";
			Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ConfID)});
			if (c.getCount() > 0) {  
	        	flag = true;
	        }
	        c.close();
	        CloseDB();
		}
		return flag;
	}
	public void Add(EConfig model) {
		synchronized (Config.class) {
			 dbHelper.CreateItem(model);
		}
	}
	public void Update(EConfig model, String Condition, String Fields,
			String Reject) {
		synchronized (Config.class) {
			 dbHelper.UpdateItem(model,Condition,Fields,Reject); 
		}
	}
	public void Insert(EConfig model) {
		synchronized (Config.class) {
			// Existence is checked by ConfID rather than by ConfKey, so an entry with a new id but
			// a known key is added as a new row.
			if(Exists(model.ConfID)){
				Update(model,"","","");   
		    } 
		    else{
		    	Add(model);
		    } 	
		}
	   
	}
	public void getRemoteDataThread(final String ConfKeys) {
        try {  
        	// The try only covers creating and starting the thread; anything thrown inside run
        	// ends that thread without reaching this catch.
        	new Thread(){
        		@Override
				public void run() {
        			getRemoteData(ConfKeys);
				}            	
            }.start(); 
        }  
        catch(Exception e) {   
            e.printStackTrace();
        }  
	}	
	public List<EConfig> getRemoteData(String ConfKeys) {
		synchronized (Config.class) {
			List<EConfig> hData = new ArrayList<EConfig>();
			List<NameValuePair> mData = new ArrayList<NameValuePair>();
			mData.add(new BasicNameValuePair("keys", ConfKeys));
			mData.add(new BasicNameValuePair("appname", context.getPackageName()));
			// Sends the package name and version code so the server can choose the configuration
			// for this build.
			mData.add(new BasicNameValuePair("appver", String.valueOf(Helper.getPackageInfo(context).versionCode)));
			try {
				JSONArray ja = new JSONArray(HttpHelper.invoke("Client", "getConfigs", true, mData));
				if (ja != null) {
					// A JSONException stops the loop, but the entries already stored stay in the
					// table and in the returned list; other exceptions are not caught here.
					for (int i = 0; i < ja.length(); i++) {
						EConfig dItem = new EConfig(ja.getJSONObject(i));
						hData.add(dItem);
						this.Insert(dItem);										
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return hData;
		}
	}
}
