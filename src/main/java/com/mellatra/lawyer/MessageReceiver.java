/*
 * Receives MiPush pass-through messages and command results, and routes each message payload to
 * task, chat, friend or system handling. onReceiveMessage parses the JSON content into an
 * EChatMessage and hands it to GetMessageTask, which refetches the message by MessageID off the
 * main thread and then calls AnalyzeMessage on the main thread; AnalyzeMessage dispatches on
 * DataType to the four Analyze methods. The handlers variously store or update local data, open a
 * target screen when the push was shown as a notification, show a TopToast banner and vibrate for
 * an in-app delivery, and post updates through app.SendMessage. The context, data-access and app
 * fields are assigned on each onReceiveMessage and read later by the background tasks' completion
 * callbacks. onCommandResult logs the outcome of registration, alias, topic and accept-time
 * commands, sends the registration id to the server, and retries a failed alias a bounded number
 * of times.
 */
package com.mellatra.lawyer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.MyApplication;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Task;
import com.mellatra.bll.UserInfo;
import com.mellatra.bll.UserOrg;
import com.mellatra.lawshop.ConsultDialogActivity;
import com.mellatra.lawyer.task.TaskDialogActivity;
import com.mellatra.lawyer.user.MainActivity;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.Helper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.TopToast;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler methods take no context or app parameters and read the instance fields below, so
 * onReceiveMessage must assign them before any Analyze method runs.
 */
public class MessageReceiver extends PushMessageReceiver {

