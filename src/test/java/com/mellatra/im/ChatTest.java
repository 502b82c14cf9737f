/*
 * Tests one-to-one chat between users 1 and 2, and a send to a user who does not exist. login
 * writes the stored user, preferences and app user id so the app behaves as logged in. host puts a
 * fragment into a bare FragmentActivity, and push hands a server message row to the push receiver.
 * send, rows, texts and lastMessage read back what the screen and the server's messages table
 * show. Other im tests reuse login, host, push, started and lastMessage.
 */
package com.mellatra.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.MyApplication;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.EntryUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.lawyer.ChatSessionListFragment;
import com.mellatra.lawyer.R;
import com.mellatra.model.EUserInfo;
import com.mellatra.widget.PullDownListView;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** C1: a chat between two users through the stand-in, its pushes and the session list. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	static StubServer server;

	@BeforeClass
	public static void server() throws Exception {
		server = AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** Stores the user as LogonActivity does after a login. */
	static void login(int uid) {
		MyApplication app = (MyApplication) AppHost.app();
		// Mode 0 is Context.MODE_PRIVATE. The account, password, account type and UserID written
		// below, together with SpUtils and the application, make each part of the app see uid as
		// logged in.
		SharedPreferences shp = app.getSharedPreferences("UserInfo", 0);
		UserInfo userinfo = new UserInfo(app);
		EUserInfo user = userinfo.getRemoteItem(uid);
		userinfo.Insert(user);
		user.Save(shp);
		shp.edit().putString("account", user.CellPhone).putString("password", "123456").putInt("accountType", 3)
				.putInt("UserID", uid).commit();
		SpUtils.getInstance(app).setUserid(uid);
		app.setUserID(uid);
	}

	/** Hosts a fragment that has no place in the app in a plain activity. */
	static ActivityController<FragmentActivity> host(Fragment f) {
		// setup() runs the activity through resume. executePendingTransactions attaches the
		// fragment at once, and the pump lets its first load finish.
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		AppHost.pump(300);
		return host;
	}

	static void push(JsonObject message, boolean notified) {
		// The message row's JSON becomes the push payload. notified is passed to MiPushMessage,
		// and callers set it when they expect a screen to be started from the notification.
		PushMessageReceiver.deliver(AppHost.app(), new MiPushMessage(message.toString(), notified));
		AppHost.pump(1000);
	}

	static Intent started(Class<?> c) {
		// Drains the queue of started intents until one targets class c; intents before it are
		// consumed, and null is returned if none matches.
		for (Intent i; (i = AppHost.nextStarted()) != null;)
			if (i.getComponent().getClassName().equals(c.getName()))
				return i;
		return null;
	}

	static void send(Activity dialog, String text) {
		((EditText) dialog.findViewById(R.id.sendmessage)).setText(text);
		dialog.findViewById(R.id.btn_send).performClick();
		AppHost.pump(1500);
	}

	static ListAdapter rows(Activity dialog) {
		PullDownListView list = (PullDownListView) dialog.findViewById(R.id.pullDownListView1);
		// The list wraps its adapter to add header views, so the inner adapter is unwrapped to
		// count message rows only.
		return ((HeaderViewListAdapter) list.mListView.getAdapter()).getWrappedAdapter();
	}

	static List<String> texts(Activity a) {
		return AppHost.texts(a.getWindow().getDecorView());
	}

	static JsonObject lastMessage() throws Exception {
		List<JsonObject> rows = new java.util.ArrayList<JsonObject>();
		for (com.google.gson.JsonElement e : AppHost.server().table("messages"))
			rows.add(e.getAsJsonObject());
		// The last table row is the newest message; an empty table makes rows.get throw.
		return rows.get(rows.size() - 1);
	}

	@Test
	public void twoUsersChatThroughPushAndSessionList() throws Exception {
		login(1);
		ActivityController<FragmentActivity> list1 = host(new ChatSessionListFragment());
		// chat(2L) starts a DialogActivity intent that is not launched here, so it is taken from
		// the started queue and started by hand.
		EntryUtils.getInstance(AppHost.app()).chat(2L);
		ActivityController<? extends Activity> chat1 = AppHost.start(AppHost.nextStarted());
		assertTrue(chat1.get() instanceof DialogActivity);

		send(chat1.get(), "你好，在吗？");
		assertTrue("title from the server", texts(chat1.get()).contains("李娜"));
		// A single row proves the send added exactly one entry and no empty one.
		assertEquals("one row, no empty one", 1, rows(chat1.get()).getCount());
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		JsonObject sent = lastMessage();
		assertEquals(1, sent.get("FromUserID").getAsInt());
		assertEquals(2, sent.get("ToUserID").getAsInt());
		assertEquals("你好，在吗？", sent.get("Body").getAsString());
		List<String> sessions = texts(list1.get());
		assertTrue(sessions.toString(), sessions.contains("李娜") && sessions.contains("你好，在吗？"));
		// User 1's screens are destroyed before login(2), so only user 2's session list receives
		// the coming push.
		chat1.pause().stop().destroy();
		list1.pause().stop().destroy();

		// user 2 gets the push: the session list fills, the notification opens the chat
		login(2);
		ActivityController<FragmentActivity> list2 = host(new ChatSessionListFragment());
		// The row user 1 just sent is pushed to user 2 as a notification, which must fill the
		// session list with the sender.
		push(sent, true);
		assertTrue(texts(list2.get()).contains("王小明"));
		android.widget.ListView sessions2 = (android.widget.ListView) list2.get().findViewById(R.id.list);
		sessions2.performItemClick(sessions2.getChildAt(0), 0, 0);
		// The first started intent must carry DestUserID 1 and a positive session id; started then
		// searches the rest for DialogActivity.
		Intent row = AppHost.nextStarted();
		assertEquals(1, row.getIntExtra("DestUserID", 0));
		assertTrue(row.getIntExtra("SessionID", 0) > 0);
		Intent open = started(DialogActivity.class);
		assertEquals(1, open.getIntExtra("DestUserID", 0));
		ActivityController<? extends Activity> chat2 = AppHost.start(open);
		assertTrue(texts(chat2.get()).contains("你好，在吗？"));

		// while it is open: user 1's next message shows, another user's does not
		push(server.addMessage(1, 2, 0, 2, 3, "", "我想问个合同问题", null), false);
		push(server.addMessage(11, 2, 0, 2, 3, "", "律师的留言", null), false);
		assertEquals(2, rows(chat2.get()).getCount());
		assertTrue(texts(chat2.get()).contains("我想问个合同问题"));
		assertFalse(texts(chat2.get()).contains("律师的留言"));

		send(chat2.get(), "好的，请讲");
		assertEquals(3, rows(chat2.get()).getCount());
		assertEquals(1, lastMessage().get("ToUserID").getAsInt());
		chat2.pause().stop().destroy();
		list2.pause().stop().destroy();
	}

	@Test
	public void sendToUnknownUserShowsTheServerReason() throws Exception {
		login(1);
		// User 999 does not exist: the server refuses with its reason toast and stores nothing.
		// The message stays as one local row, and an empty send adds none.
		int before = server.table("messages").size();
		ActivityController<? extends Activity> chat = AppHost
				.start(new Intent(AppHost.app(), DialogActivity.class).putExtra("DestUserID", 999));
		send(chat.get(), "有人吗");
		assertEquals("对方不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(before, server.table("messages").size());
		assertEquals("kept locally", 1, rows(chat.get()).getCount());
		send(chat.get(), "");
		assertEquals(1, rows(chat.get()).getCount());
		chat.pause().stop().destroy();
	}
}
