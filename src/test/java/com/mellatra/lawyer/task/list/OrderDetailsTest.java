/*
 * Robolectric tests of the order details screen. They run against the stub server that
 * OrderListTest starts and empties before each test. Each test logs on, places an order with
 * OrderListTest.order, and changes it on the server where needed. It then opens the details either
 * by tapping a row of the orders tab (fromList) or from the accepted order's chat. Assertions read
 * the window's visible texts, the ViewPager's current tab, the local Task and ChatMessage stores,
 * and the latest toast or result code.
 */
package com.mellatra.lawyer.task.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import android.support.v4.view.ViewPager;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.AppHost;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.TaskDialogActivity;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Task;
import com.mellatra.lawyer.task.FragmentTaskList;
import com.mellatra.lawyer.task.TaskDetailsActivity;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

/** O5: the order details screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsTest {
	@BeforeClass
	public static void up() throws Exception {
		// Runs OrderListTest's setup so that OrderListTest.server is set, since every helper this
		// class calls reads that field.
		OrderListTest.up();
	}

	@AfterClass
	public static void down() {
		AppHost.stopServer();
	}

	@Before
	public void clean() throws Exception {
		// Empties the server's tasks, tasklogs and messages tables before each test, so a test
		// that places one order finds it at row 0.
		new OrderListTest().clean();
	}

	static List<String> texts(ActivityController<? extends Activity> a) {
		// Returns AppHost.texts of the activity's decor view, the list that the assertions below
		// search with contains and containsAll.
		return AppHost.texts(a.get().getWindow().getDecorView());
	}

	/** opens the order in row position of the orders tab */
	static ActivityController<? extends Activity> fromList(int position) throws Exception {
		ActivityController<? extends Activity> main = OrderListTest.home();
		FragmentTaskList f = OrderListTest.tab(main, 1);
		// performItemClick takes adapter positions, so the list's header count is added: with one
		// header, position 0 clicks adapter position 1.
		OrderListTest.list(f).performItemClick(OrderListTest.row(f, position),
				position + OrderListTest.list(f).getHeaderViewsCount(), 0);
		// AppHost.open returns the activity that the tap started from main, and the pump lets its
		// load from the server finish before callers read texts.
		ActivityController<? extends Activity> a = AppHost.open(main);
		AppHost.pump(1500);
		return a;
	}

	@Test
	public void waitingOrderOpensItsDetailsWithLogsAndStoresItsMessages() throws Exception {
		OrderListTest.logon();
		// Type 12 with order type 2 is the phone order paid from the prepaid service, as
		// OrderListTest.order documents; the new order waits for a lawyer.
		int id = OrderListTest.order(12, 2, "电话咨询：离婚后孩子抚养费标准是多少");
		// Adds one message to the order on the server; the test later checks by its MessageID that
		// opening the details stored it locally.
		JsonObject m = OrderListTest.server.addMessage(1, 0, id, 1, 2, "", "补充：孩子今年五岁", null);
		ActivityController<? extends Activity> a = fromList(0);
		assertTrue(a.get() instanceof TaskDetailsActivity);
		List<String> t = texts(a);
		// The shortened title is the first six characters of the description, because
		// OrderListTest.order sends that as TaskName.
		assertTrue(t.toString(), t.containsAll(java.util.Arrays.asList("订单详情", "电话咨询：离", "待受理",
				"订单已提交，请等待受理。", "电话咨询：离婚后孩子抚养费标准是多少", "婚姻家庭", "订单已提交", "订单已生效")));
		// The section with the accepting lawyer's details must be absent while no lawyer has
		// accepted.
		assertFalse("no lawyer yet", t.contains("受理信息"));
		assertTrue(ChatMessage.getInstance(a.get()).Exists(m.get("MessageID").getAsLong()));
		// The local copy carries the server's status word, 0x400 | 2 for the new waiting order.
		assertEquals(0x400 | 2, Task.getInstance(a.get()).getItemLocal(id).Status);

		// a log refresh while the server is down ends and tells why
		((TaskDetailsActivity) a.get()).navigate(2);
		AppHost.pump(1500);
		// The server is stopped after the log tab has loaded, so that only the following ReloadLog
		// request fails.
		AppHost.stopServer();
		((TaskDetailsActivity) a.get()).ReloadLog();
		AppHost.pump(1500);
		// Calls AppHost.server() again through up() once the failure has been observed, so that
		// later tests find a server.
		OrderListTest.up();
		// The refreshing text must be gone, showing that the failed refresh ended, and the latest
		// toast must hold the network failure message.
		assertFalse(texts(a).contains("正在刷新..."));
		assertEquals(a.get().getString(R.string.network_connection_failure), ShadowToast.getTextOfLatestToast());
	}

	/** the accepted order's chat from the orders tab, its guide closed */
	static ActivityController<? extends Activity> chat(int position) throws Exception {
		ActivityController<? extends Activity> chat = fromList(position);
		// Tapping an accepted order must open the chat, not the details; the message names the
		// activity that did open, or null.
		assertTrue(String.valueOf(chat == null ? null : chat.get()), chat.get() instanceof TaskDialogActivity);
		return chat;
	}

	@Test
	public void acceptedOrderDetailsShowTheLawyerAndGuideToTheChatTab() throws Exception {
		OrderListTest.logon();
		int id = OrderListTest.order(12, 2, "电话咨询：公司违法解除劳动合同如何索赔");
		OrderListTest.server.lawyerAction(id, "accept", 11);
		OrderListTest.server.addMessage(11, 1, id, 1, 2, "", "请把劳动合同拍照发给我", null);
		ActivityController<? extends Activity> chat = chat(0);
		// Dismisses the dialog that the chat shows for the accepted order, so the action bar can
		// be reached.
		OrderRowActionsTest.tapDialog("确定");
		((ActionBar) chat.get().findViewById(R.id.actionBar1)).getActionAt(1).performClick();
		// Action 1 of the chat's action bar opens the order details, and AppHost.open returns that
		// new activity.
		ActivityController<? extends Activity> a = AppHost.open(chat);
		AppHost.pump(1500);
		assertTrue(a.get() instanceof TaskDetailsActivity);
		List<String> t = texts(a);
		assertTrue(t.toString(), t.containsAll(java.util.Arrays.asList("订单详情", "咨询交流", "订单日志", "已受理",
				"受理信息", "北京正言律师事务所")));
		// The details show their own dialog for an accepted order; confirming it must switch the
		// pager to tab 1, the chat.
		OrderRowActionsTest.dialogView("您的订单已受理，你现在可以交流了。");
		OrderRowActionsTest.tapDialog("确定");
		ViewPager pager = (ViewPager) a.get().findViewById(android.R.id.tabcontent);
		assertEquals("the guide goes on to the chat tab", 1, pager.getCurrentItem());
		AppHost.pump(500);
		assertTrue(texts(a).toString(), texts(a).contains("请把劳动合同拍照发给我"));

		// the log tab reads the order's log from the server
		pager.setCurrentItem(2);
		// Tab 2 is the order log; the longer pump leaves time for its request to the server.
		AppHost.pump(2500);
		assertTrue(texts(a).toString(), texts(a).contains("张建国律师已受理您的咨询"));
	}

	@Test
	public void pageIndexOneOpensOnTheChatTab() throws Exception {
		OrderListTest.logon();
		int id = OrderListTest.order(14, 1, "免费提问：借给朋友的钱没有借条怎么要回");
		// Starts the details directly with PageIndex 1, which must select the chat tab without any
		// tap.
		ActivityController<? extends Activity> a = AppHost.start(new Intent(AppHost.app(), TaskDetailsActivity.class)
				.putExtra("TaskID", id).putExtra("PageIndex", 1));
		AppHost.pump(1500);
		ViewPager pager = (ViewPager) a.get().findViewById(android.R.id.tabcontent);
		assertEquals(1, pager.getCurrentItem());
		List<String> t = texts(a);
		assertTrue(t.toString(), t.containsAll(java.util.Arrays.asList("订单已提交，请等待受理。", "订单尚未受理，律师受理后即可交流")));
		// Until a lawyer accepts, the chat tab shows a notice instead of the input toolbar.
		assertFalse("no input before the order is accepted", a.get().findViewById(R.id.chat_toolbar).isShown());
	}

	@Test
	public void removedOrderClosesTheDetailsAndItsLocalCopy() throws Exception {
		OrderListTest.logon();
		int id = OrderListTest.order(12, 2, "电话咨询：这个订单随后被服务器删除");
		ActivityController<? extends Activity> main = OrderListTest.home();
		FragmentTaskList f = OrderListTest.tab(main, 1);
		// Status 1 is written on the server after the list has loaded, so the row still shows but
		// the details then find the order removed.
		OrderListTest.task(id).addProperty("Status", 1);
		OrderListTest.list(f).performItemClick(OrderListTest.row(f, 0), OrderListTest.list(f).getHeaderViewsCount(), 0);
		ActivityController<? extends Activity> a = AppHost.open(main);
		// The details must finish by themselves within three seconds, with result code 10701, and
		// must delete the local copy of the order.
		assertTrue(AppHost.waitFinish(a, 3000));
		assertEquals(10701, shadowOf(a.get()).getResultCode());
		assertEquals(null, Task.getInstance(a.get()).getItemLocal(id));
	}
}
