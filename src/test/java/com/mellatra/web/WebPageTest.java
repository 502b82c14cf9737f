/*
 * Tests WebViewActivity: the URL it loads, the cookies it carries over, its error view, its action
 * bar and back key, and each JavaScript bridge method, checked by the screen that method starts.
 * The bridge is taken from the WebView's shadow under the name "app_lawyer" and called directly,
 * as page JavaScript would. Its static helpers logon, tab, started and browser are shared with the
 * other web tests.
 */
package com.mellatra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.AppHost;
import com.mellatra.Config;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.core.EntryUtils;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.MainActivity;
import com.mellatra.service.RemoteInvokeService;
import com.mellatra.utils.HttpHelper;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** W1: the web page screen and its JS bridge (service.RemoteInvokeService). Holds the helpers of the web tests. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** Logs the seed user in through the login screen, as LogonActivity stores it. */
	static void logon() throws Exception {
		// Clears the static EntryUtils instance before logging in.
		EntryUtils.m_Instance = null;
		ActivityController<? extends Activity> logon = AppHost.start(new Intent(AppHost.app(), LogonActivity.class));
		AppHost.logon(logon, "13800000001");
		// Takes the login screen through pause, stop and destroy, so it does not stay open behind
		// later screens.
		logon.pause().stop().destroy();
	}

	/** Starts the app past the splash and shows the tab at index. */
	static ActivityController<? extends Activity> tab(int index) throws Exception {
		ActivityController<? extends Activity> main = AppHost.home();
		((RadioGroup) main.get().findViewById(R.id.main_tab_group)).getChildAt(index).performClick();
		AppHost.pump(1500);
		return main;
	}

	/** The screen the app asked for last: class name and extras. */
	static String started() {
		Intent i = AppHost.nextStarted();
		// Intents with no component, such as a settings action, are named by their action, e.g.
		// "android.settings.WIRELESS_SETTINGS Bundle[{k=v}]". Returns null when nothing was
		// started.
		return i == null ? null : (i.getComponent() == null ? i.getAction() : i.getComponent().getClassName()) + " " + i.getExtras();
	}

	static WebView browser(Activity a) {
		return (WebView) a.findViewById(R.id.webView1);
	}

	@Test
	public void vipPageFromAccountTabGetsCookiesBridgeRefreshAndBack() throws Exception {
		logon();
		// A session cookie is put in HttpHelper's store before the page opens. The page must end
		// up with it in the WebView's CookieManager.
		BasicClientCookie c = new BasicClientCookie("SessionID", "s1");
		c.setDomain("127.0.0.1");
		HttpHelper.cookieStore = new BasicCookieStore();
		HttpHelper.cookieStore.addCookie(c);
		ActivityController<? extends Activity> main = tab(3);
		((MainActivity) main.get()).fragments.get(3).getView().findViewById(R.id.ll_vip).performClick();
		ActivityController<? extends Activity> web = AppHost.open(main);
		assertTrue(web.get() instanceof WebViewActivity);
		AppHost.pump(1500);
		String url = Config.getClientUrl() + "vip?userid=1";
		WebView browser = browser(web.get());
		assertEquals(url, shadowOf(browser).getLastLoadedUrl());
		// rl_error stays hidden when the page loads.
		assertEquals(View.GONE, web.get().findViewById(R.id.rl_error).getVisibility());
		assertTrue(String.valueOf(CookieManager.getInstance().getCookie("127.0.0.1")).contains("SessionID=s1"));

		// what the page's buttons call
		RemoteInvokeService bridge = (RemoteInvokeService) shadowOf(browser).getJavascriptInterface("app_lawyer");
		bridge.doOpenUrl(null, Config.getAppUrl() + "knowledge/");
		// Both the URL and UseCache=true are passed as extras.
		assertEquals(WebViewActivity.class.getName() + " Bundle[{UseCache=true, Url=" + Config.getAppUrl() + "knowledge/}]", started());
		bridge.doShowLogin(null);
		assertTrue(started().startsWith(LogonActivity.class.getName()));
		bridge.doPay(Config.getApiUrl() + "vip?method=entry");
		assertEquals("com.mellatra.activity.PayActivity Bundle[{entry=" + Config.getApiUrl() + "vip?method=entry}]", started());
		bridge.doRecharge("1");
		assertTrue(started().startsWith("com.mellatra.account.RechargeActivity"));
		bridge.doOpenActivity(null, "com.mellatra.lawyer.user.AboutActivity", "{\"from\":\"vip\"}");
		// Unlike the calls above, this launch is read only after a 100 ms pump.
		AppHost.pump(100);
		// The JSON string becomes the extras, here from=vip.
		assertEquals("com.mellatra.lawyer.user.AboutActivity Bundle[{from=vip}]", started());
		bridge.showShop("11");
		assertTrue(started().startsWith("com.mellatra.lawshop.DetailsActivity Bundle[{UserID=11}]"));

		// a link, then refresh, reload by the page, and back through the history
		browser.loadUrl(Config.getAppUrl() + "activity/entry/");
		ActionBar bar = (ActionBar) web.get().findViewById(R.id.actionBar1);
		// Action 1 refreshes: one reload, with the cache cleared.
		bar.getActionAt(1).performClick();
		assertEquals(1, shadowOf(browser).getReloadInvocations());
		assertTrue(shadowOf(browser).wasClearCacheCalled());
		bridge.reload();
		// reload goes back to the first URL, not to the link loaded since.
		assertEquals(url, shadowOf(browser).getLastLoadedUrl());
		shadowOf(browser).setCanGoBack(true);
		// With history, back steps the page back and keeps the screen open. Without history, it
		// finishes the screen.
		web.get().onBackPressed();
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
		assertTrue(!web.get().isFinishing());
		shadowOf(browser).setCanGoBack(false);
		web.get().onBackPressed();
		assertTrue(web.get().isFinishing());
	}

	@Test
	public void pageThatFailsTheProbeShowsTheErrorViewUntilRetrySucceeds() throws Exception {
		// The test relies on row returning the server's live row: changing Status here changes
		// what the server answers until it is put back.
		JsonObject lawyer = AppHost.server().row("lawyers", "UserID", 12);
		long status = lawyer.get("Status").getAsLong();
		lawyer.addProperty("Status", 0);
		String url = Config.getAppUrl() + "lawyer/12/";
		ActivityController<? extends Activity> web = AppHost.start(new Intent(AppHost.app(), WebViewActivity.class)
				.putExtra("Url", url).putExtra("UseCache", false));
		AppHost.pump(1500);
		View error = web.get().findViewById(R.id.rl_error);
		// When the check fails, the error view shows, the WebView is hidden and no URL is loaded.
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.GONE, browser(web.get()).getVisibility());
		assertNull(shadowOf(browser(web.get())).getLastLoadedUrl());

		// Puts back the saved status before retrying, so later tests see the row as it was.
		lawyer.addProperty("Status", status);
		// Tapping the error view retries the check and, on success, loads the page.
		error.performClick();
		AppHost.pump(1500);
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(url, shadowOf(browser(web.get())).getLastLoadedUrl());

		// the page's own result and close
		RemoteInvokeService bridge = (RemoteInvokeService) shadowOf(browser(web.get())).getJavascriptInterface("app_lawyer");
		// The page sets the result code and closes the screen itself.
		bridge.setResult(10921);
		bridge.finish();
		assertTrue(web.get().isFinishing());
		assertEquals(10921, shadowOf(web.get()).getResultCode());
	}
}
