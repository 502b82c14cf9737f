/*
 * Receives Umeng push payloads, parses the "body" extra as JSON into a UMessage, and branches on
 * its after_open value. For "go_activity" it may update the stored task's status, and for
 * task-detail targets it also sends a refresh request under key 2. For "go_custom" with a MsgType
 * extra it hands off to AnalyzeChatMessage, which stores and announces a chat message addressed to
 * the current user. For "go_app" it targets MainActivity. onCreate must run before onMessage
 * because it sets app, chatMessage and task, and any exception inside onMessage is only printed,
 * so that push shows no notification.
 */
package com.mellatra.lawyer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;
import com.mellatra.Fetch;
import com.mellatra.MyApplication;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Task;
import com.mellatra.lawyer.task.TaskDetailsActivity;
import com.mellatra.lawyer.user.MainActivity;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.TimeHelper;

import org.json.JSONObject;

public class MyPushIntentService extends UmengBaseIntentService{
	private static final String TAG="MyPushIntentService";
	private Context context;
	private MyApplication app;
	private ChatMessage chatMessage;
	private Task task;
	
	/**
	 * Passes the Bundle to the application under a numeric key; this service uses key 2 after task
	 * pushes, 8 after each stored chat message and 4 after the 1101–1103 chat types.
	 */
	public void SendMessage(long key,Bundle data){
		app.SendMessage(key, data);
	}
	
