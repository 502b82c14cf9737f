/*
 * Caches user rank records in the UserRank table of UserInfo.db and refreshes them from the
 * server's account service. Every database method locks on the UserRank class, so a method that
 * calls another while holding the lock, as Insert does with Exists, re-enters it instead of
 * blocking. getRemoteData fetches the ranks for a user role, upserts each one by id and returns
 * the parsed list.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EUserRank;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class UserRank {

	public static final String DATABASE_NAME="UserInfo.db";
	public static final int DATABASE_VERSION=12;
	

	/**
	 * volatile lets the double-checked getInstance publish a fully built instance to other
	 * threads.
	 */
	private static volatile UserRank m_Instance =null;
	
	private Context context;
	private DBHelper dbHelper;
	private final String DATABASE_TABLE="UserRank";
	private int TABLE_VERSION=4;
	private SQLiteDatabase db;
	
	public UserRank(Context context){
		this.context=context;
		this.dbHelper=new DBHelper(this.context,DATABASE_NAME,null,DATABASE_VERSION);
		CreateTable();
	}	
	/**
	 * The class lock is taken only while no instance exists, and the null test is repeated inside
	 * it so two threads cannot both construct one.
	 */
	public static UserRank getInstance(Context context)
	{
		if(m_Instance==null)
		{
			synchronized (UserRank.class) {
				if(m_Instance==null)
					m_Instance = new UserRank(context);
			}
		}
		return m_Instance;
	}	
	
	/**
	 * Recreates the table when its stored version differs from TABLE_VERSION and records the
	 * version only on success; errors are printed.
	 */
	public void CreateTable(){
		synchronized (UserRank.class) {
			try{
				if(dbHelper.GetVersion(DATABASE_TABLE)!=TABLE_VERSION){
					if(dbHelper.CreateTable(EUserRank.class)){
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns an empty string when no rank has this id.
	 */
	public String getTitle(Integer id){
		EUserRank model =getItem(id);
		if(model==null)
			return "";
		return model.title;
	}
	
	/**
	 * Reads only the first matching row; returns null when there is none.
	 */
	public  EUserRank getItem(Integer id){
		synchronized (UserRank.class) {
			OpenDB();
			EUserRank model =null;
			String Sql ="SELECT * FROM "+DATABASE_TABLE+" WHERE [id]=?";
			Cursor c=db.rawQuery(Sql, new String[]{String.valueOf(id)});
			if(c.moveToNext()){
				model=new EUserRank(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

	public void OpenDB(){
		if(db==null || !db.isOpen()){
			db=dbHelper.get();
		}
	}
	
	public void CloseDB(){
		if(db!=null && db.isOpen()){
			db.close();
		}
	}
	
	public boolean Exists(String id){
		synchronized (UserRank.class) {
			Boolean result=false;
			OpenDB();
			String sql = "SELECT * FROM "+DATABASE_TABLE +" WHERE [id]=?";
			Cursor c=db.rawQuery(sql, new String[]{id});
			if(c.getCount()>0){
				result=true;
			}
			c.close();
			CloseDB();
			return result;
		}
	}
	public boolean Exists(int id){
		synchronized (UserRank.class) {
			Boolean result=false;
			OpenDB();
			String sql = "SELECT * FROM "+DATABASE_TABLE +" WHERE [id]=?";
			Cursor c=db.rawQuery(sql, new String[]{String.valueOf(id)});
			if(c.getCount()>0){
				result=true;
			}
			c.close();
			CloseDB();
			return result;
		}
	}
	
	public void Add(EUserRank model){
		synchronized (UserRank.class) {
			dbHelper.CreateItem(model);
		}
	}
	
	public void Update(EUserRank model,String Condition, String Fields, String Reject){
		synchronized (UserRank.class) {
			dbHelper.UpdateItem(model,Condition, Fields, Reject);
		}
	}
	
	/**
	 * Upserts by id. A null id throws inside the try and is printed, so that rank is skipped.
	 */
	public void Insert(EUserRank model){
		try{
			if(Exists(model.id.intValue())){
				Update(model,"","","");
			}else{
				Add(model);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Starts getRemoteData on a new thread and discards its list; the catch only covers starting
	 * the thread.
	 */
	public void getRemoteDataThread(final int UserRole){
		try {
			new Thread() {
				public void run(){
					getRemoteData(UserRole);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the class lock for the whole network call and the inserts, so other UserRank database
	 * methods wait until it finishes. The list holds every parsed rank; after a JSON error it
	 * holds only those parsed before the failure.
	 */
	public List<EUserRank> getRemoteData(int UserRole){
		synchronized (UserRank.class) {
			List<EUserRank> result=new ArrayList<EUserRank>();
			List<NameValuePair> data = new ArrayList<NameValuePair>();
	        data.add(new BasicNameValuePair("userrole", String.valueOf(UserRole)));
	        try {
				// The response must be a JSON array of rank objects, each passed to the EUserRank
				// constructor.
				JSONArray array=new JSONArray(HttpHelper.invoke("account", "getuserranks", true, data));
				if(array!=null){
					for (int i = 0; i < array.length(); i++) {
						EUserRank model=new EUserRank(array.getJSONObject(i));
						result.add(model);
						Insert(model);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        return result;
		}
	}
}
