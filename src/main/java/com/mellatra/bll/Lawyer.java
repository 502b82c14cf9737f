/*
 * Caches lawyer profiles in a local SQLite table and wraps the lawyer-related server calls. Every
 * local read and write synchronizes on the shared dbHelper, and each query opens the database and
 * closes it in finally. Remote fetches write results through Insert, which inserts or updates by
 * UserID. The remaining helpers map status, type and work-age codes to resource strings and check
 * whether a lawyer may take orders.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EColumn;
import com.mellatra.model.ELawfirm;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TextHelper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lawyer {
	private SQLiteDatabase db;
	private Context mContext;
	private DBHelper dbHelper;
	private final String DATABASE_TABLE = "Lawyer";
	private final String DATABASE_NAME = "Lawyer.db";
	//数据库版本号
	private final int DATABASE_VERSION = 13;
	//表版本号
	private final int TABLE_VERSION = 16;
	/**
	 * Created on the first getInstance call and kept with that call's context.
	 */
	private static Lawyer m_Instance;
	public Lawyer(Context context){
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();	
	}
	public static Lawyer getInstance(Context context) {
		if (m_Instance == null)
			m_Instance = new Lawyer(context);
		return m_Instance;
	}
	public void OpenDB(){
		// Queries close the database in finally, so each query reopens it here.
		if(db==null || !db.isOpen())
			db=dbHelper.get();
	}
	public void CloseDB(){
		if(db!=null && db.isOpen())
			db.close();
	}
	/**
     * 创建数据表
     */
    public void CreateTable(){
    	// All methods lock this same object; Java monitors are reentrant, so Insert can call
    	// Exists, Update and Add while holding it.
    	synchronized (dbHelper) {
	        try {
	        	if(dbHelper.GetVersion(DATABASE_TABLE)==TABLE_VERSION)
	        		return;
				// The version is recorded only when creation succeeds, so a failed creation is
				// retried on the next construction.
				if(dbHelper.CreateTable(ELawyer.class)){
					dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
    public boolean Exists(int UserID) {
    	synchronized (dbHelper) {
	    	boolean ret = false;      	
	    	OpenDB();
	    	String sql = "SELECT [UserID] FROM " + DATABASE_TABLE + " WHERE [UserID]=?"; 
	    	try{
		    	Cursor c = db.rawQuery(sql, new String[] { String.valueOf(UserID) });
		    	if(c.getCount()>0)
		    		ret = true;
		    	else
		    		ret = false;
		    	c.close();
            } catch (Exception e) {
            	e.printStackTrace();
			}finally{
				CloseDB();	
			}
           return ret;
    	}
    }
    public void Add(ELawyer model){
    	synchronized (dbHelper) {
    		dbHelper.CreateItem(model); 
    	}
    }
    public void Update(ELawyer model,String Condition,String Fields,String Reject){
    	synchronized (dbHelper) {
    		dbHelper.UpdateItem(model,Condition,Fields,Reject);
    	}
    }
    public void Insert(ELawyer model) {
    	// Records without a positive UserID are ignored; LastUpdated is stamped before the insert
    	// or update.
    	if(model == null || model.UserID<1)
    		return;
    	model.LastUpdated = TimeHelper.getDate();
    	synchronized (dbHelper) {
    	if (Exists(model.UserID))
    		Update(model,"","","");
		else
			Add(model);			
    	}
	}
 	public List<ELawyer> getItems(ERequest model) {
	 	synchronized(dbHelper){
	 		List<ELawyer> result = new ArrayList<ELawyer>();
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE ;
			String cond = "";
			// Filters with a value of zero or less are left out; the integers are joined straight
			// into the SQL.
			if(model.IntKeyword1>0) 
	    		cond = DBHelper.JoinSqlCondition(cond,"WorkAge="+model.IntKeyword1);
			if(model.IntKeyword2>0) 
	    		cond = DBHelper.JoinSqlCondition(cond,"LawyerLevel="+model.IntKeyword2);
			if (!TextUtils.isEmpty(cond))
				Sql = Sql + " WHERE " + cond;
			// Example: PageSize 20 and CurrentPage 3 give "Limit 20 Offset 40"; CurrentPage 0
			// returns all rows.
			if (model.CurrentPage > 0)
				Sql += " Limit "+ String.valueOf(model.PageSize) + " Offset "+ String.valueOf((model.CurrentPage-1) * model.PageSize);
			Helper.Debug("Lawyer", Sql);
			try{				
				Cursor c = db.rawQuery(Sql, null);
				while (c.moveToNext()) {	
					result.add(new ELawyer(c));
				}
				c.close();
			} catch (Exception e) {
            	e.printStackTrace();
			}finally{
				CloseDB();	
			}
			return result;
	 	}
	}	
	public ELawyer getItem(int UserID) {
		ELawyer model = null;
		synchronized (dbHelper) {
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE +" WHERE UserID=?";
			try{				
				Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(UserID) });
				// If several rows match, the last one read is returned.
				while(c.moveToNext()){
					model = new ELawyer(c);
				}
				c.close();
			} catch (Exception e) {
            	e.printStackTrace();
			}finally{
				CloseDB();	
			}
		}
		// Task counts come from Task statistics outside the database lock; a failure leaves the
		// counts as read.
		if(model!=null){
			try{				
				ELawyer _item = com.mellatra.bll.Task.getInstance(mContext).getStatistics(UserID);
				model.TaskCount1 = _item.TaskCount1;
				model.TaskCount2 = _item.TaskCount2;
				model.TaskCount3 = _item.TaskCount3;
				model.TaskCount4 = _item.TaskCount4;
				model.TaskCount5 = _item.TaskCount5;
			} catch (Exception e) {
            	e.printStackTrace();
			}
		}
		return model;	
	}
	public ELawyer getRemoteItem(final int UserID){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", String.valueOf(UserID)));	
		params.add(new BasicNameValuePair("method", "getinfo"));
		ELawyer model = null;
		try {
			// A "Lawyer" object is upserted locally and a "UserInfo" object is stored separately;
			// without "Lawyer" the result is null, and JSON errors are printed.
			JSONObject json = HttpHelper.GetJson(com.mellatra.Config.getApi("lawyer"), true, "", params);
			if(!json.isNull("Lawyer")){
				model = new ELawyer(json.getJSONObject("Lawyer"));
				Insert(model);
			}
			if(!json.isNull("UserInfo")){
				EUserInfo user = new EUserInfo(json.getJSONObject("UserInfo"));
				UserInfo.getInstance(mContext).Insert(user);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return model;
	}
	public void getRemoteItemThread(final int UserID){
		try{
		// The result is discarded; the only effect is the local cache update done by
		// getRemoteItem.
		Thread thread = new Thread(){
        public void run() {
        	getRemoteItem(UserID);
        }};
        thread.start();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}	
	public List<ELawyer> getRemoteItems(ERequest model) throws Exception {
		List<ELawyer> list = new ArrayList<ELawyer>();
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));	
		data.add(new BasicNameValuePair("Page", String.valueOf(model.CurrentPage)));
		// The status filter is always sent as -1, and IntKeyword4 is sent under the name
		// ActivityTag.
		data.add(new BasicNameValuePair("Status", "-1"));
		data.add(new BasicNameValuePair("keywords", model.Keyword1));
		data.add(new BasicNameValuePair("IntKeyword1", String.valueOf(model.IntKeyword1)));
		data.add(new BasicNameValuePair("IntKeyword2", String.valueOf(model.IntKeyword2)));
		data.add(new BasicNameValuePair("IntKeyword3", String.valueOf(model.IntKeyword3)));
		data.add(new BasicNameValuePair("ActivityTag", String.valueOf(model.IntKeyword4)));
		data.add(new BasicNameValuePair("ColumnIds", model.ColumnIds));
		data.add(new BasicNameValuePair("RegionID", String.valueOf(model.RegionID)));
		if (!TextUtils.isEmpty(model.Keyword4)) 
			data.add(new BasicNameValuePair("Keyword4", model.Keyword4));	
		String tmp = HttpHelper.invoke("Lawyer", "doSearch", true, data);
		if (!TextUtils.isEmpty(tmp)) {
			try {
				JSONObject json = new JSONObject(tmp);
				// The paging totals are written back into the request model, and each row is
				// upserted into the local table.
				model.RecordCount = json.getInt("total");
				model.PageCount = json.getInt("pagecount");
				JSONArray array = json.getJSONArray("rows");
				for (int i=0 ; i<array.length();i++) {
					ELawyer item = new ELawyer(array.getJSONObject(i));
					list.add(item);
					Insert(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				throw e;
			}
		}else{
			// An empty response throws with the network-failure string, and JSON errors are
			// rethrown after printing.
			throw new Exception(mContext.getString(R.string.network_connection_failure));
		}
		return list;
	}
	public EMessage setColumn(ELawyer model){
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));	
		data.add(new BasicNameValuePair("ColumnIds", model.ColumnIds));
		data.add(new BasicNameValuePair("AuditColumnDate", TimeHelper.toString(model.AuditColumnDate)));
		EMessage msg;
		try {
			msg = new EMessage(new JSONObject(HttpHelper.invoke("Lawyer", "SetColumn", true, data)));
	    	// On code 200 the submitted ColumnIds become AuditColumnIds locally, and only that
	    	// field is updated; a parse error returns code 500 with its message.
	    	if (msg!=null && msg.Code==200) {
	    		model.AuditColumnIds =  model.ColumnIds;
	    		Update(model, "","AuditColumnIds", "");
			}
		} catch (JSONException e) {
			msg = new EMessage();
			msg.Code = 500;
			msg.Message = e.getMessage();
		}
		return msg;
	}
	public EMessage setRemoteItem(ELawyer model,String Fields){
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		try {
			// If building the data fails, the list stays empty but UserID and _Fields are still
			// sent; the local cache is not changed here.
			data = HttpHelper.toPostData(model, Fields);
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
		data.add(new BasicNameValuePair("_Fields", Fields));
		EMessage msg;
		try {
			msg = new EMessage(new JSONObject(HttpHelper.invoke("Lawyer", "SetInfo", true, data)));
		} catch (JSONException e) {
			msg = new EMessage();
			msg.Code = 500;
			msg.Message = e.getMessage();
		}
		return msg;
	}
	public String getLawyerType(int value){
		List<String> _list =TextHelper.getStringList(mContext, R.array.law_user_type_values);
		// Index 0 becomes the "unlimited" label, which shifts the resource entries up by one.
		// Values of 4 or more clamp to 3, and out-of-range values fall back to index 0. Example: 7
		// becomes 3, which returns the third resource entry.
		_list.add(0, mContext.getString(R.string.unlimited));
		if(value>=4)
			value=3;
		if(value>=0 && value<_list.size()){
			return _list.get(value);
		}
		return _list.get(0);
	}
	public String getWorkAge(int value){
		List<String> _list =TextHelper.getStringList(mContext, R.array.law_user_workage_values);
		// The same shift as getLawyerType, but without clamping.
		_list.add(0,mContext.getString(R.string.unlimited));
		if(value>=0 && value<_list.size()){
			return _list.get(value);
		}
		return _list.get(0);
	}
	public String getStatus(int value) {
		String result;
		String _array[] = mContext.getResources().getStringArray(R.array.law_user_status_values);
		// Tests whether bit 4 is set, and checks it before bit 8. Example: 12 has both bits and
		// gives _array[1], 8 gives _array[2], and 0 gives _array[0].
		if((value | 4) == value){
			result = _array[1];
		}else if((value | 8)== value){
			result = _array[2];
		}else{
			result = _array[0];
		}
		return result;
	}
	public String getColumnNames(String ColumnIds,String delimiter) {
		if(TextUtils.isEmpty(delimiter))
			delimiter = "、";
		List<String> result = new ArrayList<String>();
		LawColumn col = new LawColumn(mContext);
		// The titles are joined in the order LawColumn.getItems returns them.
		List<EColumn> items = col.getItems(ColumnIds);
		for(EColumn item : items){
			result.add(item.Title);
		}
		return TextUtils.join(delimiter,result.toArray());
	}
	public EMessage CheckUserData(int UserID) {
		EMessage msg = new EMessage();
		msg.Code = 200;
		ELawyer model = getItem(UserID);
		// The checks run in order and the first failure wins: 404 when there is no local record,
		// and 201 with SubCode 1 to 4 for an unset bit 4, no columns, no name, or a lock ending in
		// the future.
		if (model == null) {
			msg.Code = 404;
			msg.Message = "请先登录";
		}else if((model.Status | 4) != model.Status ){
			msg.Code = 201;
			msg.SubCode = 1;
			msg.Message = "您的资料未审核，暂不能接单";	
		}else if(TextUtils.isEmpty(model.ColumnIds)){
			msg.Code = 201;
			msg.SubCode = 2;
			msg.Message = "请先设置您的专业方向";
		}else if(TextUtils.isEmpty(model.FullName)){
			msg.Code = 201;
			msg.SubCode = 3;
			msg.Message = "请设置姓名";		
		}else if(model.LockEndTime != null && model.LockEndTime.getTime() > TimeHelper.getDate().getTime()){
			msg.Code = 201;
			msg.SubCode = 4;
			msg.Message = String.format("由于您订单处理超时，系统限制您接单， 将于 %1$s 解除限制",
					TimeHelper.toString(model.LockEndTime, "yyyy-MM-dd HH:mm"));
		}
		return msg;
	}
	public String[] getColumnTags(ELawyer model) {
		String[] _ids = null;
		if (model == null || TextUtils.isEmpty(model.ColumnIds)){
			return null;
		}
		// Example: "3,15" becomes ["lawcol_3","lawcol_15"]; entries are not trimmed.
		String[] ids = model.ColumnIds.split(",");	
		_ids = new String[ids.length];
		for(int i=0;i<ids.length;i++){
			_ids[i] = "lawcol_"+ids[i];
		}
		return _ids;
	}
	
	public boolean IsParent(int UserID, int DestUserID) {
		ELawyer model = getItem(UserID);
		boolean result = false;
		if (model!=null) {
			// True when DestUserID is the lawyer's firm ID, that firm's ParentID, or one of its
			// non-empty Parents entries. Example: Parents ",2,9," with DestUserID 9 gives true.
			if(DestUserID==model.LawFirmID ){
				result = true;
			}else{
				ELawfirm lawf = Lawfirm.getInstance(mContext).getItem(model.LawFirmID);
				if(lawf!=null){
					if(lawf.ParentID==DestUserID){
						result = true;
					}else{
						List<String> l = new ArrayList<String>();
						String[] parents =  lawf.Parents.split(",");
						for(String s : parents){
							if(!TextUtils.isEmpty(s))
								l.add(s);
						}
						if(l.size()>0 && l.contains(String.valueOf(DestUserID)) ){
							result = true;
						}	
					}
				}
			}
		}
		return result;
	}
}
