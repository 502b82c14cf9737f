/*
 * Drives the pay step that follows the order form when a lawyer's web page starts the
 * consultation. payPage reaches the pay fragment. Each test then picks a package or a way to pay,
 * presses the pay button and checks the tip, the started screen and the server's tasks, services
 * and user rows. It reuses OrderTest's helpers for logon, taps, form filling and tips. One server
 * is created per class and shared by its tests, so a test that changes a row resets what later
 * tests would otherwise see.
 */
package com.mellatra.lawyer.task.order;

import static com.mellatra.lawyer.task.order.OrderTest.fill;
import static com.mellatra.lawyer.task.order.OrderTest.loggedIn;
import static com.mellatra.lawyer.task.order.OrderTest.tab;
import static com.mellatra.lawyer.task.order.OrderTest.tap;
import static com.mellatra.lawyer.task.order.OrderTest.texts;
import static com.mellatra.lawyer.task.order.OrderTest.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.AddActivity;
import com.mellatra.lawyer.task.TaskDialogActivity;
import com.mellatra.org.MyOrgActivity;
import com.mellatra.service.RemoteInvokeService;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** O2: pay for an order (PayFragment), reached from the consult button of a lawyer's page. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}


	/**
	 * Depth-first search for the first WebView under v, returning null when there is none.
	 */
	static WebView web(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = web(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}

	/** Home → a recommended lawyer's page → its "向TA咨询" button → the filled form → the pay page. */
	static ActivityController<? extends Activity> payPage(String account) throws Exception {
		ActivityController<? extends Activity> main = loggedIn(account);
		tab(main, 0);
		AppHost.pump(1000);
		// The recommended lawyer appears as a row on the home tab, and tapping it opens the
		// lawyer's page in WebViewActivity.
		tap(main.get(), "张建国 (200011)");
		ActivityController<? extends Activity> page = AppHost.open(main);
		assertTrue(page.get() instanceof WebViewActivity);
		// the page's button calls app_lawyer.consultLawyer('11','张建国')
		RemoteInvokeService bridge = (RemoteInvokeService) shadowOf(web(page.get().getWindow().getDecorView()))
				.getJavascriptInterface("app_lawyer");
		// Calling the registered app_lawyer object directly makes the page start AddActivity
		// without running any script.
		bridge.consultLawyer("11", "张建国");
		ActivityController<? extends Activity> form = AppHost.open(page);
		assertTrue(form.get() instanceof AddActivity);
		AppHost.pump(1500);
		List<String> shown = texts(form.get());
		// A form opened this way comes preset with the lawyer and a price of 30.00, so fill only
		// adds the description, column and region.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("咨询张建国", "张建国", "电话咨询", "￥30.00")));
		fill(form);
		form.get().findViewById(R.id.button1).performClick();
		// Here the submit must not close the form; the flow moves on to the pay fragment instead.
		AppHost.pump(1500);
		assertFalse(form.get().isFinishing());
		return form;
	}

	static View payView(ActivityController<? extends Activity> form) {
		// The pay page is the second of AddActivity's fragments. Its view holds its own button1,
		// the pay button.
		return ((AddActivity) form.get()).fragments.get(1).getView();
	}

	static JsonObject lastTask() throws Exception {
		JsonArray all = AppHost.server().table("tasks");
		// Returns the last row of the tasks table, which the tests read as the order just sent. It
		// throws on an empty table.
		return all.get(all.size() - 1).getAsJsonObject();
	}

	@Test
	public void lawyerPageConsultPaidFromTheBalanceOpensTheChat() throws Exception {
		ActivityController<? extends Activity> form = payPage("13800000001");
		List<String> shown = AppHost.texts(payView(form));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("在线支付", "给张建国送心意", "￥30", "余额支付", "支付宝", "网银支付", "微信支付")));
		JsonObject user = AppHost.server().user("13800000001");
		double money = user.get("UserMoney").getAsDouble();
		// With balance chosen, the order is paid at once: UserMoney drops by the 30 total (e.g.
		// 100 becomes 70), and bit 0x400 of Status is set.
		tap(form.get(), "余额支付");
		payView(form).findViewById(R.id.button1).performClick();
		assertTrue(tip(), AppHost.waitFinish(form, 3000));
		Intent chat = AppHost.nextStarted();
		assertEquals(TaskDialogActivity.class.getName(), chat.getComponent().getClassName());
		JsonObject task = AppHost.server().row("tasks", "TaskID", chat.getIntExtra("TaskID", 0));
		assertEquals(11, task.get("OwnerLawyerID").getAsInt());
		assertEquals(30, task.get("Total").getAsDouble(), 0.001);
		assertEquals(0x400, task.get("Status").getAsInt() & 0x400);
		assertEquals(money - 30, user.get("UserMoney").getAsDouble(), 0.001);
	}

	@Test
	public void alipayWeChatAndThePayPageLeaveTheOrderUnpaid() throws Exception {
		ActivityController<? extends Activity> form = payPage("13800000001");
		// Each way to pay is tried in turn on the same form, and after each one the last task must
		// still lack bit 0x400.
		tap(form.get(), "支付宝");
		payView(form).findViewById(R.id.button1).performClick();
		AppHost.pump(1500);
		assertEquals("支付已取消", tip());
		// PaymentType 3 is recorded for the Alipay attempt even though that attempt was cancelled.
		assertEquals(3, lastTask().get("PaymentType").getAsInt());
		assertEquals(0, lastTask().get("Status").getAsInt() & 0x400);

		tap(form.get(), "微信支付");
		payView(form).findViewById(R.id.button1).performClick();
		AppHost.pump(1500);
		assertEquals("微信支付已取消", tip());
		assertEquals(0, lastTask().get("Status").getAsInt() & 0x400);

		tap(form.get(), "网银支付");
		payView(form).findViewById(R.id.button1).performClick();
		AppHost.pump(1500);
		// Bank pay opens a web page for the task instead of paying: e.g. TaskID 7 gives a Url
		// ending pay/task?taskid=7. The form stays open and nothing else is started.
		Intent page = AppHost.nextStarted();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		JsonObject task = lastTask();
		assertTrue(page.getStringExtra("Url"), page.getStringExtra("Url").endsWith("pay/task?taskid=" + task.get("TaskID").getAsInt()));
		assertEquals(0, task.get("Status").getAsInt() & 0x400);
		assertFalse(form.get().isFinishing());
		assertEquals(null, AppHost.nextStarted());
	}

	@Test
	public void balanceTooLowIsRefused() throws Exception {
		// The second account sees the org member price, 25.5 instead of 30, along with the
		// packages on offer. Its balance cannot cover the order, so no task is created.
		ActivityController<? extends Activity> form = payPage("13800000002");
		List<String> shown = AppHost.texts(payView(form));
		assertTrue("the org's member price and the packages: " + shown,
				shown.containsAll(Arrays.asList("￥25.5", "不选择优惠包", "电话咨询3次包", "价格：80")));
		int tasks = AppHost.server().table("tasks").size();
		tap(form.get(), "余额支付");
		payView(form).findViewById(R.id.button1).performClick();
		AppHost.pump(1500);
		assertEquals("账户余额不足，请先充值", tip());
		assertFalse(form.get().isFinishing());
		assertEquals(tasks, AppHost.server().table("tasks").size());
	}

	@Test
	public void packageBoughtOnThePayPageCreditsItsUses() throws Exception {
		JsonObject user = AppHost.server().user("13800000001");
		// UserMoney is set to 200 first so the 80 package can be paid from the balance, leaving
		// 200 - 80 = 120 after the order.
		user.addProperty("UserMoney", 200);
		ActivityController<? extends Activity> form = payPage("13800000001");
		tap(form.get(), "电话咨询3次包");
		tap(form.get(), "余额支付");
		payView(form).findViewById(R.id.button1).performClick();
		assertTrue(tip(), AppHost.waitFinish(form, 3000));
		// The task records product 1, and a services row is created for it holding the package's
		// uses.
		assertEquals(1, lastTask().get("ActivityProductID").getAsInt());
		assertEquals(120, user.get("UserMoney").getAsDouble(), 0.001);
		JsonObject sv = AppHost.server().row("services", "TaskID", lastTask().get("TaskID").getAsInt());
		assertEquals("the package's three calls", 3, sv.get("Balance").getAsInt());
		assertEquals(2, sv.get("ServiceType").getAsInt());
		sv.addProperty("Balance", 0); // the other tests' forms pay by other means
	}

	@Test
	public void orgPushOpensMyOrganisationsAsAnAcceptedMember() throws Exception {
		loggedIn("13800000002");
		// The message is added on the server and its JSON is delivered as a push, which must start
		// MyOrgActivity. Starting that intent then lists the membership with its discount and
		// joined status.
		JsonObject m = AppHost.server().addMessage(0, 2, 0, 4, 1102, "", "您已加入星河科技有限公司", null);
		PushMessageReceiver.deliver(AppHost.app(), new MiPushMessage(m.toString(), true));
		AppHost.pump(1500);
		Intent opened = AppHost.nextStarted();
		assertEquals(MyOrgActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<? extends Activity> orgs = AppHost.start(opened);
		AppHost.pump(1500);
		assertTrue(texts(orgs.get()).toString(), texts(orgs.get()).contains("星河科技有限公司\n会员折扣：8.5折\n加入时间：2024-01-01  已加入"));
	}
}
