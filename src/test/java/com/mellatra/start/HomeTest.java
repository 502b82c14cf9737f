/*
 * Tests the home tab's configurable rows across two starts. It edits the server's home config and
 * adds a notice, then checks what the first start shows, what polling adds, and what the next
 * start shows after syncing. The helpers search the view tree: grid finds the grid holding a
 * ButtonItem by title, webViews collects every WebView, and tap clicks a grid item as a user
 * would. The final taps check where each button leads: a tab switch, activity starts, a call, a
 * plugin, or the logon screen.
 */
package com.mellatra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellatra.AppHost;
import com.mellatra.core.domain.ButtonItem;
import com.mellatra.im.PollingService;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.MainActivity;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.userinfo.FindLawyer2Activity;
import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** S3: the home tab's rows, notices, activity banner and button taps. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** the grid holding the button with that title, and its position */
	static AdapterView<?> grid(View v, String title, int[] pos) {
		// An AdapterView matches when its adapter holds a ButtonItem with exactly that title. Its
		// adapter position goes into pos[0], the one-slot array acting as a second return value.
		// Otherwise the children are searched depth-first, and null is returned when no grid
		// matches.
		if (v instanceof AdapterView) {
			AdapterView<?> a = (AdapterView<?>) v;
			for (int i = 0; a.getAdapter() != null && i < a.getAdapter().getCount(); i++)
				if (a.getAdapter().getItem(i) instanceof ButtonItem && title.equals(((ButtonItem) a.getAdapter().getItem(i)).title)) {
					pos[0] = i;
					return a;
				}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> a = grid(((ViewGroup) v).getChildAt(i), title, pos);
				if (a != null)
					return a;
			}
		return null;
	}

	static void webViews(View v, List<WebView> out) {
		if (v instanceof WebView)
			out.add((WebView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				webViews(((ViewGroup) v).getChildAt(i), out);
	}

	static boolean tap(Activity a, String title) {
		int[] pos = new int[1];
		AdapterView<?> g = grid(a.getWindow().getDecorView(), title, pos);
		if (g == null)
			return false;
		// getChildAt uses the adapter position as a child index, which holds only while the grid
		// shows its items from position 0. The position also serves as the item id. When no grid
		// has the title, the method returns false without clicking.
		g.performItemClick(g.getChildAt(pos[0]), pos[0], pos[0]);
		AppHost.pump(200);
		return true;
	}

	@Test
	public void homeRowsNoticesBannerAndTaps() throws Exception {
		// the server's home rows get one more button, for members only
		JsonObject conf = AppHost.server().row("configs", "ConfKey", "user_home_item_v12");
		JsonObject btn = JsonParser.parseString("{\"title\":\"我的咨询单\",\"icon\":\"home_btn_order\","
				+ "\"needlogin\":true,\"actname\":\"com.mellatra.lawyer.task.MsgListActivity\"}").getAsJsonObject();
		// The new button goes into the data array of the config's third row (index 2), with
		// needlogin set.
		conf.getAsJsonArray("ConfData").get(2).getAsJsonObject().getAsJsonArray("data").add(btn);
		// and two web rows first: a page of the app's site, and one of another site
		JsonArray rows = JsonParser.parseString("[{\"key\":\"web1\",\"type\":1,\"height\":60,\"data\":{\"url\":\"{appUrl}knowledge/\"}},"
				+ "{\"key\":\"web2\",\"type\":1,\"height\":60,\"data\":{\"url\":\"http://localhost:" + AppHost.PORT + "/knowledge/\"}}]").getAsJsonArray();
		// The two web rows are put first by building a new array and appending the old rows after
		// them.
		rows.addAll(conf.getAsJsonArray("ConfData"));
		conf.add("ConfData", rows);
		JsonObject url = new JsonObject();
		url.addProperty("url", "http://127.0.0.1:" + AppHost.PORT + "/notice/1");
		AppHost.server().addMessage(0, 0, 0, 4, 123, "公告", "律师节咨询半价", url);

		// first start: the rows shipped in the assets, the activity banner from api/activity
		ActivityController<? extends Activity> main = PollingTest.home();
		// The long pump runs before the texts and banner are read. The banner URL must carry
		// userid=0 because nobody is logged in.
		AppHost.pump(6000);
		Activity a = main.get();
		List<String> texts = AppHost.texts(a.getWindow().getDecorView());
		// Before the config is synced, the new button is absent while the asset row 客服热线 is
		// present.
		assertTrue(texts.contains("客服热线") && !texts.contains("我的咨询单"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_webView1).getVisibility());
		String banner = Shadows.shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(banner, banner.startsWith("http://127.0.0.1:" + AppHost.PORT + "/activity/entry") && banner.contains("userid=0"));

		// the notice arrives by polling and fills the notice row
		PollingTest.fire(PollingService.class);
		texts = AppHost.texts(a.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("律师节咨询半价"));

		// next start: the rows synced from the server's config
		main.pause().stop().destroy();
		main = PollingTest.home();
		a = main.get();
		assertTrue(AppHost.texts(a.getWindow().getDecorView()).contains("我的咨询单"));
		// only the app's own page gets the script bridge
		List<WebView> webs = new ArrayList<WebView>();
		webViews(a.getWindow().getDecorView(), webs);
		List<String> bridged = new ArrayList<String>();
		for (WebView w : webs) {
			String loaded = Shadows.shadowOf(w).getLastLoadedUrl();
			if (loaded != null && loaded.contains("/knowledge/"))
				bridged.add(loaded + " " + (Shadows.shadowOf(w).getJavascriptInterface("app_lawyer") != null));
		}
		assertEquals(Arrays.asList("http://127.0.0.1:" + AppHost.PORT + "/knowledge/?userid=0 true",
				"http://localhost:" + AppHost.PORT + "/knowledge/?userid=0 false"), bridged);

		// This button switches MainActivity to tab 1 rather than starting an activity. SetIndex(0)
		// goes back so the grid can be tapped again.
		assertTrue(tap(a, "我的订单"));
		assertEquals(1, ((MainActivity) a).tabAdapter.getCurrentTab());
		((MainActivity) a).tabAdapter.SetIndex(0);
		AppHost.pump(300);

		assertTrue(tap(a, "找律师"));
		assertEquals(FindLawyer2Activity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
		assertTrue(tap(a, "法律常识"));
		Intent web = AppHost.nextStarted();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + AppHost.PORT + "/knowledge/?userid=0", web.getStringExtra("Url"));
		assertTrue(tap(a, "客服热线"));
		Intent call = AppHost.nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
		assertTrue(tap(a, "参考案例"));
		// The legal-case button starts a plugin through DLPluginManager. The last recorded intent
		// names the plugin package and its page title.
		List<DLIntent> plugins = DLPluginManager.getInstance(a).getStartedIntents();
		DLIntent p = plugins.get(plugins.size() - 1);
		assertEquals("com.mellatra.plugin.legalcase", p.getPluginPackage());
		assertEquals("咨询参考", p.getStringExtra("pagetitle"));
		// The member-only button, tapped while logged out, starts LogonActivity with callback 1.
		// The final null shows that no other screen was started.
		assertTrue(tap(a, "我的咨询单"));
		Intent login = AppHost.nextStarted();
		assertEquals(LogonActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(1, login.getIntExtra("callback", 0));
		assertNull(AppHost.nextStarted());
	}
}