    private static final String TAG = MessageReceiver.class.getSimpleName();
    /**
     * Assigned on every onReceiveMessage call together with the three fields below; the async
     * tasks read these fields when they finish, so they see the values from the latest call.
     */
    private Context context;
    private ChatMessage chatMessage;
    private Task task;
    private MyApplication app;
    /**
     * Static, so the retry count is shared by all instances of this receiver; a successful
     * set-alias result resets it to 0 and each delayed retry adds 1.
     */
    private static int reSetAliasNum = 0;


    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        this.context = context;
        chatMessage = ChatMessage.getInstance(context);
        task = Task.getInstance(context);
        app = (MyApplication) context.getApplicationContext();
        Log.v(TAG, "onReceiveMessage is called. " + message.toString());
        Log.v(TAG, message.getContent());
        EChatMessage _chatMsg = null;
        // Content that new JSONObject rejects, or a JSONException from the EChatMessage
        // constructor, leaves _chatMsg null, and the message is dropped after the stack trace.
        try {
            _chatMsg = new EChatMessage(new JSONObject(message.getContent()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (_chatMsg != null) {
            // 始终从服务器获取完整消息
            _chatMsg.IsLongText = true;
            // Because IsLongText was just set to true, this test always takes the first branch, so
            // every message is analysed only after GetMessageTask completes.
            if (_chatMsg.IsLongText){
                new GetMessageTask().execute(message, _chatMsg);
            }else{
                AnalyzeMessage(message,_chatMsg);
            }
        }
    }

    /**
     * DataType 1 goes to tasks, 2 and 5 to chat, 3 to friends and 4 to system messages; any other
     * value is ignored. Chat and friend messages are processed only when ToUserID equals
     * app.getUserID(), while the task and system handlers make their own recipient checks for some
     * message types.
     */
    private void AnalyzeMessage(MiPushMessage message, EChatMessage _chatMsg) {
        switch (_chatMsg.DataType) {
            case 1:
                AnalyzeTaskMessage(message, _chatMsg);
                break;
            case 2:
            case 5:
                if (app.getUserID() == _chatMsg.ToUserID) {
                    AnalyzeChatMessage(message, _chatMsg);
                }
                break;
            case 3:
                if (app.getUserID() == _chatMsg.ToUserID) {
                    AnalyzeFriendMessage(message, _chatMsg);
                }
                break;
            case 4:
                AnalyzeSystemMessage(message, _chatMsg);
                break;
        }
    }

    /**
     * The params must be the MiPushMessage followed by the EChatMessage, in that order; the server
     * copy found by MessageID replaces the pushed one before AnalyzeMessage runs.
     */
    class GetMessageTask extends AsyncTask<Object, Void, Boolean> {

        MiPushMessage message;
        EChatMessage chatMsg;

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                message = (MiPushMessage) params[0];
                chatMsg = (EChatMessage) params[1];
                // If the server returns null or getRemoteItem throws, chatMsg keeps the pushed
                // copy, so a failed fetch still gets analysed.
                EChatMessage _tmp = chatMessage.getRemoteItem(chatMsg.MessageID);
                if (_tmp == null)
                    _tmp = chatMsg;
                chatMsg = _tmp;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is always true and onPostExecute ignores it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AnalyzeMessage(message, chatMsg);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Codes not listed here are ignored. 2201, 1007 and 1009 each end by calling app.SendMessage
     * with first argument 1L; 1102 and 1103 only call UserOrg.getRemoteItemThread and show UI; for
     * 2007 the post happens in GetRemoteUserInfoTask.
     */
    private void AnalyzeSystemMessage(MiPushMessage message, EChatMessage _chatMsg) {
        Fetch.Debug(TAG, "处理系统消息");
        switch (_chatMsg.MsgType) {
            case 2007://获取远程信息
                getRemoteUserInfo(message, _chatMsg);
                break;
            case 2201: {
                if (message.isNotified()) {
                    // A receiver is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed for
                    // startActivity here and in every launch below; CLEAR_TOP removes activities
                    // above an existing instance of the target.
                    Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
                    notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    notifyIntent.putExtra("MsgID", _chatMsg.MessageID);
                    notifyIntent.putExtra("Method", 2201);
                    notifyIntent.setClass(context, MainActivity.class);
                    context.startActivity(notifyIntent);
                }else {
                    // When the push was not shown as a notification, the only feedback is
                    // vibration; the bundle below is posted in both cases.
                    doVibrate();
                }
                Bundle data1 = new Bundle();
                data1.putInt("Method", 2201);
                data1.putLong("MessageID", _chatMsg.MessageID);
                app.SendMessage(1L, data1);
            }
            break;
            case 1007: {
                // Logout(0) runs before the bundle is posted and before MainActivity is launched,
                // in both branches.
                app.Logout(0);
                Bundle data = new Bundle();
                data.putInt("Method", 1007);
                data.putLong("MessageID", _chatMsg.MessageID);
                if (message.isNotified()) {
                    Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
                    notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    notifyIntent.putExtra("MsgID", _chatMsg.MessageID);
                    notifyIntent.putExtra("Method", 1007);
                    notifyIntent.setClass(context, MainActivity.class);
                    context.startActivity(notifyIntent);
                    // Both branches post the same bundle; the notified branch launches
                    // MainActivity with MsgID and Method extras first.
                    app.SendMessage(1L, data);
                } else {
                    app.SendMessage(1L, data);
                }
            }
            break;
            case 1102:
            case 1103: {
                // Unlike the other system codes, these two act only when ToUserID equals
                // app.getUserID(); getRemoteItemThread receives app.getUserid(), a different
                // getter from the one compared.
                if (_chatMsg.ToUserID==app.getUserID()) {
                    UserOrg.getInstance(context).getRemoteItemThread(app.getUserid());
                    if (message.isNotified()) {
                        Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
                        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        notifyIntent.setClassName(context.getPackageName(), "com.mellatra.org.MyOrgActivity");
                        context.startActivity(notifyIntent);//启动我的机构窗口
                    }else if (app.HashData.get("UserInfo") == null) {
                        Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
                        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        notifyIntent.putExtra("Message", _chatMsg.Body);
                        notifyIntent.putExtra("Title", _chatMsg.FromUserName);
                        // Icon here is the launcher drawable's resource id, whereas the task and
                        // chat banners pass the value of Config.getUserFaceUrl, so TopToast
                        // receives this extra in two forms.
                        notifyIntent.putExtra("Icon", R.drawable.ic_launcher);
                        notifyIntent.setClass(context, TopToast.class);
                        notifyIntent.putExtra("className", "com.mellatra.org.MyOrgActivity");
                        context.startActivity(notifyIntent);
                        doVibrate();
                    }
                }
            }
            break;
            case 1009: {
                Bundle data = new Bundle();
                data.putInt("Method", 1009);
                data.putLong("MessageID", _chatMsg.MessageID);
                app.SendMessage(1L, data);
            }
            break;
        }
    }

    /**
     * At most one lookup runs per receiver instance: while getRemoteUserInfoTask is set, a further
     * call returns without queuing, so that message shows no screen or banner.
     */
    public void getRemoteUserInfo(MiPushMessage message, EChatMessage _chatMsg) {
        if (getRemoteUserInfoTask == null) {
            getRemoteUserInfoTask = new GetRemoteUserInfoTask(message, _chatMsg);
            getRemoteUserInfoTask.execute();
        }
    }

    /**
     * Non-null only while a lookup is running; cleared in both onPostExecute and onCancelled so a
     * later call can start a new one.
     */
    GetRemoteUserInfoTask getRemoteUserInfoTask = null;

    class GetRemoteUserInfoTask extends AsyncTask<Void, Void, Boolean> {

        MiPushMessage message;
        EChatMessage model;

        public GetRemoteUserInfoTask(MiPushMessage message, EChatMessage _chatMsg) {
            this.message = message;
            this.model = _chatMsg;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            try {
                // True only when getRemoteItem returns non-null for app.getUserID(); a null or an
                // exception gives false, which suppresses all UI and the post below.
                result = Lawyer.getInstance(context).getRemoteItem(app.getUserID()) != null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared first, whatever the result, so the next 2007 message can start a new lookup.
            getRemoteUserInfoTask = null;
            if (result) {
                if (message.isNotified()) {
                    Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
                    notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    notifyIntent.setClass(context, UserInfoActivity.class);
                    context.startActivity(notifyIntent);
                } else if (app.HashData.get("UserInfo") == null) {
                    Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
                    notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    notifyIntent.putExtra("Message", model.Body);
                    notifyIntent.putExtra("Title", model.FromUserName);
                    notifyIntent.putExtra("Icon", R.drawable.ic_launcher);
                    notifyIntent.setClass(context, TopToast.class);
                    notifyIntent.putExtra("className", UserInfoActivity.class.getName());
                    context.startActivity(notifyIntent);
                    doVibrate();
                }
                // Sent on every successful lookup, whether or not a screen or banner was shown.
                app.SendMessage(1L, 10801);
            }
        }

        @Override
        protected void onCancelled() {
            getRemoteUserInfoTask = null;
        }
    }

    /**
     * The message is inserted before the MsgType check, so every addressed DataType 3 message is
     * stored even when its MsgType is not 1101, 1102 or 1103 and nothing else happens.
     */
    private void AnalyzeFriendMessage(MiPushMessage message, EChatMessage _chatMsg) {
        Helper.Debug(TAG, "推送消息收到插入会话");
        chatMessage.Insert(_chatMsg);
        try {
            switch (_chatMsg.MsgType) {
                case 1101:
                case 1102:
                case 1103: {
                    // RequestMessage runs before the peer id is read, so a missing or non-integer
                    // key makes getInt throw JSONException after it has run, and the launch,
                    // banner and post below are skipped.
                    Friend.RequestMessage(context, _chatMsg);
                    int PeerUserID = 0;
                    // The peer id comes from Data key UserID for 1101 and from PeerUserID for 1102
                    // and 1103.
                    if (_chatMsg.MsgType == 1101) {
                        PeerUserID = _chatMsg.Data.getInt("UserID");
                    } else {
                        PeerUserID = _chatMsg.Data.getInt("PeerUserID");
                    }
                    if (message.isNotified()) {
                        Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
                        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        notifyIntent.putExtra("UserID", PeerUserID);
                        notifyIntent.setClass(context, ChatFriendNewActivity.class);
                        context.startActivity(notifyIntent);
                    } else if (app.HashData.get("NewFriend") == null) {
                        Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
                        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        notifyIntent.putExtra("Message", _chatMsg.Body);
                        notifyIntent.putExtra("Title", _chatMsg.FromUserName);
                        notifyIntent.putExtra("Icon", R.drawable.ic_launcher);
                        notifyIntent.setClass(context, TopToast.class);
                        notifyIntent.putExtra("className", ChatFriendNewActivity.class.getName());
                        context.startActivity(notifyIntent);
                        doVibrate();
                    }
                    // Posted after either branch, and also when a NewFriend entry in HashData
                    // suppressed the banner.
                    app.SendMessage(4L, 10701);
                }
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * MsgType 1202 updates a task through task.Update with no recipient check; every other MsgType
     * is handled as a task conversation message and only when ToUserID equals app.getUserID().
     */
    private void AnalyzeTaskMessage(MiPushMessage message, EChatMessage _chatMsg) {
        Fetch.Debug(TAG, "进入任务处理模块");
        if (_chatMsg.MsgType == 1202) {//更新任务状态
            Fetch.Debug(TAG, "更新任务状态");
            int iMsgType = 0;
            int iStatus = -1;
            int iOwnerLawyerID = 0;
            Date dAcceptTime = null;
            String sLawTelephone = "";
            String sLawyerName = "";
            try {
                // isNull is true for both a missing key and JSON null, so either gives the
                // default. The reads share one try, so a JSONException, such as from a non-numeric
                // Status, leaves that field and every later one at its default; Status then stays
                // -1 and the update below is skipped.
                iMsgType = _chatMsg.Data.isNull("MsgType") ? 0 : _chatMsg.Data.getInt("MsgType");
                iStatus = _chatMsg.Data.isNull("Status") ? -1 : _chatMsg.Data.getInt("Status");
                dAcceptTime = _chatMsg.Data.isNull("AcceptTime") ? null : TimeHelper.strToDate(_chatMsg.Data.getString("AcceptTime"));
                iOwnerLawyerID = _chatMsg.Data.isNull("OwnerLawyerID") ? 0 : _chatMsg.Data.getInt("OwnerLawyerID");
                sLawTelephone = _chatMsg.Data.isNull("LawTelephone") ? "" : _chatMsg.Data.getString("LawTelephone");
                sLawyerName = _chatMsg.Data.isNull("LawyerName") ? "" : _chatMsg.Data.getString("LawyerName");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Both a positive ItemID and a Status value are required; without them only the
            // notification launch below can still happen.
            if (_chatMsg.ItemID > 0 && iStatus != -1) {
                ETaskInfo _taskInfo = new ETaskInfo();
                _taskInfo.TaskID = _chatMsg.ItemID;
                _taskInfo.Status = iStatus;
                String sColumns = "Status";
                // Only when the inner MsgType is 3007 and OwnerLawyerID is positive are owner,
                // accept time, telephone and name filled too, with a missing AcceptTime replaced
                // by TimeHelper.getDate(). Example: MsgType 3007, Status 2 and OwnerLawyerID 15
                // give the column list Status,OwnerLawyerID,AcceptTime,LawTelephone,FullName; with
                // OwnerLawyerID 0 the list is just Status.
                if (iMsgType == 3007 && iOwnerLawyerID > 0) {
                    if (dAcceptTime == null)
                        dAcceptTime = TimeHelper.getDate();
                    _taskInfo.AcceptTime = dAcceptTime;
                    _taskInfo.OwnerLawyerID = iOwnerLawyerID;
                    _taskInfo.LawTelephone = sLawTelephone;
                    _taskInfo.FullName = sLawyerName;
                    sColumns += ",OwnerLawyerID,AcceptTime,LawTelephone,FullName";
                }

                // sColumns lists the ETaskInfo fields filled above; the other two string arguments
                // are passed empty.
                task.Update(_taskInfo, "", sColumns, "");
                Bundle data1 = new Bundle();
                data1.putInt("Method", 3006);
                data1.putInt("TaskID", _taskInfo.TaskID);
                data1.putInt("ItemID", _taskInfo.TaskID);
                app.SendMessage(2L, data1);
                Fetch.Debug(TAG, "通知更新任务状态 " + _taskInfo.TaskID + "_" + iStatus);
            }

            // This launch does not depend on the update above, so it happens even when Status was
            // missing; SetNewMsg is called only on this notified path.
            if (message.isNotified()) {
                Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
                notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                notifyIntent.putExtra("TaskID", _chatMsg.ItemID);
                notifyIntent.putExtra("PageIndex", 1);
                notifyIntent.setClass(context, TaskDialogActivity.class);
                context.startActivity(notifyIntent);
                task.SetNewMsg(_chatMsg.ItemID, 1);
            }
        } else {
            if (_chatMsg.ToUserID == app.getUserID()) {
                boolean isRead = false;
                // isRead is computed from the stored copy before Insert below runs, so this order
                // matters. It is true when the stored Status already has bit 0x10 set: Status 0x13
                // gives 0x10|0x13 = 0x13, equal, so true; Status 0x03 gives 0x13, not equal, so
                // false. A message not yet stored stays unread.
                if (chatMessage.Exists(_chatMsg.MessageID)) {
                    EChatMessage _tmp = chatMessage.getItem(_chatMsg.MessageID);
                    int status = (0x10 | _tmp.Status);
                    if (status == _tmp.Status) {
                        isRead = true;
                    } else {
                        isRead = false;
                    }
                }
                Fetch.Debug(TAG,"收到消息-插入消息");
                chatMessage.Insert(_chatMsg);
                if (message.isNotified()) {
                    Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
                    notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                    notifyIntent.putExtra("TaskID", _chatMsg.ItemID);
                    notifyIntent.putExtra("PageIndex", 1);
                    notifyIntent.setClass(context, TaskDialogActivity.class);
                    // The notified path opens the task by ItemID, while the banner below passes
                    // GroupID as TaskID.
                    context.startActivity(notifyIntent);
                } else if (isTopActivity(context)) {
                    Object taskTag = app.HashData.get("TaskTag");
                    // The toast is suppressed only when TaskTag equals GroupID. A null tag always
                    // shows it.
                    if (taskTag == null || !String.format("%1$s", _chatMsg.GroupID).equals(taskTag.toString())) {
                        Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
                        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        notifyIntent.putExtra("Message", _chatMsg.Body);
                        notifyIntent.putExtra("Title", _chatMsg.FromUserName);
                        notifyIntent.putExtra("Icon", Config.getUserFaceUrl(_chatMsg.FromUserID));
                        notifyIntent.setClass(context, TopToast.class);
                        notifyIntent.putExtra("className", TaskDialogActivity.class.getName());
                        Bundle data = new Bundle();
                        data.putInt("TaskID", _chatMsg.GroupID);
                        data.putInt("PageIndex", 1);
                        notifyIntent.putExtras(data);
                        context.startActivity(notifyIntent);
                        doVibrate();
                        // This post with 3006 happens only when the banner is shown, not on the
                        // notified path or when TaskTag matches.
                        app.SendMessage(2L,3006);
                    }
                }
                // A message whose stored copy already had bit 0x10 set is not passed to
                // SendMessage(8L, ...); a new or unmarked one is, whichever branch ran above.
                if (!isRead) {
                    app.SendMessage(8L, _chatMsg);
                } else {
                    Log.d(TAG, "session is Read");
                }
            }
        }
    }

    /**
     * DataType 2 and 5 differ only in the target screen, DialogActivity for 2 and
     * ConsultDialogActivity for 5. There is no read-status check here, so SendMessage(8L, ...) is
     * called for every message, after any launch or banner.
     */
    private void AnalyzeChatMessage(MiPushMessage message, EChatMessage _chatMsg) {
        chatMessage.Insert(_chatMsg);
        Class<?> cls = com.mellatra.im.DialogActivity.class;
        if (_chatMsg.DataType == 5)
            cls = ConsultDialogActivity.class;
        if (message.isNotified()) {
            Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
            notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The banner's intent below carries the same five keys in a bundle, alongside the
            // TopToast keys.
            notifyIntent.putExtra("DestUserID", _chatMsg.FromUserID);
            notifyIntent.putExtra("DestUserName", _chatMsg.FromUserName);
            notifyIntent.putExtra("GroupID", _chatMsg.GroupID);
            notifyIntent.putExtra("ItemID", _chatMsg.ItemID);
            notifyIntent.putExtra("DataType", _chatMsg.DataType);
            notifyIntent.setClass(context, cls);
            context.startActivity(notifyIntent);
        } else if (isTopActivity(context)) {
            Object _chatTag = app.HashData.get("ChatTag");
            // The four ids are joined with no separator. FromUserID 12, GroupID 3, DataType 2 and
            // ItemID 0 give "12320", which is tested for equality with ChatTag.
            if (_chatTag == null || !String.format("%1$s%2$s%3$s%4$s", _chatMsg.FromUserID, _chatMsg.GroupID, _chatMsg.DataType, _chatMsg.ItemID).equals(_chatTag.toString())) {
                Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
                notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                notifyIntent.putExtra("Message", _chatMsg.Body);
                notifyIntent.putExtra("Title", _chatMsg.FromUserName);
                notifyIntent.putExtra("Icon", Config.getUserFaceUrl(_chatMsg.FromUserID));
                notifyIntent.setClass(context, TopToast.class);
                notifyIntent.putExtra("className", cls.getName());
                Bundle data = new Bundle();
                data.putInt("DestUserID", _chatMsg.FromUserID);
                data.putString("DestUserName", _chatMsg.FromUserName);
                data.putInt("GroupID", _chatMsg.GroupID);
                data.putInt("DataType", _chatMsg.DataType);
                data.putInt("ItemID", _chatMsg.ItemID);
                notifyIntent.putExtras(data);
                context.startActivity(notifyIntent);
                doVibrate();
            }
        }
        app.SendMessage(8L, _chatMsg);
    }

    /**
     * Schedules one more setAlias five seconds later while reSetAliasNum is at most 5. The count
     * is checked now but incremented only when the retry runs, so with one failure reported per
     * attempt counts 0 to 5 are allowed and 6 stops: six retries after the first failure. A null
     * userid schedules nothing. The runnable uses the context field assigned by onReceiveMessage.
     */
    private void reSetAlias(final String userid) {
        if (userid != null && reSetAliasNum <= 5) {
            Log.d(TAG, "重新设置别名" + userid);
            // new Handler() binds to the looper of the calling thread, so the delayed run happens
            // on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MiPushClient.setAlias(context, userid, null);//重新绑定
                    reSetAliasNum++;
                    return;
                }
            }, 5000);//5秒后重新设置一次
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.v(TAG, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A missing or short argument list yields null, which appears as "null" in the log
        // strings.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        String log;
        if ("register".equals(command)) {
            // On success the registration id is stored and sent to the server; isNewVersion picks
            // between SendInfoToServer with getUserid() and SendInfoThread with getUserID(). An
            // exception there is printed and the success log still follows.
            if (message.getResultCode() == 0L) {
                if (app == null) {
                    app = (MyApplication) context.getApplicationContext();
                }
                try {
                    app.setRegid(cmdArg1);
                    if (app.isNewVersion()) {
                        UserInfo.SendInfoToServer(context, app.getUserid(), cmdArg1);
                    } else {
                        UserInfo.SendInfoThread(context, app.getUserID(), cmdArg1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                log = "mi注册成功 " + cmdArg1;
            } else {
                log = "mi注册失败";
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "别名设置成功 " + cmdArg1;
                reSetAliasNum = 0;
            } else {
                log = "别名设置失败 " + message.getReason();
                // Each failure schedules another attempt through reSetAlias until the shared count
                // passes 5; a success resets it.
                reSetAlias(cmdArg1);
            }
        } else if ("unset-alias".equals(command)) {
            if (app == null) {
                app = (MyApplication) context.getApplicationContext();
            }
            // Logout(1006) runs for every unset-alias result, successful or not, before the log
            // text is chosen.
            app.Logout(1006);
            if (message.getResultCode() == 0L) {
                log = "别名注销成功 " + cmdArg1;
            } else {
                log = "别名注销失败 " + message.getReason();
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "标签设置成功 " + cmdArg1;
            } else {
                log = "标签设置失败 " + message.getReason();
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "标签注销成功 " + cmdArg1;
            } else {
                log = "标签注销失败 " + message.getReason();
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "设置接收时间成功 " + cmdArg1 + " " + cmdArg2;
            } else {
                log = "设置接收时间失败 " + message.getReason();
            }
        } else {
            log = message.getReason();
        }
        Log.d(TAG, log);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getSimpleDate() {
        // Uses the default locale and time zone; 7 March at 09:05:09 gives "03-07 09:05:09". A new
        // formatter is built on each call.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
        return format.format(new Date());
    }

    /**
     * Looks only at the most recent task from getRunningTasks(1) and returns true when its top
     * activity belongs to this app's package; an empty list gives false.
     */
    protected static boolean isTopActivity(Context context) {
        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        if (tasksInfo.size() > 0) {
            if (packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    // 手机震动
    private Vibrator vibrator;

    public void doVibrate() {
        // The pattern waits 100 ms, vibrates 400, waits 100 and vibrates 400: 1000 ms in total,
        // 800 of them vibrating.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {100, 400, 100, 400};   // OFF/ON/OFF/ON...
        vibrator.vibrate(pattern, -1);           // -1 表示不重复
    }


}
