/*
 * Holds helpers and tests for the newer shop list: reaching it from the home grid, narrowing it
 * with filter popups, paging by pull-up and reopening offline from a cached first page. find and
 * tapItem search a view tree for a visible TextView with exactly the given text. tap clicks the
 * adapter row holding that text, or falls back to asking each adapter for freshly built rows. list
 * reads the activity's private fragmentList by reflection, and names reads product names from its
 * adapter. started waits for the data the list screens rely on.
 */
package com.mellatra.lawshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mellatra.AppHost;
import com.mellatra.bll.Dictionary;
import com.mellatra.bll.ProductColumnByUser;
import com.mellatra.lawyer.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** P1: the law shop list from the home grid, its filters, paging and cache. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** Starts the app past the splash and returns the home screen. */
	static ActivityController<? extends Activity> home() throws Exception {
		ActivityController<? extends Activity> main = AppHost.home();
		AppHost.pump(3000);
		return main;
	}

	/**
	 * Searches depth-first and skips hidden subtrees. The first match in child order wins, and
	 * null means no visible TextView shows exactly that text.
	 */
	static TextView find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Taps the list or grid row under root that shows text, scrolled into view or not. */
	static void tap(View root, String text) {
		TextView t = find(root, text);
		if (t == null) {
			// When no laid-out view shows the text, each adapter's rows are built and searched
			// instead. If that fails too, the test fails with the text as its message.
			assertTrue(text, tapItem(root, text));
			return;
		}
		View row = t;
		ViewParent p = t.getParent();
		// Climbs from the text to the direct child of the nearest AdapterView, which is the row
		// whose position gets clicked. The text must therefore sit inside an AdapterView.
		while (!(p instanceof AdapterView)) {
			row = (View) p;
			p = p.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) p;
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		AppHost.pump(300);
	}

	private static boolean tapItem(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			// Each row is built fresh with getView(i, null, list), and position i is clicked with
			// a null view, so rows that are not laid out can still be tapped.
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (find(list.getAdapter().getView(i, null, list), text) != null) {
					list.performItemClick(null, i, list.getItemIdAtPosition(i));
					AppHost.pump(300);
					return true;
				}
		}
		// An AdapterView is also a ViewGroup, so after its adapter rows its laid-out children are
		// searched too.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tapItem(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	static void tap(Activity a, String text) {
		tap(a.getWindow().getDecorView(), text);
	}

	static FragmentList list(Activity a) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so the activity's own class
		// must declare fragmentList.
		Field f = a.getClass().getDeclaredField("fragmentList");
		f.setAccessible(true);
		return (FragmentList) f.get(a);
	}

	static List<String> names(FragmentList f) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < f.adapter.getCount(); i++)
			out.add(f.adapter.getItem(i).ProductName);
		return out;
	}

	/** Opens a filter popup of the list and taps one of its rows. */
	static void filter(FragmentList f, int tab, String row) {
		// Clicks the tab, waits 200 ms for the popup, taps the row inside the popup's content and
		// waits 1500 ms for the filtered list.
		f.getView().findViewById(tab).performClick();
		AppHost.pump(200);
		assertTrue(row, tapItem(f.popupWindow.getContentView(), row));
		AppHost.pump(1500);
	}

	/** Lets the app's start load the dictionary and the product columns, as it does behind its first screen. */
	static void started() {
		// Polls up to 80 times in 100 ms steps (8 s) until the dictionary has a value for (2, "1")
		// and the columns for an empty key are non-empty. It returns either way, leaving later
		// asserts to catch a timeout.
		for (int t = 0; t < 80 && (TextUtils.isEmpty(Dictionary.getInstance(AppHost.app()).getValue(2, "1"))
				|| ProductColumnByUser.getInstance(AppHost.app()).getItems("").isEmpty()); t++)
			AppHost.pump(100);
	}

	static ActivityController<? extends Activity> startList() throws Exception {
		started();
		// Starts ListActivity at page index 1 and waits 1500 ms for its first page.
		Intent i = new Intent(AppHost.app(), ListActivity.class).putExtra("PageIndex", 1);
		ActivityController<? extends Activity> c = AppHost.start(i);
		AppHost.pump(1500);
		return c;
	}

	@Test
	public void homeGridOpensTheShopAndAColumnListsItsProducts() throws Exception {
		ActivityController<? extends Activity> main = home();
		tap(main.get(), "法律超市");
		ActivityController<? extends Activity> shop = AppHost.open(main);
		assertTrue(shop.get() instanceof ListActivity);
		List<String> columns = AppHost.texts(shop.get().getWindow().getDecorView());
		assertTrue(columns.containsAll(Arrays.asList("选择分类", "法律咨询", "文书服务", "合同审查", "诉讼代理")));

		tap(shop.get(), "文书服务");
		AppHost.pump(1500);
		List<String> shown = AppHost.texts(shop.get().getWindow().getDecorView());
		assertEquals(Arrays.asList("合同审查", "律师函代写"), names(list(shop.get())));
		assertTrue(shown.containsAll(Arrays.asList("文书服务", "李静", "(200012)", "￥300.00/份", "王海涛", "￥500.00/份")));
	}

	@Test
	public void filtersNarrowTheListAndNoMatchShowsTheEmptyPanel() throws Exception {
		ActivityController<? extends Activity> shop = startList();
		FragmentList f = list(shop.get());
		// Five seed products are listed. Over ten years of work age keeps three, the litigation
		// column keeps two, one province gives none and shows the empty panel rl1, and another
		// gives two.
		assertEquals(5, f.adapter.getCount());

		// a popup closed by Back leaves the tabs working
		f.getView().findViewById(R.id.rl_workage).performClick();
		AppHost.pump(200);
		f.popupWindow.dismiss();
		filter(f, R.id.rl_workage, "10年以上");
		assertEquals(Arrays.asList("婚姻家庭专项咨询", "刑事案件会见", "劳动仲裁代理"), names(f));
		filter(f, R.id.rl_profession, "诉讼代理");
		assertEquals(Arrays.asList("刑事案件会见", "劳动仲裁代理"), names(f));
		assertTrue(AppHost.texts(f.getView()).contains("诉讼代理"));

		filter(f, R.id.rl_area, "广东省");
		assertEquals(0, f.adapter.getCount());
		assertEquals(View.VISIBLE, f.getView().findViewById(com.mellatra.core.R.id.rl1).getVisibility());
		filter(f, R.id.rl_area, "北京市");
		assertEquals(2, f.adapter.getCount());
	}

	@Test
	public void pagesAppendAndEachFilterCachesItsOwnFirstPage() throws Exception {
		// Eight copies of the second seed product (ids 100 to 107) bring the list to 13, more than
		// one page. The finally block restarts the server even when an assert fails.
		JsonArray products = AppHost.server().table("products");
		for (int i = 0; i < 8; i++) {
			JsonObject p = products.get(1).getAsJsonObject().deepCopy();
			p.addProperty("ProductID", 100 + i);
			p.addProperty("ProductName", "合同审查" + i);
			p.addProperty("OrdersCount", 0);
			products.add(p);
		}
		try {
			pageAndCache();
		} finally {
			AppHost.stopServer();
			AppHost.server();
		}
	}

	private void pageAndCache() throws Exception {
		ActivityController<? extends Activity> shop = startList();
		FragmentList f = list(shop.get());
		// The first page holds 10. The listener is read from PullToRefreshBase's private mListener
		// and called directly in place of a pull-up.
		assertEquals(10, f.adapter.getCount());
		ListView lv = f.holder.mPullRefreshListView.getRefreshableView();
		Field l = PullToRefreshBase.class.getDeclaredField("mListener");
		l.setAccessible(true);
		@SuppressWarnings("unchecked")
		PullToRefreshBase.OnRefreshListener2<ListView> pull = (PullToRefreshBase.OnRefreshListener2<ListView>) l.get(f.holder.mPullRefreshListView);
		pull.onPullUpToRefresh(f.holder.mPullRefreshListView);
		AppHost.pump(1500);
		// The second page adds 3 to reach 13, and a third pull adds nothing.
		assertEquals(13, lv.getAdapter().getCount());
		pull.onPullUpToRefresh(f.holder.mPullRefreshListView);
		AppHost.pump(800);
		assertEquals("no page after the last", 13, f.adapter.getCount());

		// The 5-10 year filter gives 9 rows. The activity then goes through pause, stop and
		// destroy before the server is stopped.
		filter(f, R.id.rl_workage, "5-10年");
		assertEquals(9, f.adapter.getCount());
		shop.pause().stop().destroy();

		// without the server, the list opens on the cached first page of its own filters
		AppHost.stopServer();
		shop = startList();
		List<String> cached = names(list(shop.get()));
		// Offline, the list shows 10 cached names led by the first seed product, the first page of
		// the filters a fresh startList opens with.
		assertEquals(10, cached.size());
		assertEquals("婚姻家庭专项咨询", cached.get(0));
	}

	@Test
	public void searchScreenHostsTheSameTabs() throws Exception {
		started();
		// SearchActivity at page index 0 hosts the same FragmentList. Tapping the litigation
		// column lists its two products.
		Intent i = new Intent(AppHost.app(), SearchActivity.class).putExtra("PageIndex", 0);
		ActivityController<? extends Activity> search = AppHost.start(i);
		tap(search.get(), "诉讼代理");
		AppHost.pump(1500);
		assertEquals(Arrays.asList("刑事案件会见", "劳动仲裁代理"), names(list(search.get())));
	}
}
