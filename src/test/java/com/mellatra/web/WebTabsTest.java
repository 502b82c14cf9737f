/*
 * Tests the two web tab fragments outside the main screen, each added to a bare FragmentActivity
 * by show. FragmentDiscover is checked for its page, a back arrow that follows history, refresh,
 * its bridge (lawyer.RemoteInvokeService, not the one WebPageTest uses) and its error view when
 * the server is down. FragmentWebView is checked for its URL, title, back and refresh. Launches
 * are read with WebPageTest.started and AppHost.nextStarted.
 */
package com.mellatra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.AppHost;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.lawyer.FragmentWebView;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.RemoteInvokeService;
import com.mellatra.lawyer.user.FragmentDiscover;
import com.mellatra.lawyer.user.TaskApplyActivity;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** W2: the web tabs FragmentDiscover (with the lawyer.RemoteInvokeService bridge) and FragmentWebView. */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}


	/** Shows the fragment in a tab activity, as a host screen adds its tabs. */
	static View show(Fragment f) {
		// setup takes the host through create, start and resume.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		// Runs the commit now. Without it, getView below would still be null.
		host.getSupportFragmentManager().executePendingTransactions();
		AppHost.pump(1500);
		return f.getView();
	}

	static String title(ActionBar bar) {
		List<String> t = AppHost.texts(bar);
		// The title is taken to be the last text in the bar; an empty bar gives "".
		return t.isEmpty() ? "" : t.get(t.size() - 1);
	}

	@Test
	public void discoverTabLoadsItsPageAndThePageAppliesForATask() throws Exception {
		FragmentDiscover discover = new FragmentDiscover();
		View view = show(discover);
		WebView browser = (WebView) view.findViewById(R.id.webView1);
		ActionBar bar = (ActionBar) view.findViewById(R.id.actionBar1);
		assertEquals(Fetch.DiscoverUrl, shadowOf(browser).getLastLoadedUrl());
		assertEquals(View.GONE, view.findViewById(R.id.rl_error).getVisibility());
		assertTrue(AppHost.texts(bar).contains("发现"));

		// the page finished: the back arrow follows the history
		shadowOf(browser).getWebViewClient().onPageFinished(browser, shadowOf(browser).getLastLoadedUrl());
		assertEquals(View.GONE, bar.getActionAt(0).getVisibility());
		shadowOf(browser).setCanGoBack(true);
		shadowOf(browser).getWebViewClient().onPageFinished(browser, shadowOf(browser).getLastLoadedUrl());
		// Once the WebView can go back, the next finished page shows the arrow.
		assertEquals(View.VISIBLE, bar.getActionAt(0).getVisibility());
		bar.getActionAt(0).performClick();
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
		bar.getActionAt(1).performClick();
		assertEquals(1, shadowOf(browser).getReloadInvocations());

		// the page's buttons
		RemoteInvokeService bridge = (RemoteInvokeService) shadowOf(browser).getJavascriptInterface("app_lawyer");
		// Passes type 1 and column 102. ColumnTitle is not passed in but is expected to be filled
		// in for column 102.
		bridge.doTaskApply(null, 1, 102);
		android.content.Intent apply = AppHost.nextStarted();
		assertEquals(TaskApplyActivity.class.getName(), apply.getComponent().getClassName());
		assertEquals("劳动纠纷", apply.getStringExtra("ColumnTitle"));
		assertEquals(102, apply.getIntExtra("ColumnID", 0));
		assertEquals(1, apply.getIntExtra("TypeID", 0));
		bridge.doShowLogin(null);
		assertTrue(WebPageTest.started().startsWith(LogonActivity.class.getName()));
		bridge.doOpenUrl(null, Config.getAppUrl() + "knowledge/");
		assertTrue(WebPageTest.started().startsWith("com.mellatra.activity.WebViewActivity"));
		// A name that is a system action is started as that action, with the JSON as extras.
		bridge.doOpenActivity(null, "android.settings.WIRELESS_SETTINGS", "{\"k\":\"v\"}");
		AppHost.pump(100);
		assertEquals("android.settings.WIRELESS_SETTINGS Bundle[{k=v}]", WebPageTest.started());

		// a link to another site gets no bridge; coming back to the app's pages brings it back
		shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "http://other.example/x");
		assertNull(shadowOf(browser).getJavascriptInterface("app_lawyer"));
		shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, Fetch.DiscoverUrl + "?p=2");
		assertTrue(shadowOf(browser).getJavascriptInterface("app_lawyer") instanceof RemoteInvokeService);
	}

	@Test
	public void discoverTabShowsTheErrorViewWhenThePageIsDown() throws Exception {
		// The server is down before the tab is shown, so its first check fails.
		AppHost.stopServer();
		try {
			View view = show(new FragmentDiscover());
			assertEquals(View.VISIBLE, view.findViewById(R.id.rl_error).getVisibility());
			assertNull(shadowOf((WebView) view.findViewById(R.id.webView1)).getLastLoadedUrl());
			// The server is back up before the retry tap.
			AppHost.server();
			view.findViewById(R.id.rl_error).performClick();
			AppHost.pump(1500);
			assertEquals(View.GONE, view.findViewById(R.id.rl_error).getVisibility());
			assertEquals(Fetch.DiscoverUrl, shadowOf((WebView) view.findViewById(R.id.webView1)).getLastLoadedUrl());
		} finally {
			// Runs even if an assert fails, so a server is up for the rest of the class.
			AppHost.server();
		}
	}

	@Test
	public void webViewTabLoadsItsUrlOnceWithTheLoadingTitle() throws Exception {
		FragmentWebView tab = new FragmentWebView();
		String url = Config.getAppUrl() + "knowledge/";
		// The URL is set before the view exists, and is loaded when the tab is first shown.
		tab.SetUrl(url);
		View view = show(tab);
		WebView browser = (WebView) view.findViewById(R.id.webView1);
		ActionBar bar = (ActionBar) view.findViewById(R.id.actionBar1);
		assertEquals(url, shadowOf(browser).getLastLoadedUrl());
		// The bar shows a loading title until the page reports its own.
		assertEquals("正在加载…", title(bar));
		assertEquals(View.GONE, bar.getActionAt(0).getVisibility());
		shadowOf(browser).getWebChromeClient().onReceivedTitle(browser, "法律常识");
		assertEquals("法律常识", title(bar));

		tab.Open(Config.getAppUrl() + "discover/");
		// Calling Open on a tab that has already loaded leaves the loaded URL unchanged.
		assertEquals(url, shadowOf(browser).getLastLoadedUrl());
		assertFalse(tab.CanBack());
		shadowOf(browser).setCanGoBack(true);
		shadowOf(browser).getWebViewClient().onPageFinished(browser, shadowOf(browser).getLastLoadedUrl());
		assertEquals(View.VISIBLE, bar.getActionAt(0).getVisibility());
		bar.getActionAt(0).performClick();
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
		bar.getActionAt(1).performClick();
		assertEquals(1, shadowOf(browser).getReloadInvocations());
	}
}