	public MyPushIntentService() {
		super();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		app = (MyApplication) getApplication();
		chatMessage=new ChatMessage(this);
		task=new Task(this);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent){
		super.onMessage(context, intent);
		// Kept in a field so AnalyzeChatMessage, which gets no Context parameter, can build its
		// intents.
		this.context=context;
		try{
			String message = intent.getStringExtra("body");
			JSONObject JsonData=new JSONObject(message);
			UMessage msg=new UMessage(JsonData);
			int NoticeID=1;
			app.setID(-1);
			Intent _intent=null;
			boolean showNotification=true;
			if (msg.after_open.equals("go_activity")){
				_intent= new Intent();
				Fetch.Debug(TAG,"Flags=" + _intent.getFlags());
				_intent.setClassName(context, msg.activity);				
				Fetch.Debug(TAG,msg.activity);
				// A missing extra defaults to 0, while a non-numeric one throws
				// NumberFormatException, which the outer catch prints before any notification is
				// shown.
				int _Status = msg.extra.containsKey("Status")?Integer.parseInt(msg.extra.get("Status")):0;
				int _TaskID = msg.extra.containsKey("TaskID")?Integer.parseInt(msg.extra.get("TaskID")):0;
				int msgType = msg.extra.containsKey("MsgType")?Integer.parseInt(msg.extra.get("MsgType")):0;
				_intent.putExtra("TaskID", _TaskID);
				Fetch.Debug(TAG,msg.activity);
				// The stored task is changed only when both TaskID and Status are positive.
				if (_TaskID>0&&_Status>0){
					ETaskInfo item = new ETaskInfo();
					item.TaskID = _TaskID;
					item.Status = _Status;
					Fetch.Debug(TAG, "更新任务状态" + item.Status);
					// 更新辅助字段
					String _Fields = "Status,LastUpdated";
					// Bit test: OR-ing 0x04 leaves Status unchanged only if that bit is already
					// set, e.g. 5 (0101) passes but 3 (0011) becomes 7 and fails; on a pass
					// AcceptTime is stamped and added to the updated fields.
					if ((item.Status | 0x04) == item.Status) {
						item.AcceptTime = TimeHelper.getDate();
						_Fields += ",AcceptTime";
					}					
					item.LastUpdated = null;
					task.Update(item, "", _Fields, "");
				}
				Fetch.Debug(TAG,msg.activity);
				if (msg.activity.contains("com.mellatra.lawyer.task.TaskDetailsActivity")){
					// MsgType 9 suppresses the notification, but the refresh message below is
					// still sent.
					if (msgType==9){
						showNotification=false;
					}
					Fetch.Debug(TAG,msg.activity);
					Bundle bun=new Bundle();
					bun.putInt("Method", 3003);
					bun.putInt("TaskID", _TaskID);
					SendMessage(2L,bun);
				}
			}else if(msg.after_open.equals("go_custom")){
				showNotification=true;
				if (msg.extra.containsKey("MsgType")){
					AnalyzeChatMessage(msg,JsonData);
					// Returns early so the shared notification below is skipped;
					// AnalyzeChatMessage posts its own.
					return;
				}else if (msg.extra.containsKey("Method")){
				}
			}else if (msg.after_open.equals("go_app")){
				_intent = new Intent(context, MainActivity.class);
				_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
			// For "go_custom" without MsgType, _intent is still null when it reaches
			// Fetch.NotificationMessage.
			if (showNotification){
				Fetch.NotificationMessage(this, NoticeID, msg.ticker, msg.title, msg.text, _intent);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	/***
	 * 解析聊天消息	
	 * @param msg
	 * @param JsonData
	 */
	private void AnalyzeChatMessage(UMessage msg, JSONObject JsonData) {
		Intent _intent = null;
		boolean showNotification = true;
		try {			
			// Only the "extra" object is parsed as the chat message; a message whose ToUserID
			// differs from the current user is neither stored nor announced.
			EChatMessage chatMsg= chatMessage.ReceiveMessage(JsonData.getJSONObject("extra").toString());
			if (chatMsg.ToUserID == app.getUserID()) {
				chatMessage.Insert(chatMsg);
				if (chatMsg.GroupID > 0) {
					task.SetNewMsg(chatMsg.GroupID, 1);
				}
				// The group id doubles as the notification id, so all messages of one group share
				// a single id.
				int NoticeID = chatMsg.GroupID;
				// 通知外部可以停止刷新并重新加载消息
				Bundle bun=new Bundle();
				bun.putInt("Method", 5101);
				bun.putLong("MessageID", chatMsg.MessageID);
				bun.putLong("FromUserID", chatMsg.FromUserID);
				bun.putLong("GroupID", chatMsg.GroupID);
				SendMessage(8L, bun);
				int result = 0;
				int _UserID = 0;
				Fetch.Debug(TAG, "MsgType=" + chatMsg.MsgType);
				Fetch.Debug(TAG, "GroupID=" + chatMsg.GroupID);
				// Type 1 opens page 1 of the group's task details, types 1101–1103 go through
				// Friend.RequestMessage, and 2007 reloads user info; any other type leaves _intent
				// null.
				switch (chatMsg.MsgType) {
				case 1:
					_intent=new Intent(context,TaskDetailsActivity.class);
					_intent.putExtra("PageIndex", 1);
					_intent.putExtra("TaskID", chatMsg.GroupID);
					_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// The data Uri differs per task, and Intent.filterEquals compares data, so
					// intents for different tasks do not compare equal.
					Uri _uri=Uri.parse("TaskID="+chatMsg.GroupID+"&PageIndex=1");
					_intent.setData(_uri);
					break;
				case 1101:
				case 1102:
				case 1103:
					result = Friend.RequestMessage(this, chatMsg);
					// Type 1101 reads UserID and the other two read PeerUserID; a missing key
					// throws JSONException after the message was already stored and broadcast.
					if (chatMsg.MsgType==1101){
						_UserID=chatMsg.Data.getInt("UserID");
					}else{
						_UserID=chatMsg.Data.getInt("PeerUserID");
					}	
					_intent = new Intent(context , ChatFriendNewActivity.class);
					_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					showNotification=true;
					// 通知外部可以停止刷新
					Bundle _data=new Bundle();
					_data.putInt("Method", 10701);
					SendMessage(4L, _data);
					break;
				case 2007:
					_intent=new Intent(context,UserInfoActivity.class);
					_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					_intent.putExtra("Reload", true);
					break;
				}
				// result stays 0 unless Friend.RequestMessage ran, so only types 1101–1103 can
				// reach 1204, which replaces the intent with the details screen for _UserID.
				switch (result) {
				case 1204:
					showNotification = true;
					_intent = new Intent(context, ChatUserDetailsActivity.class);
					_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					_intent.putExtra("UserID", _UserID);
					break;
				}				
				Fetch.Debug(TAG, String.format("来自%1$s的消息", chatMsg.FromUserID));
				Fetch.Debug(TAG, String.format("GroupID=%1$s", chatMsg.GroupID));
				if (showNotification) {
					Fetch.NotificationMessage(this, NoticeID, msg.ticker, msg.title, msg.text, _intent);
				}
			}						
		}catch(Exception e){
			e.printStackTrace();
		}
		return;
	}
	
}
