/*
 * Stores user-to-organization memberships in the UserOrgUsers table of UserInfo.db, one row per
 * userid and orgid pair, each with a status bit field. Insert is the write entry point: it
 * deletes, updates or adds the pair's row, depending on the status bits and on whether the row
 * already exists. Queries filter on those bits with the SQL test (status|mask)=status, which holds
 * only when every bit of mask is set in status. Each query opens the shared db handle, runs, and
 * closes it under the lock on this instance's dbHelper.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EUserOrgUser;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserOrgUser {
	private static final String TAG = UserOrgUser.class.getSimpleName();
	public DBHelper dbHelper=null;
	
	private static UserOrgUser m_Instance = null;

	private Context context;
	private final String DATABASE_TABLE="UserOrgUsers";
	public static final String DATABASE_NAME="UserInfo.db";
	public static final int DATABASE_VERSION=12;
	private final int TABLE_VERSION=4;
	private SQLiteDatabase db;

	public UserOrgUser(Context context){
		this.context = context;
		this.dbHelper=new DBHelper(this.context,DATABASE_NAME,null,DATABASE_VERSION);		
		CreateTable();		
	}
	/**
	 * Returns one shared instance; the Context from the first call is the one kept.
	 */
	public static UserOrgUser getInstance(Context context)
	{
		if(m_Instance==null)
		{
			m_Instance = new UserOrgUser(context);
		}
		return m_Instance;
	}		
	/**
	 * Rebuilds the table when its stored version differs from TABLE_VERSION; the new version is
	 * saved only after a successful create, and exceptions are printed and swallowed.
	 */
	public void CreateTable(){		
		synchronized (dbHelper) {
			try{				
				if(dbHelper.GetVersion(DATABASE_TABLE)!=TABLE_VERSION){
					if(dbHelper.CreateTable(EUserOrgUser.class)){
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
	
	public void Add(EUserOrgUser model){
		synchronized (dbHelper) {
			Helper.Debug(TAG, "添加数据"+model.userid);
			dbHelper.CreateItem(model);
			Helper.Debug(TAG, "添加成功");
		}
	}
	public void Update(EUserOrgUser model,String Condition, String Fields, String Reject){
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model,Condition, Fields, Reject);
		}
	}
	/**
	 * Removes all memberships of one user; UserOrg.getRemoteItem calls this before rebuilding them
	 * from the server.
	 */
	public void clear(Long userid){
		synchronized (dbHelper) {
			OpenDB();
			String sql = "DELETE FROM "+DATABASE_TABLE+" WHERE [userid]=? ";
			db.execSQL(sql, new String[]{String.valueOf(userid)});
			CloseDB();
		}
	}
	
	public void DeleteItem(Long userid,Long orgid){
		synchronized (dbHelper) {
			OpenDB();
			String sql = "DELETE FROM "+DATABASE_TABLE+" WHERE [userid]=? and [orgid]=?";
			db.execSQL(sql, new String[]{String.valueOf(userid),String.valueOf(orgid)});
			CloseDB();
		}
	}	
	public boolean Exists(Long userid,Long orgid){
		synchronized (dbHelper) {
			boolean result=false;
			OpenDB();
			String sql ="SELECT [userid] FROM "+DATABASE_TABLE+" WHERE[userid]=? and [orgid]=?";
			Cursor c =db.rawQuery(sql, new String[]{String.valueOf(userid),String.valueOf(orgid)});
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
	
	public void Insert(EUserOrgUser model){
		Insert(model,"");
	}
	
	/**
	 * Locks on the class rather than on dbHelper, so the existence check and the write that
	 * follows run as one step among concurrent Insert calls. Pairs with a userid or orgid below 1
	 * are ignored, and any exception is printed and swallowed.
	 */
	public void Insert(EUserOrgUser model,String fields){
		synchronized (UserOrgUser.class) {
			try{
				if(model.userid>=1 && model.orgid>=1){
					// a set 0x10 status bit removes the membership row
					if((model.status | 0x10) == model.status)
						DeleteItem(model.userid,model.orgid);
					else{
						if(Exists(model.userid,model.orgid)){
							// The condition names the exact pair, so only that membership row is
							// rewritten.
							Update(model,"userid="+model.userid+" and orgid="+model.orgid,fields,"");
						}else{
							Add(model);
						}
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	public void Insert(JSONObject json){
		if(json!=null){
			EUserOrgUser model=new EUserOrgUser(json);
			Insert(model);
		}
	}
	
	public List<Long> getMyOrgIds(long userid,int status){
		synchronized (dbHelper) {
			List<Long> result=new ArrayList<Long>();
			OpenDB();
			String Sql = "SELECT * FROM "+DATABASE_TABLE+" WHERE [userid]=?";
			// A status of 0 or less returns every org of the user. Otherwise a row matches only
			// when all bits of status are set in it: status 5 matches a stored 7 (7|5=7) but not a
			// stored 4 (4|5=5).
			if(status>0)
				Sql+=" and (status|"+status+")=status";
			Cursor c=db.rawQuery(Sql, new String[]{String.valueOf(userid)});
			while (c.moveToNext()) {
				EUserOrgUser model=new EUserOrgUser(c);
				result.add(model.orgid);
			}
			c.close();
			CloseDB();
			return result;
		}
	}
	
	/**
	 * Keeps the last matching row, or returns null when the pair has no row.
	 */
	public EUserOrgUser getItem(long userid,long orgid){
		synchronized (dbHelper) {
			EUserOrgUser model = null;
			OpenDB();
			String Sql = "SELECT * FROM "+DATABASE_TABLE+" WHERE [userid]=? and [orgid]=?";
			Cursor c=db.rawQuery(Sql, new String[]{String.valueOf(userid),String.valueOf(orgid)});
			while (c.moveToNext()) {
				model =new EUserOrgUser(c);				
			}
			c.close();
			CloseDB();
			return model;
		}
	}
	
	/**
	 * Returns the members of an org whose status has the 4 bit set, narrowed to one userRole when
	 * that role is positive, sorted by alif in ascending order.
	 */
	public List<EUserOrgUser> getMyUsers(long orgid,int userRole){
		synchronized (dbHelper) {
			List<EUserOrgUser> result=new ArrayList<EUserOrgUser>();
			OpenDB();
			String Sql = "SELECT * FROM "+DATABASE_TABLE+" WHERE [orgid]=? and (status|4)=status";
			if(userRole>0)
				Sql+=" AND userRole="+userRole;
			Sql+=" order by alif asc";
			Cursor c=db.rawQuery(Sql, new String[]{String.valueOf(orgid)});
			while (c.moveToNext()) {
				EUserOrgUser model=new EUserOrgUser(c);				
				result.add(model);
			}
			c.close();
			CloseDB();
			return result;
		}
	}
	
	/**
	 * Returns the memberships of a user whose status has the 4 bit set.
	 */
	public List<EUserOrgUser> getItems(long userid){
		synchronized (dbHelper) {
			List<EUserOrgUser> result=new ArrayList<EUserOrgUser>();
			OpenDB();
			String Sql = "SELECT * FROM "+DATABASE_TABLE+" WHERE [userid]=? and (status|4)=status";
			Cursor c=db.rawQuery(Sql, new String[]{String.valueOf(userid)});
			while (c.moveToNext()) {
				EUserOrgUser model=new EUserOrgUser(c);				
				result.add(model);
			}
			c.close();
			CloseDB();
			return result;
		}
	}
	
	/**
	 * Returns the org ids where both users hold a membership with the 4 bit set, in the order of
	 * userid's list. For example, orgs [2, 5, 9] and [5, 9, 11] give [5, 9].
	 */
	public List<Long> getMatch(long userid,long lawyerId){
		List<EUserOrgUser>l1=getItems(userid);
		List<Long> ids=new ArrayList<Long>();
		for (EUserOrgUser item : getItems(lawyerId))
		    ids.add(item.orgid);
		
		List<Long> result=new ArrayList<Long>();
		for (int i = 0; i < l1.size(); i++) {
			   if(ids.contains(l1.get(i).orgid)){
				   result.add(l1.get(i).orgid);
			   }
		}
		return result;
	}
}
