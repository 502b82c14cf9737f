/*
 * Robolectric tests of paying for a lawyer's product, reached by tapping through home, the law
 * shop, a category and a product page. payScreen drives that path with OrderTest's helpers and
 * returns the pay activity; each test then picks a payment method and presses button1. Paying from
 * the balance must finish the screen, start the chat for a new task tied to the product, and lower
 * the user's balance by the price. The third-party methods must leave the task unpaid and keep the
 * screen open with a cancelled tip.
 */
package com.mellatra.lawyer.task.order;

import static com.mellatra.lawyer.task.order.OrderTest.loggedIn;
import static com.mellatra.lawyer.task.order.OrderTest.tab;
import static com.mellatra.lawyer.task.order.OrderTest.tap;
import static com.mellatra.lawyer.task.order.OrderTest.texts;
import static com.mellatra.lawyer.task.order.OrderTest.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.OrderPayActivity;
import com.mellatra.lawyer.task.TaskDialogActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** O9: pay for a lawyer's product (OrderPayActivity) from the product page's buy button. */
@RunWith(RobolectricTestRunner.class)
public class OrderPayTest {
	@BeforeClass
	public static void server() throws Exception {
		// Only starts the stub server and clears no tables, which is why the Alipay test counts
		// the tasks before paying.
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}


	/** Home → law shop → 法律咨询 → the product's page → 立即购买: the product's pay screen. */
	static ActivityController<? extends Activity> payScreen() throws Exception {
		ActivityController<? extends Activity> main = loggedIn("13800000001");
		tab(main, 0);
		AppHost.pump(1000);
		tap(main.get(), "法律超市");
		ActivityController<? extends Activity> shop = AppHost.open(main);
		AppHost.pump(1500);
		tap(shop.get(), "法律咨询");
		AppHost.pump(1500);
		tap(shop.get(), "婚姻家庭专项咨询");
		ActivityController<? extends Activity> details = AppHost.open(shop);
		AppHost.pump(1500);
		// Two pumps let the product page finish loading before its buy button is clicked.
		AppHost.pump(1500);
		details.get().findViewById(R.id.btn_buy).performClick();
		ActivityController<? extends Activity> pay = AppHost.open(details);
		assertTrue(pay.get() instanceof OrderPayActivity);
		AppHost.pump(1500);
		return pay;
	}

	@Test
	public void productBoughtFromTheBalanceOpensTheChat() throws Exception {
		ActivityController<? extends Activity> pay = payScreen();
		List<String> shown = texts(pay.get());
		assertTrue(shown.toString(), shown.toString().contains(" - 婚姻家庭专项咨询")
				&& shown.containsAll(Arrays.asList("￥99.00", "余额支付", "支付宝")));
		JsonObject user = AppHost.server().user("13800000001");
		// Reads the balance before paying; the same user object is read afterwards and must be
		// lower by 99, the price shown.
		double money = user.get("UserMoney").getAsDouble();
		tap(pay.get(), "余额支付");
		pay.get().findViewById(R.id.button1).performClick();
		// If the screen does not finish, the failure message is the latest tip, which shows why it
		// stayed open.
		assertTrue(tip(), AppHost.waitFinish(pay, 3000));
		Intent chat = AppHost.nextStarted();
		assertEquals(TaskDialogActivity.class.getName(), chat.getComponent().getClassName());
		JsonObject task = AppHost.server().row("tasks", "TaskID", chat.getIntExtra("TaskID", 0));
		assertEquals(1, task.get("ProductID").getAsInt());
		assertEquals(11, task.get("OwnerLawyerID").getAsInt());
		assertEquals(4, task.get("orderType").getAsInt());
		// Masks the status so that only bit 0x400 is checked, whatever other bits are set.
		assertEquals(0x400, task.get("Status").getAsInt() & 0x400);
		assertEquals(money - 99, user.get("UserMoney").getAsDouble(), 0.001);
	}

	@Test
	public void alipayLeavesTheProductOrderUnpaid() throws Exception {
		ActivityController<? extends Activity> pay = payScreen();
		int tasks = AppHost.server().table("tasks").size();
		tap(pay.get(), "支付宝");
		pay.get().findViewById(R.id.button1).performClick();
		AppHost.pump(1500);
		assertEquals("支付已取消", tip());
		assertFalse(pay.get().isFinishing());
		JsonArray all = AppHost.server().table("tasks");
		// Alipay still creates the task on the server, appended at the end, but leaves bit 0x400
		// clear.
		assertEquals(tasks + 1, all.size());
		JsonObject task = all.get(tasks).getAsJsonObject();
		assertEquals(1, task.get("ProductID").getAsInt());
		assertEquals(0, task.get("Status").getAsInt() & 0x400);

		tap(pay.get(), "微信支付");
		pay.get().findViewById(R.id.button1).performClick();
		AppHost.pump(1500);
		// The same screen then tries WeChat pay, which is cancelled with its own tip.
		assertEquals("微信支付已取消", tip());
	}
}
