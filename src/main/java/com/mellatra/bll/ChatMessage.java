/*
 * Keeps a local SQLite store of chat messages and keeps it in step with a remote message service.
 * getInstance lazily builds a shared instance that opens a DBHelper database, rebuilds the
 * ChatMessage table when its stored version differs, and owns a ChatSession that SendMessage,
 * Insert and getNewMessage also write to. Database methods lock on dbHelper, open the handle
 * before their statement and close it afterwards; getRecordCount instead relies on its caller
 * having opened it. Remote work goes through HttpHelper: SendMessage posts a message and writes
 * the server's MessageID back to the local row, while getNewMessage pulls new messages, stores or
 * updates them, broadcasts new ones and advances a "msgindex" preference cursor.
 */
package com.mellatra.bll;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.Power;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
	private static String TAG = "ChatMessage";
	/**
	 * 数据表版本
	 */
	public final static int TABLE_VERSION = 8;
	/**
	 * Shared instance built by the first getInstance call; it keeps the context passed on that
	 * first call.
	 */
	private static ChatMessage m_Instance = null;
	public final static String DATABASE_NAME = "ChatMessage.db";
	public final static int DATABASE_VERSION = 2;
	/**
	 * Serves as the table name in the SQL and as the key under which DBHelper records the table's
	 * version.
	 */
	private final String DATABASE_TABLE = "ChatMessage";
	/**
	 * Null until the first OpenDB; each operation closes it again, so the next one reopens it.
	 */
	private SQLiteDatabase db;
	public DBHelper dbHelper;
	private Context mContext;
	private MyApplication app;
	public ChatSession session;

	/**
	 * CreateTable runs before the ChatSession is built, so the table is checked once per
	 * construction.
	 */
	public ChatMessage(Context context) {
		mContext = context;
		app = (MyApplication) context.getApplicationContext();
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();
		session = new ChatSession(context);
	}

	/**
	 * After the first call, the context argument is ignored and the existing instance is returned.
	 */
	public static ChatMessage getInstance(Context context) {
		if (m_Instance == null) {
			m_Instance = new ChatMessage(context);
		}
		return m_Instance;
	}

	/**
	 * Reuses the handle while it is still open; otherwise it takes a fresh one from
	 * dbHelper.get().
	 */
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
	 * The new version is recorded only when DBHelper.CreateTable reports success, so a failed
	 * build is tried again on the next construction; exceptions are printed and swallowed.
	 */
	public void CreateTable() {
		synchronized (dbHelper) {
			try {
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(EChatMessage.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes only one direction of a conversation: messages sent by FromUserID to UserID.
	 * Messages that UserID sent to FromUserID stay.
	 */
	public void DeleteItem(int UserID, int FromUserID) {
		synchronized (dbHelper) {
			OpenDB();
			db.execSQL("DELETE FROM " + DATABASE_TABLE
					+ " WHERE ToUserID=? AND FromUserID=?", new String[] {
					String.valueOf(UserID), String.valueOf(FromUserID) });

			CloseDB();
		}
	}

	public void ClearItems(int UserID,int DataType) {
		synchronized (dbHelper) {
			OpenDB();
			// Unlike DeleteItem, this matches the user as either sender or recipient, but only for
			// the given DataType.
			db.execSQL("DELETE FROM ChatMessage WHERE (ToUserID=? OR FromUserID=?) AND DataType=?", new String[] {
					String.valueOf(UserID),String.valueOf(UserID),String.valueOf(DataType) });

			CloseDB();
		}
	}
	
	/**
	 * Inserts without checking for duplicates; Insert, getRemoteItem and getNewMessage call Exists
	 * first.
	 */
	public void Add(EChatMessage model) {
		synchronized (dbHelper) {
			Helper.Debug(TAG, "添加数据" + model.MessageID);
			dbHelper.CreateItem(model);
			Helper.Debug(TAG, "添加成功" + model.Created);
		}
	}

	/**
	 * Passes all arguments unchanged to DBHelper.UpdateItem, which decides how Condition, Fields
	 * and Reject shape the UPDATE.
	 */
	public void Update(EChatMessage model, String Condition, String Fields,
			String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	/**
	 * True when any row matches either id. SendMessage later writes the server MessageID onto a
	 * row found by MsgID, so both ids can identify the same message.
	 */
	public boolean Exists(long MessageID , long MsgID) {
		synchronized (dbHelper) {
			OpenDB();
			String sql = "SELECT [MessageID] FROM " + DATABASE_TABLE
					+ " WHERE [MessageID]=? OR [MsgID]=?";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(MessageID),String.valueOf(MsgID) });
			boolean returnValue = false;
			if (c.getCount() > 0) {
				returnValue = true;
			}
			c.close();
			CloseDB();

			return returnValue;
		}
	}
	
	public boolean Exists(long MessageID) {
		synchronized (dbHelper) {
			OpenDB();
			String sql = "SELECT [MessageID] FROM " + DATABASE_TABLE
					+ " WHERE [MessageID]=?";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(MessageID)});
			boolean returnValue = false;
			if (c.getCount() > 0) {
				returnValue = true;
			}
			c.close();
			CloseDB();

			return returnValue;
		}
	}

	/**
	 * Uses db without calling OpenDB, so the caller must already hold an open handle, as getItems
	 * does. It returns the first column of the last row, or 0 when there are no rows.
	 */
	public int getRecordCount(String Sql) {
		synchronized (dbHelper) {
			Cursor c = db.rawQuery(Sql, null);
			int cnt = 0;
			while (c.moveToNext()) {
				cnt = c.getInt(0);
			}
			c.close();
			return cnt;
		}
	}

	/**
	 * Counts messages addressed to UserID that are still at Status 0, the state setRead moves them
	 * out of.
	 */
	public int getNewCount(int UserID) {
		synchronized (dbHelper) {
			String Sql = "SELECT COUNT(MessageID) FROM [" + DATABASE_TABLE
					+ "] WHERE status=0 AND ToUserID=?";
			OpenDB();
			Helper.Debug(TAG, Sql);
			int Count = 0;
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(UserID) });
			while (c.moveToNext()) {
				Count = c.getInt(0);
			}
			c.close();
			CloseDB();
			return Count;
		}
	}

	public void setStatus(long MessageID, int Status) {
		synchronized (dbHelper) {
			// The model carries only MessageID and Status; Update is asked to write just the
			// Status field.
			EChatMessage model = new EChatMessage();
			model.MessageID = MessageID;
			model.Status = Status;
			this.Update(model, "", "Status", "");
		}
	}

	/**
	 * 设置为已读
	 * @param GroupID
	 * @param FromUserID
	 */
	public void setRead(int GroupID,int FromUserID) {
		synchronized (dbHelper) {
			String Sql = "UPDATE [" + DATABASE_TABLE
					+ "] SET Status=2 WHERE ";
			// With a GroupID, every message in that group is marked read whatever its sender.
			// Otherwise only private messages (GroupID 0) from FromUserID are marked read, whoever
			// received them. Both ids are concatenated into the SQL rather than bound.
			if(GroupID > 0){
				Sql += " GroupID="+GroupID;
			}
			else{
				Sql += " GroupID=0 AND FromUserID="+FromUserID;
			}
			
			Helper.Debug(TAG, Sql);
			
			OpenDB();
			db.execSQL(Sql);
			CloseDB();
		}
	}
	
	public List<EChatMessage> getNewItems(int UserID) {
		synchronized (dbHelper) {
			// Gives one row for each (FromUserID, GroupID) pair among messages to UserID. NewMsg
			// comes from a correlated subquery that counts that sender's Status 0 messages to the
			// same user. Both placeholders are bound to UserID.
			String Sql = "SELECT *,(SELECT COUNT(*) FROM [" + DATABASE_TABLE +"] WHERE (status=0 AND ToUserID=? AND FromUserID = a.FromUserID) GROUP BY FromUserID,GroupID) AS NewMsg "
					+ "FROM [" + DATABASE_TABLE + "] AS a WHERE ToUserID=? GROUP BY FromUserID,GroupID";

			OpenDB();
			Helper.Debug(TAG, Sql);
			List<EChatMessage> Items = new ArrayList<EChatMessage>();
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(UserID),String.valueOf(UserID) });

			while (c.moveToNext()) {
				EChatMessage model = new EChatMessage(c);
				model.NewMsg = c.getInt(c.getColumnIndex("NewMsg"));
				Items.add(model);
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG,
					String.format("取到数据:%1$d", Items.size()));
			return Items;
		}
	}
	/**
	 * 获取条目
	 * @param model
	 * @return
	 */
	public List<EChatMessage> getItems(ERequest model) {
		synchronized (dbHelper) {
			String CountSql = "SELECT COUNT(*) FROM " + DATABASE_TABLE;
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			String Condition = "";
			// Exactly one scope filter applies, in order of precedence: group, then conversation,
			// then recipient. For example, UserID=5 and FromUserID=9 give ((From=5 AND To=9) OR
			// (From=9 AND To=5)) AND GroupID=0, which is both directions of a private chat.
			if (model.GroupID > 0) {
				Condition = DBHelper.JoinSqlCondition(Condition, " [GroupID]="+String.valueOf(model.GroupID));
			}
			else if (model.FromUserID > 0) {
				Condition = DBHelper.JoinSqlCondition(Condition, String.format("(([FromUserID]=%1$d AND [ToUserID]=%2$d)  OR ([FromUserID]=%2$d AND [ToUserID]=%1$d))",model.UserID,model.FromUserID));
				Condition = DBHelper.JoinSqlCondition(Condition, " [GroupID]=0");
			} 
			else if (model.UserID > 0) {
				Condition = DBHelper.JoinSqlCondition(Condition, " [ToUserID]="+String.valueOf(model.UserID));
			}
			// Power.GetRightString splits Status into items, and MakeRightValue turns each item
			// into a bit value; (Status|bit)=Status holds when that bit is already set. A negative
			// Status passes an extra 1 to JoinSqlCondition, which decides how the terms are
			// joined.
			if (model.Status > 0) {
				String _tmp = "";
				for (String item : Power.GetRightString(model.Status).split(",")) {
					_tmp = DBHelper.JoinSqlCondition(_tmp, String.format("(Status|%1$d)=Status", Power.MakeRightValue(item)));
				}
				Condition = DBHelper.JoinSqlCondition(Condition,"(" + _tmp + ")");
			} else if (model.Status < 0) {
				String _tmp = "";
				for (String item : Power.GetRightString(model.Status).split(",")) {
					_tmp = DBHelper.JoinSqlCondition(_tmp, String.format("(Status|%1$d)=Status", Power.MakeRightValue(item)),1);
				}
				Condition = DBHelper.JoinSqlCondition(Condition,"(" + _tmp + ")");
			}
			
			if (model.IntKeyword3 > 0) {
				Condition = DBHelper.JoinSqlCondition(Condition, " [DataType]="+String.valueOf(model.IntKeyword3));
			}
			if(model.IntKeyword4 > 0){
				// ifnull makes rows whose ItemID is NULL compare as 0.
				Condition = DBHelper.JoinSqlCondition(Condition, "ifnull([ItemID],0)="+model.IntKeyword4);
			}
			// CustomCondition is appended as raw SQL text.
			if (!TextUtils.isEmpty(model.CustomCondition)) {
				Condition = DBHelper.JoinSqlCondition(Condition,
						model.CustomCondition);
			}

			if (!TextUtils.isEmpty(Condition)) {
				Sql += " WHERE " + Condition;
				CountSql += " WHERE " + Condition;
			}

			// Rows come newest first. Paging applies only when CurrentPage > 0: page 3 with
			// PageSize 20 gives LIMIT 20 OFFSET 40. Page 0 returns every matching row.
			Sql += " ORDER BY [Created] desc";
			if (model.CurrentPage > 0) {
				Sql += " Limit " + String.valueOf(model.PageSize) + " Offset "
						+ String.valueOf((model.CurrentPage - 1)
								* model.PageSize);
			}
			// Opened before getRecordCount, which uses db directly.
			OpenDB();

			model.RecordCount = getRecordCount(CountSql);
			// Rounds up, so 45 records at PageSize 20 give PageCount 3. The count ignores paging
			// because CountSql has no LIMIT.
			model.PageCount = (int) Math.ceil((double) model.RecordCount
					/ model.PageSize);

			Helper.Debug(TAG, "RecordCount=" + model.RecordCount);
			Helper.Debug(TAG, "Page=" + model.CurrentPage);
			Helper.Debug(TAG, Sql);
			List<EChatMessage> Items = new ArrayList<EChatMessage>();
			
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				Items.add(new EChatMessage(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG,
					String.format("取到数据:%1$d", Items.size()));
			return Items;
		}
	}
	
	/**
	 * Returns the newest message of MsgType 1095 or 1096 for this item, sender, recipient and
	 * DataType created within the last hour, or null if there is none.
	 */
	public EChatMessage getHandshakeItem(long FromUserID, long ToUserID,
			int DataType, long ItemID){
		synchronized (dbHelper) {
			EChatMessage model = null;
			// 一个小时有效
			long expire = System.currentTimeMillis() - 3600 * 1000;

			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE
					+ " WHERE [ItemID]=? AND [FromUserID]=? AND [ToUserID]=? AND [DataType]=? AND ([MsgType]=1095 OR [MsgType]=1096) AND [Created]>=? ORDER BY [Created] DESC";

			Sql += " Limit "+String.valueOf(1)+" Offset " + String.valueOf(0);

			Cursor c = db.rawQuery(Sql, new String[] {
					String.valueOf(ItemID),
					String.valueOf(FromUserID), String.valueOf(ToUserID),
					String.valueOf(DataType), String.valueOf(expire) });
			// LIMIT 1 means this loop runs at most once.
			while (c.moveToNext()) {
				model = new EChatMessage(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

	public EChatMessage getItem(long FromUserID, long ToUserID, int DataType,
			int MsgType) {
		// Uses a one-hour window by default.
		return getItem(FromUserID, ToUserID, DataType, MsgType,
				3600 * 1000);
	}

	public EChatMessage getItem(long FromUserID, long ToUserID, int DataType,
			int MsgType, long expire) {
		synchronized (dbHelper) {
			EChatMessage model = null;
			// A positive expire is a window length in milliseconds and becomes a cutoff time. Zero
			// or a negative value drops the Created filter, so a message of any age can match.
			if (expire > 0) {
				expire = System.currentTimeMillis()
						- expire;
			}
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE
					+ " WHERE [FromUserID]=? AND [ToUserID]=? AND [DataType]=? AND [MsgType]=?";

			String[] par = null;
			if (expire > 0) {
				Sql += " AND [Created]>=? ";
				par = new String[] { String.valueOf(FromUserID),
						String.valueOf(ToUserID), String.valueOf(DataType),
						String.valueOf(MsgType), String.valueOf(expire) };
			} else {
				par = new String[] { String.valueOf(FromUserID),
						String.valueOf(ToUserID), String.valueOf(DataType),
						String.valueOf(MsgType) };
			}
			Sql += " ORDER BY [Created] DESC";
			Sql += " Limit "+String.valueOf(1)+" Offset " + String.valueOf(0);

			Cursor c = db.rawQuery(Sql, par);
			while (c.moveToNext()) {
				model = new EChatMessage(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

	/**
	 * 查找所有相关的聊天记录，不限角色和用户
	 * @param DataType 数据模块
	 * @param MsgType
	 * @param expire
	 * @return
	 */
	public EChatMessage getItem(int DataType, int MsgType, long expire) {
		// Same window handling as the four-id overload, but it ignores users entirely and returns
		// the newest match of this DataType and MsgType.
		synchronized (dbHelper) {
			EChatMessage model = null;
			if (expire > 0) {
				expire = System.currentTimeMillis()
						- expire;
			}
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE
					+ " WHERE [DataType]=? AND [MsgType]=?";

			String[] par = null;
			if (expire > 0) {
				Sql += " AND [Created]>=? ";
				par = new String[] { 
						String.valueOf(DataType),
						String.valueOf(MsgType), String.valueOf(expire) };
			} else {
				par = new String[] {
						String.valueOf(DataType),
						String.valueOf(MsgType) };
			}
			Sql += " ORDER BY [Created] DESC";
			Sql += " Limit "+String.valueOf(1)+" Offset " + String.valueOf(0);

			Cursor c = db.rawQuery(Sql, par);
			while (c.moveToNext()) {
				model = new EChatMessage(c);
			}
			c.close();
			CloseDB();
			return model;
		}
		
	}
	
	public EChatMessage getItem(long ToUserID, long FromUserID,
			int DataType, int MsgType, long ItemID, long expire) {
		// The first two parameters are ToUserID and then FromUserID, the reverse of the other
		// overloads. Here expire is used directly as the Created cutoff, not as a window length.
		synchronized (dbHelper) {
			EChatMessage model = null;
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE
					+ " WHERE [ItemID]=? AND [FromUserID]=? AND [ToUserID]=? AND [DataType]=? AND MsgType=? AND [Created]>=? ORDER BY [Created] DESC";

			Sql += " Limit "+String.valueOf(1)+" Offset " + String.valueOf(0);

			Cursor c = db.rawQuery(Sql, new String[] {
					String.valueOf(ItemID), String.valueOf(FromUserID),
					String.valueOf(ToUserID), String.valueOf(DataType),
					String.valueOf(MsgType), String.valueOf(expire) });
			while (c.moveToNext()) {
				model = new EChatMessage(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

	/**
	 * Returns null when no row has this MessageID.
	 */
	public EChatMessage getItem(long MessageID) {
		synchronized (dbHelper) {
			EChatMessage model = null;
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE
					+ " WHERE [MessageID]=?";
			Helper.Debug(TAG, Sql);
			Helper.Debug(TAG, String.valueOf(MessageID));
			Cursor c = db.rawQuery(Sql,
					new String[] { String.valueOf(MessageID) });
			while (c.moveToNext()) {
				model = new EChatMessage(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

	public EMessage SendMessage(EChatMessage msg) {
		// MsgID is captured before the call because the update after a successful send finds the
		// local row by this id.
		long msgID = msg.MsgID;
		//发送之前先存到会话里
		session.Insert(msg,true);
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		try {
			// Reflection errors are printed and leave data as the empty list, so the request is
			// still sent.
			data = HttpHelper.toPostData(msg, "");

		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}

		EMessage model;
		try {
			String tmp = HttpHelper.invoke("Message", "Send",true, data);

			if (tmp != null && !TextUtils.isEmpty(tmp)) {
				model = new EMessage(new JSONObject(tmp));
				// On code 200 with a local MsgID, SubMessage is read as the server creation time
				// and Data as the new MessageID. Both are written to the row whose MsgID matches;
				// a message not already stored locally is not added here.
				if (model.Code == 200 && msgID > 0) {
					if(!TextUtils.isEmpty(model.SubMessage)){
					Date dt = TimeHelper.strToDate(model.SubMessage);
						if(dt != null)
							msg.Created = dt;
					}
					msg.MessageID = Long.valueOf(model.Data);
					this.Update(msg, "MsgID=" + msgID, "MessageID,Created", "");
				}
			} else {
				// An empty or null reply yields the network-failure string; a reply that is not
				// valid JSON yields a fixed failure text.
				model = new EMessage();
				model.Message = mContext.getString(R.string.network_connection_failure);
			}

		} catch (JSONException e) {
			model = new EMessage();
			model.Message = "发送失败";
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * 对话中不显示的消息：系统/状态类消息（999、3001、1202），以及既非本人发出也非发给本人的消息
	 */
	public boolean RejectShowMessage(EChatMessage model, Long userid) {
		if (model.MsgType == 999 || model.MsgType == 3001 || model.MsgType == 1202)
			return true;
		// Applies only when ToUserID > 0; messages with no recipient are shown. For example,
		// userid 5 with To 7 and From 9 is hidden.
		return model.ToUserID > 0 && model.ToUserID != userid && model.FromUserID != userid;
	}

	/**
	 * Only parses the message; nothing is stored. It returns null when the text is not valid JSON.
	 */
	public EChatMessage ReceiveMessage(String data) {
		Helper.Debug(TAG, data);
		EChatMessage model = null;
		try {
			model = new EChatMessage(new JSONObject(data));

		} catch (JSONException e) {
			Helper.Debug(TAG, e.getMessage());
			e.printStackTrace();
		}

		return model;
	}
	public void Insert(EChatMessage model){
		// The local current time replaces any Created value from the sender. The row is added only
		// if the MessageID is new, but the session is updated in either case, as incoming.
		model.Created = TimeHelper.getDate();
		if(!Exists(model.MessageID)){
			Add(model);
		}
		session.Insert(model,false);
	}

	public EChatMessage getRemoteItem(long MessageID){
		EChatMessage model = null;
		

		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("id", String
				.valueOf(MessageID)));
		
		try {
			
			// The reply is parsed as one message. A new MessageID is added; an existing one has
			// its Body, Title, Data and Status refreshed. It returns null if parsing fails.
			String tmp = HttpHelper.invoke("Message","Get", true, data);
			
			model = new EChatMessage(new JSONObject(tmp));

			if (!Exists(MessageID)) {
				Add(model);
			} else {
				Update(model, "", "Body,Title,Data,Status", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return model;
	}
	/**
	 * 获取最后一条消息标识
	 */
	private Long getMsgIndex(){
		// Locks on the class, so reads and writes of the cursor are serialized across instances;
		// it starts at 0 before any message has been recorded.
		synchronized (ChatMessage.class){
			SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(mContext);
			return prfs.getLong("msgindex", 0);
		}
	}
	
	private void setMsgIndex(long msgid){
		synchronized (ChatMessage.class){
			SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(mContext);
			Editor ed = prfs.edit();
			ed.putLong("msgindex", msgid);
			// commit writes the value synchronously before returning.
			ed.commit();
		}
	}
	/**
	 * 获取用户未读消息，自动保存
	 * @param UserID 用户ID
	 */
	public void getNewMessage(long UserID,long taskId) {
			// Asks the im API for page 1, with up to 10 messages after the stored msgindex.
			// Entries with MessageID < 1 are skipped.
			Helper.Debug(TAG, "正在获取未读消息");
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("method", "getnewmsg"));
			data.add(new BasicNameValuePair("userid", String.valueOf(UserID)));
			data.add(new BasicNameValuePair("taskid", String.valueOf(taskId)));
			data.add(new BasicNameValuePair("page", "1"));
			data.add(new BasicNameValuePair("pagesize", "10"));
			data.add(new BasicNameValuePair("msgindex", String.valueOf(getMsgIndex())));
			
			List<String> ids = new ArrayList<String>();
			try {
				String tmp = HttpHelper.GetString(
						Config.getApi("im"), true, "", data);
				if (!TextUtils.isEmpty(tmp)) {
					JSONArray arr = new JSONArray(tmp);

					EChatMessage model;
					for (int i = 0; i < arr.length(); i++) {
						model = new EChatMessage(arr.getJSONObject(i));

						if (model != null && model.MessageID>=1) {
							ids.add(String.valueOf(model.MessageID));
							// New messages are stored and then broadcast with their MessageID,
							// DataType and MsgType. Known ones, matched by MessageID or a positive
							// MsgID, get only Body, Title and Data refreshed.
							if (!this.Exists(model.MessageID)) {
								this.Add(model);
								Helper.Debug(TAG, "发送广播.");
								Intent intent = new Intent();
								intent.setAction("com.mellatra.getNewMessage");
								intent.putExtra("MessageID", model.MessageID);
								intent.putExtra("DataType", model.DataType);
								intent.putExtra("MsgType", model.MsgType);
								mContext.sendBroadcast(intent);
							} else {
								String cond = "MessageID=" +model.MessageID;
								if(model.MsgID>0){
									cond += " OR MsgID="+model.MsgID;
								}
								this.Update(model, cond, "Body,Title,Data", "");
							}
							// The session entry counts as outgoing when UserID sent the message.
							session.Insert(model, model.FromUserID == UserID);
							// Written for each message in turn, so the cursor ends at the last
							// entry's MessageID in array order.
							setMsgIndex(model.MessageID);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Runs the poll on a new thread; the caller gets no result, only the broadcasts.
	 */
	public void getNewMessageThread(final int userid,final long taskId) {
		new Thread() {
			public void run() {
				getNewMessage(userid,taskId);
			};
		}.start();
	}

	/**
	 * Fires CallBack on a new thread without waiting for it.
	 */
	public void CallBackThread(final String actionName,final String method,final int UserID, final long MessageID, final String Value) {
		new Thread() {
			@Override
			public void run() {
				CallBack(actionName, method, UserID, MessageID, Value);
			}
			
		}.start();
	}

	/**
	 * 回调消息
	 * 
	 * @param UserID
	 *            用户ID
	 * @param MessageID
	 *            消息ID
	 * @param Value
	 *            回调内容
	 */
	public void CallBack(String actionName,String method,int UserID, long MessageID, String Value) {
		// Posts MessageID, UserID and Value to the given action and method; the reply is ignored
		// and exceptions are printed.
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("MessageID", String.valueOf(MessageID)));
		data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		data.add(new BasicNameValuePair("Value", Value));
		
		try {
			HttpHelper.invoke(actionName, method, true, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
