/*
 * Stores friend relations in the Friend table of UserInfo.db and keeps them in step with the
 * server's Friend endpoints. Each row is written from the UserID side, with Status 1 for a pending
 * request, 2 for an accepted friend and 3 for a rejected one, as set by doAdd, doAccept, doReject
 * and RequestMessage. Reads go through query and writes through execSQL or Insert, all holding the
 * Friend.class lock. Insert replaces any row with the same FriendID, so repeated messages or
 * replies update a row rather than duplicate it. Action replies from invoke change local rows only
 * when their Code is 200.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EChatMessage;
import com.mellatra.model.EFriend;
import com.mellatra.model.EMessage;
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

/**
 * 好友（UserInfo.db 的 Friend 表 + 服务器 Friend 接口）。每行从 UserID 一方记录：UserID 发起或拥有，PeerUserID 为对方
 */
public class Friend {
	private static final String TAG = "Friend";
	private final String DATABASE_TABLE = "Friend";
	private final int TABLE_VERSION = 1;
	private Context mContext;
	private DBHelper dbHelper;

	/**
	 * Shares the UserInfo database file, so the table version is tracked by table name inside that
	 * file; creation is tried again on the next construction if CreateTable fails.
	 */
	public Friend(Context context) {
		mContext = context;
		dbHelper = new DBHelper(context, UserInfo.DATABASE_NAME, null, UserInfo.DATABASE_VERSION);
		synchronized (Friend.class) {
			if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
				if (dbHelper.CreateTable(EFriend.class)) {
					dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
				}
			}
		}
	}

	/**
	 * Condition is inserted as raw SQL and args bind its ? marks in order; results are sorted by
	 * initial letter, then by nickname.
	 */
	private List<EFriend> query(String Condition, String... args) {
		synchronized (Friend.class) {
			List<EFriend> result = new ArrayList<EFriend>();
			SQLiteDatabase db = dbHelper.get();
			Cursor c = db.rawQuery("SELECT * FROM [" + DATABASE_TABLE + "] WHERE " + Condition
					+ " ORDER BY [Alif] asc,[NickName] asc", args);
			while (c.moveToNext()) {
				result.add(new EFriend(c));
			}
			c.close();
			db.close();
			return result;
		}
	}

	private void execSQL(String Sql, Object... args) {
		synchronized (Friend.class) {
			SQLiteDatabase db = dbHelper.get();
			db.execSQL(Sql, args);
			db.close();
		}
	}

	/**
	 * 好友列表（Status 2）
	 */
	public List<EFriend> getItems(int UserID) {
		return query("[UserID]=? AND [Status]=2", String.valueOf(UserID));
	}

	/**
	 * 我与对方的关系（我发起的或已接受的）
	 */
	public EFriend getItem(int UserID, int PeerUserID) {
		List<EFriend> list = query("[UserID]=? AND [PeerUserID]=?", String.valueOf(UserID), String.valueOf(PeerUserID));
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * 对方发给我的、待验证的请求
	 */
	public EFriend getVerifyItem(int UserID, int PeerUserID) {
		// Same lookup as getItem with the two ids swapped, so it finds the row the peer wrote with
		// this user as PeerUserID.
		List<EFriend> list = query("[UserID]=? AND [PeerUserID]=?", String.valueOf(PeerUserID), String.valueOf(UserID));
		return list.size() > 0 ? list.get(0) : null;
	}

	public boolean Exists(int UserID, int PeerUserID) {
		EFriend item = getItem(UserID, PeerUserID);
		// Only an accepted row written from UserID's side counts; a pending request, or a row
		// stored only from the peer's side, gives false.
		return item != null && item.Status == 2;
	}

	/**
	 * 按 FriendID 新增或更新
	 */
	public void Insert(EFriend model) {
		// A missing or "#" initial is recomputed from NickName so ordering by [Alif] follows the
		// name.
		if (TextUtils.isEmpty(model.Alif) || model.Alif.equals("#"))
			model.Alif = EFriend.getAlif(model.NickName);
		if (model.Updated == null)
			model.Updated = TimeHelper.getDate();
		synchronized (Friend.class) {
			// Delete then create acts as an upsert keyed on FriendID. The outer lock keeps both
			// steps together, and the same thread re-enters the nested lock in execSQL.
			execSQL("DELETE FROM [" + DATABASE_TABLE + "] WHERE [FriendID]=?", model.FriendID);
			dbHelper.CreateItem(model);
		}
	}

	public void setNickName(int FriendID, String NickName) {
		// Alif is recomputed with the nickname so the list order follows the new name.
		execSQL("UPDATE [" + DATABASE_TABLE + "] SET [NickName]=?,[Alif]=? WHERE [FriendID]=?", NickName,
				EFriend.getAlif(NickName), FriendID);
	}

	/**
	 * 从服务器取好友列表替换本地好友
	 */
	public void getRemoteItems(int UserID) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		try {
			// Parsing happens before the delete, so a failed request leaves existing friends in
			// place.
			JSONArray array = new JSONArray(HttpHelper.invoke("Friend", "GetItems", true, data));
			synchronized (Friend.class) {
				// Only this user's accepted rows are cleared; pending and rejected requests
				// survive the sync.
				execSQL("DELETE FROM [" + DATABASE_TABLE + "] WHERE [UserID]=? AND [Status]=2", UserID);
				for (int i = 0; i < array.length(); i++) {
					Insert(new EFriend(array.getJSONObject(i)));
				}
			}
			Helper.Debug(TAG, String.format("取到好友 %1$d 个", array.length()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public EMessage DeleteRemoteItem(int UserID, int PeerUserID) {
		EMessage msg = invoke("Delete", UserID, PeerUserID);
		// Local rows are removed only after the server confirms with Code 200.
		if (msg != null && msg.Code == 200)
			DeleteItem(UserID, PeerUserID);
		return msg;
	}

	private void DeleteItem(int UserID, int PeerUserID) {
		// Removes the relation in both directions; for example, user 5 and peer 9 deletes rows
		// (5,9) and (9,5).
		execSQL("DELETE FROM [" + DATABASE_TABLE + "] WHERE ([UserID]=? AND [PeerUserID]=?) OR ([UserID]=? AND [PeerUserID]=?)",
				UserID, PeerUserID, PeerUserID, UserID);
	}

	private EMessage invoke(String method, int UserID, int PeerUserID) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		data.add(new BasicNameValuePair("PeerUserID", String.valueOf(PeerUserID)));
		String tmp = HttpHelper.invoke("Friend", method, true, data);
		// Returns null both for an empty reply and for one that is not a JSON object, so callers
		// must check for null before reading Code.
		if (TextUtils.isEmpty(tmp))
			return null;
		try {
			return new EMessage(new JSONObject(tmp));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 请求（成功时记下 Status 的关系行；ItemID 为 FriendID）
	 */
	private EMessage doAction(String method, int UserID, int PeerUserID, int Status) {
		EMessage msg = invoke(method, UserID, PeerUserID);
		if (msg != null && msg.Code == 200) {
			EFriend item = new EFriend();
			// The server's ItemID becomes the local FriendID, so later messages about the same
			// relation overwrite this row.
			item.FriendID = msg.ItemID;
			item.UserID = UserID;
			item.PeerUserID = PeerUserID;
			item.Status = Status;
			item.Created = TimeHelper.getDate();
			item.Updated = item.Created;
			Insert(item);
		}
		return msg;
	}

	/**
	 * 加好友（等待对方验证）
	 */
	public EMessage doAdd(int UserID, int PeerUserID) {
		return doAction("Add", UserID, PeerUserID, 1);
	}

	public EMessage doAccept(int UserID, int PeerUserID) {
		return doAction("Accept", UserID, PeerUserID, 2);
	}

	public EMessage doReject(int UserID, int PeerUserID) {
		return doAction("Reject", UserID, PeerUserID, 3);
	}

	/**
	 * 失败回复：404 表示对方不存在，删除本地关系；其它在后台重新同步好友列表
	 */
	public void AnalyzeFailure(EMessage msg, final int UserID, int PeerUserID) {
		// msg must not be null here. A 404 drops both directions locally; any other code starts a
		// background resync of this user's accepted friends.
		if (msg.Code == 404) {
			DeleteItem(UserID, PeerUserID);
		} else {
			new Thread() {
				public void run() {
					getRemoteItems(UserID);
				}
			}.start();
		}
	}

	/**
	 * 处理好友消息（1101 请求，1102 已接受，1103 已拒绝），Data 带 FriendID、UserID（发起方）、PeerUserID。
	 * 收到好友请求时返回 1204（应查看请求人的资料），否则返回 0
	 */
	public static int RequestMessage(Context context, EChatMessage model) {
		JSONObject data = model.Data;
		if (data == null)
			return 0;
		EFriend item = new EFriend();
		item.FriendID = data.optInt("FriendID");
		item.UserID = data.optInt("UserID");
		item.PeerUserID = data.optInt("PeerUserID");
		// Only a new request (1101) carries the sender's nickname; NickName stays null for 1102
		// and 1103. Any MsgType other than 1102 or 1103 maps to Status 1.
		item.NickName = model.MsgType == 1101 ? model.FromUserName : null;
		item.Status = model.MsgType == 1102 ? 2 : (model.MsgType == 1103 ? 3 : 1);
		item.Created = model.Created == null ? TimeHelper.getDate() : model.Created;
		item.Updated = TimeHelper.getDate();
		// optInt yields 0 for missing keys, so a message lacking any of the three ids is dropped
		// before anything is written.
		if (item.FriendID < 1 || item.UserID < 1 || item.PeerUserID < 1)
			return 0;
		new Friend(context).Insert(item);
		// Example: MsgType 1101 stores a Status 1 row and returns 1204; 1102 stores Status 2 and
		// returns 0.
		return model.MsgType == 1101 ? 1204 : 0;
	}
}
