/*
 * Exercises an order's chat screen: showing and sending text, the call-back reminder, and messages
 * arriving by push and by the polling service. It also covers marking messages read on close and
 * sending a picked image. The class reuses the setup, per-test cleanup and server of
 * OrderListTest, so its tables and login come from there. accepted seeds an order, has lawyer 11
 * accept it and adds one lawyer message. chat opens the chat through OrderDetailsTest and confirms
 * the dialog shown first. lastMessage reads the newest row of the server's messages table, which
 * is how each send is checked.
 */
package com.mellatra.lawyer.task.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.im.PollingService;
import com.mellatra.lawyer.R;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** O7: the consultation chat of an order. */
@RunWith(RobolectricTestRunner.class)
public class ConsultChatTest {
	@BeforeClass
	public static void up() throws Exception {
		OrderListTest.up();
	}

	@AfterClass
	public static void down() {
		AppHost.stopServer();
	}

	@Before
	public void clean() throws Exception {
		// A fresh OrderListTest instance runs that class's per-test cleanup before each test here.
		new OrderListTest().clean();
	}

	/** an order of type typeId accepted by lawyer 11, with one message from the lawyer */
	static int accepted(int typeId, String description) throws Exception {
		int id = OrderListTest.order(typeId, 2, description);
		OrderListTest.server.lawyerAction(id, "accept", 11);
		lawyerSays(id, "您好，我是张律师，请详细说明情况");
		return id;
	}

	/** a message from the lawyer, as the lawyer's app sends it (ItemID = the order) */
	static JsonObject lawyerSays(int id, String text) {
		JsonObject m = OrderListTest.server.addMessage(11, 1, id, 1, 2, "", text, null);
		m.addProperty("ItemID", id);
		return m;
	}

	static ActivityController<? extends Activity> chat() throws Exception {
		ActivityController<? extends Activity> chat = OrderDetailsTest.chat(0);
		// Confirms the dialog that appears as the chat opens.
		OrderRowActionsTest.tapDialog("确定");
		return chat;
	}

	static boolean shows(ActivityController<? extends Activity> a, String text) {
		return OrderDetailsTest.texts(a).contains(text);
	}

	static JsonObject lastMessage() {
		com.google.gson.JsonArray t = OrderListTest.server.table("messages");
		// The newest message is taken as the table's last element; an empty table would throw.
		return t.get(t.size() - 1).getAsJsonObject();
	}

