/*
 * Caches organization records in the UserOrg table of the local UserInfo.db database and refreshes
 * them from the server. Each record is keyed by the organization's id, which is held in its userid
 * column, so getDiscount looks records up by org id. Every local query opens the shared db handle,
 * runs, and closes it while holding the lock on this instance's dbHelper. getRemoteItem pulls a
 * user's organizations, stores each one through Insert, and rebuilds that user's membership rows
 * in UserOrgUser.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EUserOrg;
import com.mellatra.model.EUserOrgUser;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOrg {
	private static final String TAG = UserOrg.class.getSimpleName();
    
	public DBHelper dbHelper=null;
	
	private static UserOrg m_Instance = null;

	private Context context;
	private final String DATABASE_TABLE="UserOrg";
	public static final String DATABASE_NAME="UserInfo.db";
	public static final int DATABASE_VERSION=12;
	private final int TABLE_VERSION=9;
	private SQLiteDatabase db;

	public UserOrg(Context context){
		this.context = context;
		this.dbHelper=new DBHelper(context,DATABASE_NAME,null,DATABASE_VERSION);		
		CreateTable();		
	}
	/**
	 * Returns one shared instance; the Context given on the first call is the one kept for all
	 * later use.
	 */
	public static UserOrg getInstance(Context context)
	{
		if(m_Instance==null)
		{
			m_Instance = new UserOrg(context);
		}
		return m_Instance;
	}		
	/**
	 * Recreates the table when the version stored for it by dbHelper differs from TABLE_VERSION.
	 * The new version is recorded only when creation reports success, so a failed create is tried
	 * again on the next construction; exceptions are printed and swallowed.
	 */
	public void CreateTable(){		
		synchronized (dbHelper) {
			try{				
				if(dbHelper.GetVersion(DATABASE_TABLE)!=TABLE_VERSION){
					if(dbHelper.CreateTable(EUserOrg.class)){
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}		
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
	
	public void Add(EUserOrg model){
		synchronized (dbHelper) {
			Helper.Debug(TAG, "添加数据"+model.userid);
			dbHelper.CreateItem(model);
			Helper.Debug(TAG, "添加成功");
		}
	}
	public void Update(EUserOrg model,String Condition, String Fields, String Reject){
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model,Condition, Fields, Reject);
		}
	}
	
	
	public void DeleteItem(Long userid){
		synchronized (dbHelper) {
			OpenDB();
			String sql = "DELETE FROM "+DATABASE_TABLE+" WHERE  [userid]=?";
			db.execSQL(sql, new String[]{String.valueOf(userid)});
			CloseDB();
		}
	}	
	public boolean Exists(Long userid){
		synchronized (dbHelper) {
			boolean result=false;
			OpenDB();
			String sql ="SELECT [userid] FROM "+DATABASE_TABLE+" WHERE[userid]=?";
			Cursor c =db.rawQuery(sql, new String[]{String.valueOf(userid)});
			if(c.getCount()>0){
				result=true;
			}else{
				result=false;
			}
			c.close();
			CloseDB();
			return result;
		}
	}
	
	/**
	 * Upserts by userid. Ids below 1 are ignored, lastUpdated is stamped with the current date,
	 * and Exists then decides between Update and Add. The existence check and the write each take
	 * the dbHelper lock separately.
	 */
	public void Insert(EUserOrg model){
		if(model.userid>=1){
			model.lastUpdated = TimeHelper.getDate();
			if(Exists(model.userid)){
				Update(model,"","","");
			}else{
				Add(model);
			}
		}
	}
	
	/**
	 * Runs the same upsert as Insert(EUserOrg) on a record built from the JSON; a null object is
	 * ignored.
	 */
	public void Insert(JSONObject json){
		if(json!=null){
			EUserOrg model=new EUserOrg(json);
			
			if(model.userid>=1){
				model.lastUpdated = TimeHelper.getDate();
				if(Exists(model.userid)){
					Update(model,"","","");
				}else{
					Add(model);
				}
			}
		}
	}
	
	
	/**
	 * Reads every matching row and keeps the last one, or returns null when no row matches.
	 */
	public EUserOrg getItem(long userid){
		synchronized (dbHelper) {
			EUserOrg model = null;
			OpenDB();
			String Sql = "SELECT * FROM "+DATABASE_TABLE+" WHERE [userid]=?";
			Cursor c=db.rawQuery(Sql, new String[]{String.valueOf(userid)});
			while (c.moveToNext()) {
				model =new EUserOrg(c);				
			}
			c.close();
			CloseDB();
			return model;
		}
	}
	
	/**
	 * Falls back to 1 when no record exists or the stored discount is not positive: a stored 0.8
	 * returns 0.8, while a stored 0 returns 1.
	 */
	public float getDiscount(long orgId){
		EUserOrg model=getItem(orgId);
		if(model!=null && model.discount>0){
			return model.discount;
		}
		return 1;
	}
	
	public List<EUserOrg> getItems(List<Long> ids){
		synchronized (dbHelper) {
			List<EUserOrg> result=new ArrayList<EUserOrg>();
			OpenDB();
			// The ids are joined into the SQL text rather than bound as arguments, so the list [3,
			// 7] becomes IN (3,7).
			String Sql = "SELECT * FROM ["+DATABASE_TABLE+"] WHERE [userid] IN ("+TextUtils.join(",", ids)+")";
			Helper.Debug(TAG, Sql);
			Cursor c=db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				EUserOrg org=new EUserOrg(c);
				result.add(org);
			}
			c.close();
			CloseDB();
			
			Helper.Debug(TAG, "找到 "+result.size());
			return result;
		}
	}
	
	/**
	 * Runs getRemoteItem on a new thread and returns at once; the caller gets no result or
	 * completion signal.
	 */
	public void getRemoteItemThread(final long userid){
		new Thread(){
			public void run() {
				getRemoteItem(userid);
			}
		}.start();
	}
	
	public void getRemoteItem(long userid){
		List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("userid", String.valueOf(userid)));
		try {
			JSONObject json=new JSONObject(HttpHelper.invoke("UserOrg","getitems",true,data));
			// When rows is absent or null, nothing is changed. Otherwise every membership row of
			// this user is deleted first and then rebuilt from the response.
			if(!json.isNull("rows")){
				JSONArray arr=json.getJSONArray("rows");
				UserOrgUser user=UserOrgUser.getInstance(context);
				user.clear(userid);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject j=arr.getJSONObject(i);
					EUserOrg model =new EUserOrg(j);
					// Each row is stored as an organization record and is also mirrored as a
					// membership that links this user to that org, carrying the org's joinTime and
					// status. A status with the 0x10 bit set makes UserOrgUser.Insert delete that
					// membership instead.
					Insert(model);
					
					EUserOrgUser u=new EUserOrgUser();
					u.id=System.currentTimeMillis();
					u.userid=userid;
					u.orgid=model.userid;
					u.joinTime=model.joinTime;
					u.status=model.status;
					user.Insert(u);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
