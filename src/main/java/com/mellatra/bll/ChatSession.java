/*
 * Keeps one row per conversation in the ChatSession table of ChatMessage.db, keyed by SessionID
 * and scoped by OwnerID, with GroupID or else DestUserID naming the other side. Insert is the main
 * entry point: it takes a chat message and its direction, looks up an existing session through
 * getSessionID, and then either refreshes that row through UpdateNewMessage or adds a new row.
 * Nearly every query locks on dbHelper, opens the shared db field with OpenDB and closes it with
 * CloseDB before leaving. The lock keeps one caller from closing the handle while another is still
 * using it.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EChatMessage;
import com.mellatra.model.EChatSession;
import com.mellatra.model.ERequest;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.TextHelper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class ChatSession {
	private Context mContext;
	public DBHelper dbHelper;
	private SQLiteDatabase db;
	private static ChatSession m_Instance;
	private static String TAG = "ChatSession";
	private UserInfo userinfo; 
	private final String DATABASE_TABLE = "ChatSession";
	private final String DATABASE_NAME = "ChatMessage.db";
	private final int DATABASE_VERSION = 2;
	/**
	 * Compared with the version that dbHelper has stored for this table, so raising it makes the
	 * next construction call CreateTable(EChatSession.class) again.
	 */
	public final int TABLE_VERSION = 8;
	public ChatSession(Context context){
		mContext = context;
		// dbHelper must exist before CreateTable runs, because CreateTable locks on it.
		dbHelper =  new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();
		userinfo = new UserInfo(context);
	}
	/**
	 * Keeps the first instance it builds, so the context passed on any later call is ignored.
	 */
	public static ChatSession getInstance(Context context){
		if(m_Instance == null){
			m_Instance = new ChatSession(context);
		}
		return m_Instance;
	}
	public void OpenDB(){
		// Reuses the handle while it is still open and asks dbHelper for a new one after CloseDB
		// has closed it.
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
				// The version is recorded only when CreateTable reports success, so a failed
				// create is tried again on the next construction; exceptions are printed and
				// swallowed.
				if(dbHelper.GetVersion(DATABASE_TABLE)!= TABLE_VERSION){
					if(dbHelper.CreateTable(EChatSession.class)){
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}				
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}		
	}
	public void ClearItems(String Ids){
		synchronized (dbHelper) {
			OpenDB();
			// Ids is spliced into the IN list as written, so it must already be a comma-separated
			// list of numbers, e.g. "3,7".
			db.execSQL("DELETE FROM ["+ DATABASE_TABLE +"] WHERE [SessionID] IN("+ Ids +")");
			CloseDB();
		}		
	}
	public void ClearItems(int DataType){
		synchronized (dbHelper) {
			OpenDB();
	    	String Sql = "DELETE FROM ["+ DATABASE_TABLE +"] WHERE [DataType]=?";
	    	db.execSQL(Sql,new String[]{String.valueOf(DataType)});
			CloseDB();
		}		
	}
	public void DeleteItem(int SessionID){
		synchronized (dbHelper) {
			OpenDB();
	    	String Sql = "DELETE FROM ["+ DATABASE_TABLE +"] WHERE [SessionID]=?";
	    	db.execSQL(Sql,new String[]{String.valueOf(SessionID)});
			CloseDB();
		}
	}
	
	public void Add(EChatSession model){
		synchronized (dbHelper) {
			Helper.Debug(TAG, "添加数据"+ model.SessionID);
			dbHelper.CreateItem(model);
		}
	}
	public void Update(EChatSession model, String Condition, String Fields,
			String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}
	public boolean Exists(int OwnerID,int DestUserID, int GroupID){
		boolean flag = false;
		synchronized (dbHelper) {
			OpenDB();
	    	String Sql = "SELECT [SessionID] FROM "+ DATABASE_TABLE;
	    	String Condition = "[OwnerID]=?";
	    	if(GroupID > 0){
	    		Condition = DBHelper.JoinSqlCondition(Condition,  " [GroupID]=" + GroupID);
	    	}
	    	else{
	    		Condition = DBHelper.JoinSqlCondition(Condition,  " [DestUserID]="+DestUserID);
	    	}
	    	Sql += " WHERE " + Condition;
	    	// Only OwnerID is bound as a parameter; the GroupID or DestUserID value is
	    	// concatenated into the condition as an integer literal.
	    	Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(OwnerID)});
			if(c.getCount()>0){
				flag = true;
			}
			c.close();
	    	CloseDB();
		}
		return flag;
	}
	/*
	 * 取对话ID
	 */
	public int getSessionID(int OwnerID,int DestUserID, int GroupID){
		// Passing zero for DataType and ItemID skips those filters, so this matches a session of
		// any data type or item.
		return getSessionID(OwnerID, DestUserID, GroupID, 0,0);
	}
	public int getSessionID(int OwnerID,int DestUserID, int GroupID,int DataType,int ItemID){
		synchronized (dbHelper) {
			OpenDB();
	    	String Sql = "SELECT [SessionID] FROM "+ DATABASE_TABLE;
	    	String Condition = "[OwnerID]=?";
	    	if(GroupID > 0){
	    		Condition = DBHelper.JoinSqlCondition(Condition,  " [GroupID]=" + GroupID);
	    	}
	    	else{
	    		Condition = DBHelper.JoinSqlCondition(Condition,  " [DestUserID]="+DestUserID);
	    	}
	    	// Example: OwnerID 5, GroupID 0, DestUserID 9, DataType 2, ItemID 0 gives filters on
	    	// OwnerID=5, DestUserID=9 and DataType=2, with no ItemID filter.
	    	if(DataType > 0){
	    		Condition = DBHelper.JoinSqlCondition(Condition,  " [DataType]=" + DataType);
	    	}
	    	if(ItemID > 0){
	    		Condition = DBHelper.JoinSqlCondition(Condition,  " [ItemID]=" + ItemID);
	    	}
	    	Sql += " WHERE " + Condition;
	    	int result = 0;
	    	Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(OwnerID)});
			// If several rows match, the last one the cursor returns wins; no match leaves 0,
			// which Insert reads as "no session yet".
			while(c.moveToNext()){
				result = c.getInt(0);
			}
			c.close();
	    	CloseDB();
	    	return result;
		}
	}
	public int getSessionID(long OwnerID,int DestUserID, int GroupID,int DataType,int ItemID){
		// The cast keeps only the low 32 bits, so an OwnerID above Integer.MAX_VALUE turns into a
		// different, possibly negative, id.
		return getSessionID((int) OwnerID, DestUserID, GroupID, DataType, ItemID);
	}
	/**
	 * Takes no lock and does not open the database, so the caller must already hold dbHelper and
	 * have called OpenDB, as getItems does.
	 */
	public int getRecordCount(String Sql){
    	int result = 0;
		Cursor c = db.rawQuery(Sql, null);
		while(c.moveToNext()){
			result = c.getInt(0);
		}
		c.close();
		return result;
	}
	public EChatSession getItem(int SessionID){
		synchronized (dbHelper) {
			EChatSession result = null;
			OpenDB();
	    	String Sql = "SELECT * FROM "+ DATABASE_TABLE +" WHERE [SessionID]=?";
			Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(SessionID)});
			if(c.moveToNext()){
				result =  new EChatSession(c);
			}
			c.close();
	    	CloseDB();
	    	return result;
		}
	}
	public List<EChatSession> getItems(ERequest model){
		synchronized (dbHelper) {
			String CountSql = "SELECT COUNT(*) FROM "+ DATABASE_TABLE;
			String Sql = "SELECT * FROM "+ DATABASE_TABLE ;
			String Condition = "";
			if(model.UserID > 0){
				Condition = DBHelper.JoinSqlCondition(Condition, "OwnerID=" + model.UserID);
			}
			if(!TextUtils.isEmpty(model.CustomCondition)){
				Condition = DBHelper.JoinSqlCondition(Condition, model.CustomCondition);
			}
			if(!TextUtils.isEmpty(Condition)){
				CountSql +=  " WHERE " + Condition;
				Sql +=  " WHERE " + Condition;
			}
			Sql += " ORDER BY [Updated] desc";
			// A page number of 0 or less returns every matching row; e.g. CurrentPage 2 with
			// PageSize 20 adds Limit 20 Offset 20.
			if(model.CurrentPage >0){
				Sql += " Limit "+ String.valueOf(model.PageSize) + " Offset " + String.valueOf((model.CurrentPage - 1) * model.PageSize);
			}
			OpenDB();
			model.RecordCount = this.getRecordCount(CountSql);
			// Example: 45 records with PageSize 20 gives ceil(2.25) = 3 pages; a PageSize of 0
			// divides by 0.0, which gives 0 when there are no records and Integer.MAX_VALUE
			// otherwise.
			model.PageCount = (int) Math.ceil((double)model.RecordCount / (double)model.PageSize);
			List<EChatSession> result = new ArrayList<EChatSession>();
			Cursor c = db.rawQuery(Sql, null);
			while(c.moveToNext()){
				result.add(new EChatSession(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG, String.format("取到数据:%1$d", result.size()));
			return result;
		}
	}
	public List<EChatSession> getItems(int UserID, int DataType){
		synchronized (dbHelper) {
			String Sql = "SELECT * FROM ["+ DATABASE_TABLE +"] WHERE [OwnerID]=? AND [DataType]=? Order By Updated desc";
			OpenDB();
			Helper.Debug(TAG, Sql);
			List<EChatSession> result = new ArrayList<EChatSession>();
			Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(UserID),String.valueOf(DataType)});
			while(c.moveToNext()){
				result.add(new EChatSession(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG, String.format("取到数据:%1$d", result.size()));
			return result;
		}
	}
	public int getNewCount(int UserID,int DataType){
		synchronized (dbHelper) {
			// Sums the unread counters of one owner's sessions for a single data type.
			String Sql = "SELECT SUM(NewMsg) FROM ["+ DATABASE_TABLE +"] WHERE [OwnerID]=? AND [DataType]=?";
			OpenDB();
			int result = 0;
			Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(UserID),String.valueOf(String.valueOf(DataType))});
			while(c.moveToNext()){
				result = c.getInt(0);
			}
			c.close();
			CloseDB();
			return result;
		}
	}
	public int getNewCount(int UserID){
		synchronized (dbHelper) {
			// GroupID=0 limits the total to one-to-one sessions, across every data type.
			String Sql = "SELECT SUM(NewMsg) FROM ["+ DATABASE_TABLE +"] WHERE [OwnerID]=? AND [GroupID]=0";
			OpenDB();
			int result = 0;
			Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(UserID)});
			while(c.moveToNext()){
				result = c.getInt(0);
			}
			c.close();
			CloseDB();
			return result;
		}
	}
	public void setRead(int SessionID){
		synchronized (dbHelper) {
			OpenDB();
			String Sql = "Update ["+ DATABASE_TABLE +"] Set NewMsg=0 WHERE SessionID=?";
			db.execSQL(Sql,new String[]{String.valueOf(SessionID)});
			CloseDB();
		}
	}
	/**
	 * Changes only the unread counter, Updated and Intro, so the title, data and other fields of
	 * the new item built by Insert are not written to an existing session.
	 */
	private void UpdateNewMessage(EChatSession model, Boolean isSend){
		synchronized (dbHelper) {			
			String Sql = "Update ["+ DATABASE_TABLE +"] SET ";
			// A message the owner sent is already read, so only a received message raises NewMsg.
			if(!isSend)  Sql += "NewMsg=NewMsg+1,";
			Sql += "[Updated]=?,[Intro]=?";
			Sql += " WHERE SessionID=?";
			OpenDB();
			Helper.Debug(TAG, Sql);
			// Updated is stored as the current time in epoch milliseconds, written as a string.
			db.execSQL(Sql, new String[] {
					String.valueOf(System.currentTimeMillis()),
					model.Intro,
					String.valueOf(model.SessionID)
			});
			CloseDB();			
		}
	}
	public void Insert(EChatMessage model,Boolean isSend){
		// Java monitors are reentrant, so the nested getSessionID, UpdateNewMessage and Add calls
		// can take the same dbHelper lock while this one is held.
		synchronized (dbHelper) {
			Helper.Debug(TAG, "插入会话");
			try{
				//判断是否有Session ID
    			int SessionID = 0;
    			// The sides are swapped by direction so that OwnerID is the sender for a sent
    			// message and the recipient for a received one, and both directions find the same
    			// session.
    			if(isSend){
    				SessionID = getSessionID(model.FromUserID, model.ToUserID, model.GroupID,model.DataType,model.ItemID);
    			}
    			else{
    				SessionID = getSessionID(model.ToUserID, model.FromUserID, model.GroupID,model.DataType,model.ItemID);
    			}
    			Helper.Debug(TAG, "会话 ID="+ SessionID);
    			EChatSession item = new EChatSession();
    			item.Created = TimeHelper.getDate();
    			item.Updated = item.Created;
    			item.DataType = model.DataType;
    			item.ItemID = model.ItemID;
    			if(isSend){
    				//自已发出去的信息
        			item.NewMsg = 0;
        			item.OwnerID = model.FromUserID;				//所属用户，即当前用户
        			item.DestUserID = model.ToUserID; 				//对方用户ID
        			item.DestUserName  = model.ToUserName; 			//对方用户 
    			}
    			else{
    				//别人发到我这里的信息
    				item.OwnerID = model.ToUserID;
    				item.DestUserID = model.FromUserID;
    				item.DestUserName = model.FromUserName;
    				item.NewMsg = 1;
    			}
    			item.GroupID  = model.GroupID;				//分组ID
    			item.ItemID  = model.ItemID;
    			// Shortened by TextHelper.SubString with a limit of 50.
    			item.Intro  = TextHelper.SubString(model.Body,50);				//最新信息的摘要
    			// The title is the sender's name of a received message if set, else the message
    			// title, else the real name looked up for DestUserID.
    			item.Title  = isSend || TextUtils.isEmpty(model.FromUserName) ? model.Title : model.FromUserName;
    			item.Data = model.Data == null ? "" : model.Data.toString();				//关联的数据
    			if(TextUtils.isEmpty(item.Title)){
    				// Runs only after the sender-name and message-title choices have both left the
    				// title empty.
    				item.Title = userinfo.getRealName(item.DestUserID);
    			}
    			item.SessionID = SessionID;
    			// Example: a received message whose session already has id 12 increments NewMsg on
    			// row 12; if no session matches, a new row is added with NewMsg 1.
    			if(SessionID > 0){
    				UpdateNewMessage(item,isSend);
    			}
    			else{
    				Add(item);
    			}    			
    	    } catch (Exception e) {
    	    	Helper.Debug(TAG,e.getMessage());
    	        e.printStackTrace();
    	    }
		}
	}
}
