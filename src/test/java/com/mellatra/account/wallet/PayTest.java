/*
 * Drives the membership payment screen end to end under Robolectric. payScreen logs in and opens
 * the VIP web page from the account tab. It then reads that page from the stub server to find the
 * argument of its doPay call and calls the bridge's doPay itself, so PayActivity starts. Each test
 * picks rows with pick, presses submit, and checks the toast, the server's user and order rows,
 * and the next started activity. The main and web controllers are kept in fields so the first test
 * can close the stacked screens back down to the account tab.
 */
package com.mellatra.account.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.activity.PayActivity;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.MainActivity;
import com.mellatra.service.RemoteInvokeService;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A11: the generic payment screen the web bridge's doPay opens (here from the VIP page). */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	/**
	 * Set by each call to payScreen and read later, when the test closes the screens in reverse
	 * order of opening.
	 */
	private ActivityController<? extends Activity> main, web;

	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** Logs in, taps the VIP row of the account tab and, on the VIP page, its pay button. */
	private ActivityController<? extends Activity> payScreen() throws Exception {
		AccountTabTest.logon();
		main = AccountTabTest.accountTab();
		((MainActivity) main.get()).fragments.get(3).getView().findViewById(R.id.ll_vip).performClick();
		web = AppHost.open(main);
		assertTrue(web.get() instanceof WebViewActivity);
		// The WebView renders nothing here, so the page is fetched directly from the intent's
		// "Url" extra to read its script.
		InputStream in = new URL(web.get().getIntent().getStringExtra("Url")).openStream();
		String page = new String(in.readAllBytes(), "UTF-8");
		in.close();
		// Captures the single-quoted argument of the first app_lawyer.doPay call; for doPay('abc')
		// group 1 is abc. On failure the assert message prints the whole page.
		Matcher m = Pattern.compile("app_lawyer\\.doPay\\('([^']+)'\\)").matcher(page);
		assertTrue(page, m.find());
		// The JavaScript interface registered under "app_lawyer" is fetched from the WebView's
		// shadow and its doPay is called directly, as the page's script would.
		WebView browser = (WebView) web.get().findViewById(com.mellatra.lawyer.lib.R.id.webView1);
		((RemoteInvokeService) shadowOf(browser).getJavascriptInterface("app_lawyer")).doPay(m.group(1));
		ActivityController<? extends Activity> pay = AppHost.open(web);
		assertTrue(pay.get() instanceof PayActivity);
		// Gives the screen time to load its product and payment options before callers read its
		// text.
		AppHost.pump(1500);
		return pay;
	}

	/** Taps the row showing title in a list of the pay screen. */
	private static void pick(View root, String title) {
		// Depth-first over the view tree: a clickable view whose collected texts contain title is
		// clicked, and the function returns from that group; views that are not clickable are
		// searched recursively.
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View row = g.getChildAt(i);
				if (row.hasOnClickListeners() && AppHost.texts(row).contains(title)) {
					row.performClick();
					AppHost.pump(100);
					return;
				}
				pick(row, title);
			}
		}
	}

	private static void submit(ActivityController<? extends Activity> pay) {
		pay.get().findViewById(com.mellatra.lawyer.lib.R.id.button1).performClick();
		AppHost.pump(1500);
	}

	@Test
	public void vipPaidFromTheBalanceThenOpensTheOnSuccessPage() throws Exception {
		ActivityController<? extends Activity> pay = payScreen();
		String text = AccountTabTest.text(pay.get());
		assertTrue(text, text.contains("开通会员") && text.contains("律伴会员") && text.contains("1个月")
				&& text.contains("12个月") && text.contains("推荐人") && text.contains("余额支付") && text.contains("支付宝"));
		View root = pay.get().getWindow().getDecorView();
		// The 12-month term must be refused with the insufficient-balance toast while the screen
		// stays open; the later one-month payment leaves UserMoney at 70.
		pick(root, "12个月");
		submit(pay);
		assertEquals("账户余额不足，请先充值", WalletTest.toast());
		assertFalse(pay.get().isFinishing());

		// Switching to the one-month term and typing a phone number in the referrer field lets the
		// payment go through; that number is later checked as the order row's referrer.
		pick(root, "1个月");
		((android.widget.TextView) pay.get().findViewById(com.mellatra.lawyer.lib.R.id.editText1)).setText("13800000002");
		submit(pay);
		assertTrue(pay.get().isFinishing());
		Intent next = AppHost.nextStarted();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("Url").endsWith("Client/vip?userid=1"));
		JsonObject user = AppHost.server().user("13800000001");
		assertEquals(70, user.get("UserMoney").getAsDouble(), 0.001);
		assertTrue(user.get("vipExpiry").getAsLong() > System.currentTimeMillis());
		// Reads the vipOrders row whose status is 1024 and checks that it kept the referrer typed
		// above.
		assertEquals("13800000002", AppHost.server().row("vipOrders", "status", 1024).get("referrer").getAsString());
		// back on the account tab the VIP term shows
		AppHost.close(pay, web);
		// pay is closed onto web first, then web onto main; the pump lets the account tab reload
		// so it can show the new term.
		AppHost.close(web, main);
		AppHost.pump(1500);
		String panel = AppHost.texts(((MainActivity) main.get()).fragments.get(3).getView()).toString();
		// The expected date is the server's vipExpiry millis formatted as yyyy-MM-dd in the JVM's
		// default time zone, as the panel is expected to show it.
		assertTrue(panel, panel.contains("有效期：" + new java.text.SimpleDateFormat("yyyy-MM-dd")
				.format(new java.util.Date(user.get("vipExpiry").getAsLong()))));
	}

	@Test
	public void unpaidAlipayLeavesTheOrderOpen() throws Exception {
		// With the paid flag off, PayTask reports no payment, so the cancel toast appears, the
		// screen stays open and a vipOrders row with status 0 remains.
		PayTask.setPaidForTest(false);
		ActivityController<? extends Activity> pay = payScreen();
		View root = pay.get().getWindow().getDecorView();
		pick(root, "支付宝");
		submit(pay);
		assertEquals("支付已取消", WalletTest.toast());
		assertFalse(pay.get().isFinishing());
		assertTrue(AppHost.server().row("vipOrders", "status", 0) != null);
	}
}
