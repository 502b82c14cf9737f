/*
 * Drives both push paths end to end: messages handed to PushMessageReceiver, and payloads handed
 * to UmengBaseIntentService and run through MyPushIntentService. For each message kind the tests
 * check where it lands: a Screen handler registered under a key, the local chat or user store, a
 * dialog, a started activity, or a posted notification. The first test also checks that push
 * registration left a device row for user 1 on the server. Both tests run as StoredLogin, so user
 * 1 is logged in. Each test creates its Screens after home(), so the handlers are registered
 * before any push arrives.
 */
package com.mellatra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellatra.AppHost;
import com.mellatra.MyApplication;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.UserInfo;
import com.mellatra.lawyer.ChatFriendNewActivity;
import com.mellatra.lawyer.MyPushIntentService;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.UserInfoActivity;
import com.mellatra.lawyer.task.TaskDetailsActivity;
import com.mellatra.lawyer.task.TaskDialogActivity;
import com.mellatra.lawyer.user.MainActivity;
import com.mellatra.model.EChatMessage;
import com.umeng.message.UmengBaseIntentService;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** S9: both push SDKs' messages reach their handlers, by kind; registering sends the device info. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTest.StoredLogin.class)
public class PushTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** what an open screen listening under a key receives */
	static class Screen extends Handler {
		final List<Object> got = new ArrayList<Object>();

		Screen(long key) {
			super(Looper.getMainLooper());
			((MyApplication) AppHost.app()).setHandler(key, 999L, this);
		}

		@Override
		public void handleMessage(Message msg) {
			got.add(msg.obj != null ? msg.obj : msg.getData());
		}

		/**
		 * Returns the first recorded Bundle whose Method int equals method. Later matches are
		 * ignored, and null is returned when nothing matches.
		 */
		Bundle method(int method) {
			for (Object o : got)
				if (o instanceof Bundle && ((Bundle) o).getInt("Method") == method)
					return (Bundle) o;
			return null;
		}

		int last() {
			// Reads the kind of the newest record: Method for a Bundle, otherwise MsgType of an
			// EChatMessage. It throws when nothing has arrived, and on any other object type.
			Object o = got.get(got.size() - 1);
			return o instanceof Bundle ? ((Bundle) o).getInt("Method") : ((EChatMessage) o).MsgType;
		}
	}

	/** a lawyer's order for user 1, stored on the server */
	static long order() throws Exception {
		// Adds task 7 directly to the server's tasks table with OwnerLawyerID 0. It returns the id
		// that is hard-coded in the JSON, so the two must change together.
		JsonObject t = JsonParser.parseString("{\"TaskID\":7,\"UserID\":1,\"TaskType\":4,\"TaskName\":\"在线咨询\","
				+ "\"Status\":1026,\"OwnerLawyerID\":0,\"Descriptions\":\"公司拖欠工资三个月怎么办\"}").getAsJsonObject();
		AppHost.server().table("tasks").add(t);
		return 7;
	}

	/**
	 * Stores a message to user 1 on the server and returns the stored row. When data is given it
	 * is parsed into a JSON object; null is passed on as null.
	 */
	static JsonObject message(long from, long group, int dataType, int msgType, String body, String data) throws Exception {
		return AppHost.server().addMessage(from, 1, group, dataType, msgType, "", body,
				data == null ? null : JsonParser.parseString(data).getAsJsonObject());
	}

	static void mipush(JsonObject m, boolean notified) throws Exception {
		// With notified true the tests expect an activity to start, as after tapping a
		// notification. With false they expect in-app handling through a handler, a store or a
		// dialog.
		PushMessageReceiver.deliver(AppHost.app(), new MiPushMessage(m.toString(), notified));
		AppHost.pump(1500);
	}

	static Intent opened() {
		return AppHost.nextStarted();
	}

	@Test
	public void miPushRoutesEachKind() throws Exception {
		Context app = AppHost.app();
		ActivityController<? extends Activity> main = PollingTest.home();
		AppHost.pump(1000);
		// registering with the push service sent the device info
		String regid = app.getSharedPreferences("mipush_stand_in", 0).getString("regid", "");
		JsonObject device = AppHost.server().row("devices", "RegID", regid);
		assertEquals(1, device.get("UserID").getAsInt());

		Screen tasks = new Screen(2L), chats = new Screen(8L), friends = new Screen(4L);
		long task = order();
		AppHost.server().lawyerAction(task, "accept", 11);
		// The newest row of the messages table is taken as the status message that the accept
		// action produced. It is pushed as a pass-through message.
		JsonObject status = AppHost.server().table("messages").get(AppHost.server().table("messages").size() - 1).getAsJsonObject();
		mipush(status, false);
		// The task Screen under key 2 receives a Bundle with Method 3006 that carries this task's
		// id.
		assertEquals(task, tasks.method(3006).getInt("TaskID"));

		JsonObject m = message(11, task, 1, 3, "您好，我是张律师", null);
		mipush(m, true);
		assertEquals(TaskDialogActivity.class.getName(), opened().getComponent().getClassName());
		assertEquals("您好，我是张律师", ChatMessage.getInstance(app).getItem(m.get("MessageID").getAsLong()).Body);
		// The chat Screen under key 8 receives the stored EChatMessage itself, so last() reads its
		// MsgType, 3.
		assertEquals(3, chats.last());

		mipush(message(11, 0, 2, 3, "在吗", null), true);
		Intent chat = opened();
		assertEquals("com.mellatra.im.DialogActivity", chat.getComponent().getClassName());
		assertEquals(11, chat.getIntExtra("DestUserID", 0));

		mipush(message(11, 0, 3, 1101, "张建国请求加您为好友", "{\"UserID\":11}"), true);
		Intent friend = opened();
		assertEquals(ChatFriendNewActivity.class.getName(), friend.getComponent().getClassName());
		assertEquals(11, friend.getIntExtra("UserID", 0));
		// The friends Screen receives a Bundle with Method 10701, which differs from the pushed
		// MsgType 1101.
		assertEquals(10701, friends.last());

		// After the server's profile changes, a kind 2007 push makes the local user 1 take the new
		// NickName.
		AppHost.server().user("13800000001").addProperty("NickName", "小王同学");
		mipush(message(0, 0, 4, 2007, "资料已更新", null), false);
		assertEquals("小王同学", UserInfo.getInstance(app).getItem(1).NickName);

		mipush(message(0, 0, 4, 2201, "春节期间客服暂停服务", null), false);
		assertEquals("春节期间客服暂停服务", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());

		// the notice is still open when the logout arrives
		mipush(message(0, 0, 4, 1007, "您的帐号已在其他设备登录", null), false);
		assertEquals(0, ((MyApplication) app).getUserID());
		assertEquals("下线通知", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());

		// tapped while the home screen is closed: the push opens it, and it shows the notice or the logout
		ShadowDialog.getLatestDialog().dismiss();
		// With the home screen destroyed, a tapped push must start an activity, which the test
		// launches itself. The second opened() only takes the next queued start, the splash,
		// without launching it.
		main.pause().stop().destroy();
		mipush(message(0, 0, 4, 2201, "系统将于今晚升级", null), true);
		main = AppHost.start(opened());
		opened(); // the splash
		AppHost.pump(500);
		assertEquals("系统将于今晚升级", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		main.pause().stop().destroy();
		mipush(message(0, 0, 4, 1007, "您的帐号已在其他设备登录", null), true);
		AppHost.start(opened());
		AppHost.pump(500);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("下线通知", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
	}

	static void umeng(String json) {
		// deliver queues a start of MyPushIntentService. Robolectric records started services
		// without running them, so the test takes that intent, runs the service by hand and then
		// pumps for 1.5 s.
		UmengBaseIntentService.deliver(AppHost.app(), MyPushIntentService.class, json);
		Intent i = shadowOf(AppHost.app()).getNextStartedService();
		Robolectric.buildService(MyPushIntentService.class, i).create().startCommand(0, 1);
		AppHost.pump(1500);
	}

	/** where the notification with that id leads */
	static Intent notified(int id) {
		// Fails when no notification with that id was posted. Otherwise it returns the intent
		// saved in the notification's content PendingIntent, which is what a tap would start.
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(id);
		assertNotNull("notification " + id, n);
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	static String body(String afterOpen, String activity, String extra) {
		// Builds a payload with fixed ticker, title and text. afterOpen and activity are inserted
		// without escaping, and extra must already be JSON text.
		return "{\"body\":{\"ticker\":\"律伴\",\"title\":\"律伴\",\"text\":\"新消息\",\"after_open\":\"" + afterOpen
				+ "\",\"activity\":\"" + activity + "\"},\"extra\":" + extra + "}";
	}

	@Test
	public void umengPushRoutesEachKind() throws Exception {
		Context app = AppHost.app();
		PollingTest.home();
		Screen tasks = new Screen(2L), chats = new Screen(8L), friends = new Screen(4L);

		umeng(body("go_activity", TaskDetailsActivity.class.getName(), "{\"TaskID\":\"7\",\"Status\":\"1030\"}"));
		// A task status in extra reaches the task Screen as Method 3003 and posts notification 1.
		// That notification leads to TaskDetailsActivity, and the string "7" comes back as the int
		// extra 7.
		assertEquals(3003, tasks.last());
		Intent details = notified(1);
		assertEquals(TaskDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(7, details.getIntExtra("TaskID", 0));

		umeng(body("go_custom", "", "{\"MessageID\":501,\"FromUserID\":11,\"ToUserID\":1,\"GroupID\":7,\"DataType\":1,"
				+ "\"MsgType\":1,\"Body\":\"已为您受理\"}"));
		// A go_custom chat message with GroupID 7 gives Method 5101 to the chat Screen and is
		// stored under MessageID 501. Its notification uses id 7, the group id.
		assertEquals(5101, chats.last());
		assertEquals("已为您受理", ChatMessage.getInstance(app).getItem(501).Body);
		assertEquals(7, notified(7).getIntExtra("TaskID", 0));

		umeng(body("go_custom", "", "{\"MessageID\":502,\"FromUserID\":11,\"ToUserID\":1,\"GroupID\":0,\"DataType\":3,"
				+ "\"MsgType\":1101,\"Body\":\"好友请求\",\"Data\":{\"UserID\":11}}"));
		assertEquals(10701, friends.last());
		// The friend request and the later profile notice both use notification id 0, so each one
		// is read right after its own push, before the next replaces it.
		assertEquals(ChatFriendNewActivity.class.getName(), notified(0).getComponent().getClassName());

		umeng(body("go_custom", "", "{\"MessageID\":503,\"FromUserID\":0,\"ToUserID\":1,\"GroupID\":0,\"DataType\":4,"
				+ "\"MsgType\":2007,\"Body\":\"资料审核通过\"}"));
		Intent profile = notified(0);
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertTrue(profile.getBooleanExtra("Reload", false));

		umeng(body("go_app", "", "{}"));
		// go_app with an empty extra posts notification 1, the same id the task notice used, and
		// it now leads to MainActivity.
		assertEquals(MainActivity.class.getName(), notified(1).getComponent().getClassName());
	}
}
