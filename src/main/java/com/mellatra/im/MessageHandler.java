/*
 * Dispatches incoming messages by DataType to task, chat, friend or system handlers. The handlers
 * update local task data through Task and call app.SendMessage with a numeric channel (1, 2, 4 or
 * 8) and a code, a Bundle or the message itself. When the matching screen is not already showing,
 * the task and chat handlers launch a TopToast popup and vibrate. To decide this, they compare the
 * message with the app.HashData entries "TaskTag" and "ChatTag". A system message of type 2007
 * starts a background fetch of the current user's record, with only one fetch running at a time.
 */
package com.mellatra.im;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;

import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Task;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.Helper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.TopToast;

import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class MessageHandler {
	private static final String TAG = MessageHandler.class.getSimpleName();
	private MyApplication app;
	private Context context;
	private ChatMessage chatMessage;
	private Task task;
	private Vibrator vibrator;
	/**
	 * Non-null only while a fetch is running; onPostExecute and onCancelled clear it so the next
	 * request can start.
	 */
	GetRemoteUserInfoTask getRemoteUserInfoTask = null;

	public MessageHandler(Context context) {
		this.context = context;
		app = (MyApplication) context.getApplicationContext();
		task = Task.getInstance(context);
	}

	// 判断是否处于顶层
	protected static boolean isTopActivity(Context context) {
		String packageName = context.getPackageName();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the single most recent running task is requested, and its top activity's package is
		// compared with this app's; an empty list counts as not on top.
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			if (packageName.equals(tasksInfo.get(0).topActivity
					.getPackageName()))
				return true;
		}
		return false;
	}

	// 震动提醒
	public void doVibrate() {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = { 100, 400, 100, 400 };
		// The pattern lists off and on times in milliseconds, starting with the delay: 100 off,
		// 400 on, 100 off, 400 on.
		vibrator.vibrate(pattern, -1);// -1 表示不重复
	}

	public void AnalyzeMessage(EChatMessage model) {
		// Chat types 2 and 5 and friend type 3 are handled only when addressed to the current
		// user; DataType values other than 1 to 5 are ignored.
		switch (model.DataType) {
		case 1:
			AnalyzeTaskMessage(model);
			break;
		case 2:
		case 5:
			if (app.getUserID() == model.ToUserID)
				AnalyzeChatMessage(model);
			break;
		case 3:
			if (app.getUserID() == model.ToUserID)
				AnalyzeFriendMessage(model);
			break;
		case 4:
			AnalyzeSystemMessage(model);
			break;
		}
	}

	public void AnalyzeSystemMessage(EChatMessage model) {
		Helper.Debug(TAG, "处理系统消息");
		switch (model.MsgType) {
		// Type 1007 relays its code on channel 1, and 2007 refreshes the current user's remote
		// record rather than the sender's.
		case 1007:
			app.SendMessage(1L, model.MsgType);
			break;
		case 2007:
			getRemoteUserInfo(model);
			break;
		}
	}

	/**
	 * 解析任务讯息
	 * 
	 * @param model
	 */
	public void AnalyzeTaskMessage(EChatMessage model) {
		// 格式化Data对象
		Helper.Debug(TAG, "进入任务处理模块");
		// Type 1202 is a status change: it updates the stored task and returns without ever
		// reaching channel 8.
		if (model.MsgType == 1202) {
			Helper.Debug(TAG, "更新任务状态");
			int MsgType = 0;
			// 获取Data中的Status
			int Status = -1;
			Date at = null;
			int OwnerLawyerID = 0;
			String LawTelephone = "";
			String LawyerName = "";
			try {
				// A missing field keeps its default (MsgType 0, Status -1, AcceptTime null,
				// OwnerLawyerID 0, empty strings), and a JSON error leaves every field after the
				// failing one at its default.
				MsgType = model.Data.isNull("MsgType") ? 0 : model.Data
						.getInt("MsgType");
				Status = model.Data.isNull("Status") ? -1 : model.Data
						.getInt("Status");
				at = model.Data.isNull("AcceptTime") ? null : TimeHelper
						.strToDate(model.Data.getString("AcceptTime"));
				OwnerLawyerID = model.Data.isNull("OwnerLawyerID") ? 0
						: model.Data.getInt("OwnerLawyerID");
				LawTelephone = model.Data.isNull("LawTelephone") ? ""
						: model.Data.getString("LawTelephone");
				LawyerName = model.Data.isNull("LawyerName") ? ""
						: model.Data.getString("LawyerName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The update runs only when the message names a task and carries a status.
			if (model.ItemID > 0 && Status != -1) {
				// 指定律师时: 更新接案时间、OwnerLawyerID等
				ETaskInfo item = new ETaskInfo();
				item.TaskID = model.ItemID;
				item.Status = Status;
				String _Fields = "Status";
				// Example: Data with MsgType 3007 and OwnerLawyerID 12 but no AcceptTime gets the
				// current time as AcceptTime, and the field list grows to
				// Status,OwnerLawyerID,AcceptTime,LawTelephone,FullName; otherwise only Status is
				// written.
				if (MsgType == 3007
						&& OwnerLawyerID > 0) {
					if (at == null) {
						at = TimeHelper.getDate();
					}
					item.AcceptTime = at;
					item.OwnerLawyerID = OwnerLawyerID;
					item.LawTelephone = LawTelephone;
					item.FullName = LawyerName;
					_Fields += ",OwnerLawyerID,AcceptTime,LawTelephone,FullName";
				}
				task.Update(item, "", _Fields, "");
				Bundle data = new Bundle(); // 广播
				data.putInt("Method", 3006);
				data.putInt("TaskID", item.TaskID);
				// Channel 2 receives Method 3006 with the TaskID so listeners can reload that
				// task.
				app.SendMessage(2L, data);
				Helper.Debug(TAG, "通知更新任务状态 " + item.TaskID + "_" + Status);
			}
			return;
		}
		// Task messages other than 1202 are handled only for the current user.
		if (model.ToUserID != app.getUserID()) {
			return;
		}
		Object obj = app.HashData.get("TaskTag");
		// The popup appears when no task screen tag is stored or the tag differs from GroupID
		// (compared ignoring case); the message is sent on channel 8 either way.
		if (obj == null
				|| (!String.format("%1$s", model.GroupID).equalsIgnoreCase(
						obj.toString()))) {
			// 导入提示框架
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("Message", model.Body);
			intent.putExtra("Title", model.FromUserName);
			intent.putExtra("Icon",
					Config.getUserFaceUrl(model.FromUserID));
			// TopToast receives the target activity name and the TaskID and PageIndex 1 extras
			// needed to open that task.
			intent.setClass(context, TopToast.class);
			intent.putExtra("className",
					"com.mellatra.lawyer.task.TaskDetailsActivity");
			Bundle data = new Bundle();
			data.putInt("TaskID", model.GroupID);
			data.putInt("PageIndex", 1);
			intent.putExtras(data);
			context.startActivity(intent);
			doVibrate();
			// 将新消息状态NewState设置成1。
			task.SetNewMsg(model.GroupID, 1);
			// 通知分页UI新消息到来。
			app.SendMessage(2L, 3006);
		}
		Helper.Debug(TAG, "发消息");
		// 发送消息。
		app.SendMessage(8L, model);
	}

	/**
	 * 处理私聊消息
	 * 
	 * @param model
	 */
	public void AnalyzeChatMessage(EChatMessage model) {
		// No popup appears while the app is in the background. In the foreground, it is suppressed
		// only when ChatTag equals FromUserID, GroupID, DataType and ItemID joined as text.
		// Example: 15, 0, 2 and 7 give the key "15027".
		if (isTopActivity(context)) {
			// 如果当前不是正在聊天窗口中。则启动通知。
			Object obj = app.HashData.get("ChatTag");
			if (obj == null
					|| !String.format("%1$s%2$s%3$s%4$s", model.FromUserID,
							model.GroupID, model.DataType, model.ItemID)
							.equals(obj.toString())) {
				// 导入提示框架
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("Message", model.Body);
				intent.putExtra("Title", model.FromUserName);
				intent.putExtra("Icon",
						Config.getUserFaceUrl(model.FromUserID));
				intent.setClass(context, TopToast.class);
				intent.putExtra("className", DialogActivity.class.getName());
				Bundle data = new Bundle();
				data.putInt("DestUserID", model.FromUserID);
				data.putString("DestUserName", model.FromUserName);
				data.putInt("GroupID", model.GroupID);
				data.putInt("DataType", model.DataType);
				data.putInt("ItemID", model.ItemID);
				intent.putExtras(data);
				context.startActivity(intent);
				doVibrate();
			}
		}
		// 发送消息。
		app.SendMessage(8L, model);
	}

	/**
	 * 新的好友关系
	 * 
	 * @param model
	 */
	public void AnalyzeFriendMessage(EChatMessage model) {
		// Friend message types 1101 to 1103 are stored through Friend.RequestMessage, and then
		// code 10701 goes out on channel 4.
		switch (model.MsgType) {
		case 1101:
		case 1102:
		case 1103:
			Friend.RequestMessage(context, model);
			app.SendMessage(4L, 10701);
			break;
		}
	}

	public void getRemoteUserInfo(EChatMessage model) {
		// A request that arrives while a fetch is running is dropped, not queued.
		if (getRemoteUserInfoTask == null) {
			getRemoteUserInfoTask = new GetRemoteUserInfoTask(model);
			getRemoteUserInfoTask.execute();
		}
	}

	class GetRemoteUserInfoTask extends AsyncTask<Void, Void, Boolean> {
		EChatMessage model;

		public GetRemoteUserInfoTask(EChatMessage model) {
			this.model = model;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean flag = false;
			try {
				Lawyer l = Lawyer.getInstance(context);
				// The fetch succeeds only when the remote lookup returns a non-null record; an
				// exception counts as failure.
				if (l.getRemoteItem(app.getUserID()) != null)
					flag = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return flag;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The field is cleared first so a later 2007 message can start a new fetch; only
			// success sends 10801 on channel 1.
			getRemoteUserInfoTask = null;
			if (result == true)
				app.SendMessage(1L, 10801);
		}

		@Override
		protected void onCancelled() {
			getRemoteUserInfoTask = null;
		}
	}
}