	@Test
	public void chatShowsTheMessagesAndSendsText() throws Exception {
		OrderListTest.logon();
		int id = accepted(12, "电话咨询：租房合同未到期房东要收回房子");
		ActivityController<? extends Activity> chat = chat();
		assertTrue(shows(chat, "您好，我是张律师，请详细说明情况"));
		assertTrue(chat.get().findViewById(R.id.chat_toolbar).isShown());

		((EditText) chat.get().findViewById(R.id.chat_content)).setText("合同还有半年到期，房东要求下月搬走");
		chat.get().findViewById(R.id.btn_send).performClick();
		AppHost.pump(1500);
		assertTrue(shows(chat, "合同还有半年到期，房东要求下月搬走"));
		// The input field is cleared after a successful send.
		assertEquals("", ((EditText) chat.get().findViewById(R.id.chat_content)).getText().toString());
		JsonObject m = lastMessage();
		assertEquals("合同还有半年到期，房东要求下月搬走", m.get("Body").getAsString());
		assertEquals(1, m.get("FromUserID").getAsInt());
		assertEquals(11, m.get("ToUserID").getAsInt());
		// GroupID carries the order id.
		assertEquals(id, m.get("GroupID").getAsInt());

		// a message that cannot go out: the user is told
		AppHost.stopServer();
		((EditText) chat.get().findViewById(R.id.chat_content)).setText("房东不退押金怎么办");
		chat.get().findViewById(R.id.btn_send).performClick();
		AppHost.pump(1500);
		OrderListTest.up();
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void remindSendsTheCallBackRequestWithoutListingIt() throws Exception {
		OrderListTest.logon();
		accepted(3, "律师回电：工伤认定需要哪些材料");
		ActivityController<? extends Activity> chat = chat();
		assertTrue(chat.get().findViewById(R.id.btn_remind).isShown());
		chat.get().findViewById(R.id.btn_remind).performClick();
		AppHost.pump(1500);
		assertEquals("您好，请尽快给我回电谢谢。", lastMessage().get("Body").getAsString());
		// The reminder reaches the server but is not added to the chat's visible list.
		assertFalse(shows(chat, "您好，请尽快给我回电谢谢。"));
	}

	@Test
	public void pushAndPollingBringNewMessagesAndStatusEvenAfterTheDetails() throws Exception {
		OrderListTest.logon();
		int id = accepted(12, "电话咨询：网络购物被骗如何报案");
		ActivityController<? extends Activity> chat = chat();

		// a push from the lawyer
		JsonObject m = lawyerSays(id, "请保留好聊天记录和转账凭证");
		// The message row's JSON is the push payload, handed to the receiver the way the push SDK
		// delivers it.
		PushMessageReceiver.deliver(AppHost.app(), new MiPushMessage(m.toString(), false));
		AppHost.pump(1500);
		assertTrue(shows(chat, "请保留好聊天记录和转账凭证"));

		// polling, as the alarm the chat set starts it; the reply sent through the README's route
		new java.net.URL("http://127.0.0.1:" + AppHost.PORT + "/_stub/message?from=11&to=1&datatype=1&msgtype=2&taskid=" + id
				+ "&body=" + java.net.URLEncoder.encode("可以先到派出所报案", "UTF-8")).openStream().close();
		AlarmManager am = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm is taken as the chat's polling alarm; its saved intent starts
		// PollingService with one command.
		PendingIntent pi = shadowOf(am).getNextScheduledAlarm().operation;
		Robolectric.buildService(PollingService.class, shadowOf(pi).getSavedIntent()).create().startCommand(0, 1);
		AppHost.pump(2000);
		assertTrue(shows(chat, "可以先到派出所报案"));

		// the details open over the chat and close; a status push still reaches the chat
		ActivityController<? extends Activity> details = OrderLifecycleTest.details(chat);
		// The details are finished and paused before the chat resumes, and stopped and destroyed
		// afterwards, so the chat must still get status updates after the details are torn down.
		details.get().finish();
		details.pause();
		chat.resume(); // the chat comes back before the details are destroyed, as on a device
		details.stop().destroy();
		AppHost.pump(300);
		// The timeout adds a status message on the server, which is then delivered as a push using
		// the newest message row.
		OrderListTest.server.lawyerAction(id, "timeout", 0);
		PushMessageReceiver.deliver(AppHost.app(), new MiPushMessage(lastMessage().toString(), false));
		AppHost.pump(1500);
		assertFalse("the order timed out: no input", chat.get().findViewById(R.id.chat_toolbar).isShown());
	}

	@Test
	public void closingTheChatMarksItsMessagesRead() throws Exception {
		OrderListTest.logon();
		int id = accepted(12, "电话咨询：父母遗产如何分配");
		// The lawyer's single message counts as one unread message for the user.
		assertEquals(1, OrderListTest.task(id).get("UserNewMsg").getAsInt());
		ActivityController<? extends Activity> chat = chat();
		// Destroying the chat triggers the read marking; the pump lets that call reach the server.
		chat.pause().stop().destroy();
		AppHost.pump(1000);
		assertEquals(0, OrderListTest.task(id).get("UserNewMsg").getAsInt());
	}

	@Test
	public void pickedImageIsUploadedAndSent() throws Exception {
		OrderListTest.logon();
		int id = accepted(12, "电话咨询：车辆被刮蹭对方逃逸");
		ActivityController<? extends Activity> chat = chat();
		chat.get().findViewById(R.id.multiMediaButton).performClick();
		AppHost.pump(300);
		GridView grid = (GridView) ((android.support.v4.view.ViewPager) chat.get().findViewById(R.id.toobar_bottom))
				.getChildAt(0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent pick = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		File png = new File(AppHost.app().getCacheDir(), "scene.png");
		FileOutputStream out = new FileOutputStream(png);
		// The decoded bytes are written to a file in the cache directory, so the Uri handed back
		// points at a real file.
		out.write(java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
		out.close();
		shadowOf(chat.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		AppHost.pump(3000);
		JsonObject m = lastMessage();
		// The sent message must carry MsgType 11 and the order id, and its FileKey must name a
		// file the server stored under qiniu/.
		assertEquals(11, m.get("MsgType").getAsInt());
		assertEquals(id, m.get("GroupID").getAsInt());
		assertNotNull(OrderListTest.server.file("qiniu/" + m.get("FileKey").getAsString()));
	}
}
