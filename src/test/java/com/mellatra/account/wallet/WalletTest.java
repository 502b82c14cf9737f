/*
 * Tests the balance screen and its two ways to add money: recharge cards and online recharge.
 * balance() seeds user 13800000001's UserMoney to 100 on the stub server, logs in, and walks from
 * the account tab to "my account" and then "my balance". open and fill drive the screens from
 * there, and money() reads the server's stored balance to confirm what actually changed. toast()
 * reads the last toast whether it is plain or built from a custom view, and PayTest reuses it. The
 * @After hook resets two static payment flags, so a test that turns them on cannot leak into the
 * next one.
 */
package com.mellatra.account.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.mellatra.AppHost;
import com.mellatra.account.BalanceActivity;
import com.mellatra.account.MyActivity;
import com.mellatra.account.RechargeActivity;
import com.mellatra.account.RechargeCardActivity;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.MainActivity;
import com.mellatra.service.RemoteInvokeService;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** A7 balance, A8 online recharge, A9 recharge card: from the account tab's "my account" menu. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}


	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/**
	 * Both flags are static and shared by every test in the JVM, so they are reset after each
	 * test, whether it passed or failed.
	 */
	@After
	public void billing() {
		StubServer.payPageSucceeds = false;
		PayTask.setPaidForTest(false);
	}

	/**
	 * Reads the balance from the server's record for that phone number, not from the screen, so it
	 * checks what was actually stored.
	 */
	static double money() throws Exception {
		return AppHost.server().user("13800000001").get("UserMoney").getAsDouble();
	}

	/** The text of the last toast, plain or with an icon. */
	static String toast() {
		// With no toast shown yet this returns an empty string, so equality asserts fail with a
		// readable mismatch rather than a NullPointerException.
		Toast t = ShadowToast.getLatestToast();
		if (t == null)
			return "";
		// A custom-view toast keeps its text in child TextViews. collect concatenates them
		// depth-first with no separators, so an icon plus one TextView yields just that TextView's
		// text.
		if (t.getView() == null)
			return ShadowToast.getTextOfLatestToast();
		StringBuilder sb = new StringBuilder();
		collect(t.getView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Logs in, opens the account tab, "my account", then "my balance". */
	private ActivityController<? extends Activity> balance() throws Exception {
		// Seeding 100 before login makes each test start from ￥100, whatever earlier tests on the
		// shared server did to this user.
		AppHost.server().user("13800000001").addProperty("UserMoney", 100);
		AccountTabTest.logon();
		ActivityController<? extends Activity> main = AccountTabTest.accountTab();
		View profile = ((MainActivity) main.get()).fragments.get(3).getView();
		AccountTabTest.tap((ListView) profile.findViewById(R.id.listView1), "我的账号");
		ActivityController<? extends Activity> my = AppHost.open(main);
		assertTrue(my.get() instanceof MyActivity);
		AccountTabTest.tap((ListView) my.get().findViewById(R.id.listView2), "我的账户");
		ActivityController<? extends Activity> balance = AppHost.open(my);
		assertTrue(balance.get() instanceof BalanceActivity);
		AppHost.pump(1500);
		return balance;
	}

	/**
	 * Clicks the view with the given id on the current screen and returns the controller of the
	 * activity that click started.
	 */
	private ActivityController<? extends Activity> open(ActivityController<? extends Activity> over, int id) throws Exception {
		over.get().findViewById(id).performClick();
		return AppHost.open(over);
	}

	/** The recharge screen with its payment methods loaded, the given one picked and the amount typed. */
	private static void fill(ActivityController<? extends Activity> recharge, String method, String amount) {
		// Every row whose texts contain method is clicked, not only the first. The amount is then
		// typed, next is pressed, and the pump leaves 1500 ms for the resulting request.
		ViewGroup methods = (ViewGroup) recharge.get().findViewById(com.mellatra.core.R.id.myListView1);
		for (int i = 0; i < methods.getChildCount(); i++)
			if (AppHost.texts(methods.getChildAt(i)).contains(method))
				methods.getChildAt(i).performClick();
		((TextView) recharge.get().findViewById(R.id.et_amount)).setText(amount);
		recharge.get().findViewById(R.id.btn_next).performClick();
		AppHost.pump(1500);
	}

	@Test
	public void balanceShowsMoneyAndServicesThenACardRechargeRaisesIt() throws Exception {
		ActivityController<? extends Activity> balance = balance();
		String text = AccountTabTest.text(balance.get());
		// Besides the ￥100 balance, the screen must list a consulting service with its remaining
		// count, which is loaded along with the money.
		assertTrue(text, text.contains("￥100") && text.contains("定向咨询") && text.contains("剩余2次"));

		ActivityController<? extends Activity> card = open(balance, R.id.ll_cz_2);
		assertTrue(card.get() instanceof RechargeCardActivity);
		((TextView) card.get().findViewById(R.id.et_sn)).setText("LB0000000002");
		card.get().findViewById(R.id.btn_next).performClick();
		// waitFinish waits up to 3000 ms for the card screen to close itself after a successful
		// top-up.
		assertTrue(AppHost.waitFinish(card, 3000));
		assertTrue(toast(), toast().contains("100 元已到账"));
		// Delivers the card screen's result to the balance screen, which reloads: 100 seeded plus
		// the card's 100 gives ￥200, matching the server's 200.
		AccountTabTest.result(balance, card);
		AppHost.pump(1500);
		assertTrue(AccountTabTest.text(balance.get()).contains("￥200"));
		assertEquals(200, money(), 0.001);
	}

	@Test
	public void wrongOrUsedCardIsRefused() throws Exception {
		ActivityController<? extends Activity> balance = balance();
		ActivityController<? extends Activity> card = open(balance, R.id.ll_cz_2);
		TextView sn = (TextView) card.get().findViewById(R.id.et_sn);
		sn.setText("LB0000000099");
		card.get().findViewById(R.id.btn_next).performClick();
		AppHost.pump(1500);
		assertEquals("充值卡号不存在", toast());
		// The card is marked used directly on its server row, so the second attempt reaches the
		// used-card refusal. Both failures leave the screen open and the balance at 100.
		AppHost.server().row("cards", "SN", "LB0000000003").addProperty("used", true);
		sn.setText("LB0000000003");
		card.get().findViewById(R.id.btn_next).performClick();
		AppHost.pump(1500);
		assertEquals("该充值卡已使用", toast());
		assertFalse(card.get().isFinishing());
		assertEquals(100, money(), 0.001);
	}

	@Test
	public void onlineRechargeByTheWebPayPageRaisesTheBalance() throws Exception {
		ActivityController<? extends Activity> balance = balance();
		ActivityController<? extends Activity> recharge = open(balance, R.id.ll_cz_1);
		assertTrue(recharge.get() instanceof RechargeActivity);
		AppHost.pump(1500);
		String text = AccountTabTest.text(recharge.get());
		assertTrue(text, text.contains("支付宝") && text.contains("网银支付") && text.contains("微信支付"));
		fill(recharge, "网银支付", "50");
		com.google.gson.JsonArray orders = AppHost.server().table("recharges");
		// The newest recharges row is the order fill just created; the bank option must be stored
		// as PaymentType 4.
		assertEquals(4, orders.get(orders.size() - 1).getAsJsonObject().get("PaymentType").getAsInt());

		ActivityController<? extends Activity> web = AppHost.open(recharge);
		assertTrue(web.get() instanceof WebViewActivity);
		String url = web.get().getIntent().getStringExtra("Url");
		// The order URL carries the user id and the typed amount, here userid=1 and amount=50.
		assertTrue(url, url.contains("pay/recharge?userid=1&amount=50"));
		// the page: the user confirms, the bank pays, and its script reports to the app
		StubServer.payPageSucceeds = true;
		InputStream in = new URL(url + "&confirm=1").openStream();
		String page = new String(in.readAllBytes(), "UTF-8");
		in.close();
		assertTrue(page, page.contains("setResult(10921)"));
		WebView browser = (WebView) web.get().findViewById(com.mellatra.lawyer.lib.R.id.webView1);
		RemoteInvokeService bridge = (RemoteInvokeService) shadowOf(browser).getJavascriptInterface("app_lawyer");
		bridge.setResult(10921);
		bridge.finish();
		// The result travels from web to recharge, which finishes on it, and then from recharge to
		// balance, which reloads to 100 + 50 = 150.
		AccountTabTest.result(recharge, web);
		assertTrue(recharge.get().isFinishing());
		AccountTabTest.result(balance, recharge);
		AppHost.pump(1500);
		assertEquals(150, money(), 0.001);
		assertTrue(AccountTabTest.text(balance.get()).contains("￥150"));
	}

	@Test
	public void unpaidPaymentsAndTooSmallAmountsLeaveTheBalance() throws Exception {
		ActivityController<? extends Activity> balance = balance();
		ActivityController<? extends Activity> recharge = open(balance, R.id.ll_cz_1);
		AppHost.pump(1500);
		// The order count is taken first so the 5-yuan attempt can be shown to create no order,
		// after the minimum-amount toast for 10 yuan.
		int orders = AppHost.server().table("recharges").size();
		fill(recharge, "支付宝", "5");
		assertEquals("最低充值 10 元", toast());
		assertEquals(orders, AppHost.server().table("recharges").size());

		fill(recharge, "支付宝", "20");
		assertEquals("支付已取消", toast());
		fill(recharge, "微信支付", "20");
		assertEquals("微信支付已取消", toast());
		// Without payPageSucceeds the page reports payment unfinished and has no setResult call.
		// Nothing finishes and the balance stays at 100.
		fill(recharge, "网银支付", "20");
		ActivityController<? extends Activity> web = AppHost.open(recharge);
		InputStream in = new URL(web.get().getIntent().getStringExtra("Url") + "&confirm=1").openStream();
		String page = new String(in.readAllBytes(), "UTF-8");
		in.close();
		assertTrue(page, page.contains("支付未完成") && !page.contains("setResult"));
		assertFalse(recharge.get().isFinishing());
		assertEquals(100, money(), 0.001);
	}
}
