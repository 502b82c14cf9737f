/*
 * Exercises the lawyer search from the home grid: the criteria screen, the area and column picker
 * screens whose results are handed back by hand, the type and work-age dialogs, the results list
 * with its empty view and paging, and the lawyer's page. The helpers find views by their shown
 * text and tap them as a user would, pumping after each tap, and FindLawyerMenusTest reuses them.
 * Expected names and counts depend on the fake server's lawyers table, which the paging test
 * enlarges and then restores.
 */
package com.mellatra.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.AppHost;
import com.mellatra.activity.LawyerDetailsActivity;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.SelectColumnActivity;
import com.mellatra.model.EColumn;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ERegion;
import com.mellatra.widget.Alert;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** L1: find a lawyer from the home grid: criteria, pickers, results, paging, the lawyer's page. */
@RunWith(RobolectricTestRunner.class)
public class FindLawyerTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** Starts the app past the splash and taps 找律师 on the home grid. */
	static ActivityController<? extends Activity> criteria() throws Exception {
		// Pumps 1 s so the home grid loads, then expects the tap to open the criteria screen.
		ActivityController<? extends Activity> main = AppHost.home();
		AppHost.pump(1000);
		tapText(main.get().getWindow().getDecorView(), "找律师");
		ActivityController<? extends Activity> c = AppHost.open(main);
		assertTrue(c.get() instanceof FindLawyer2Activity);
		return c;
	}

	/** Taps the shown text: the row of the list holding it, or its nearest clickable view. */
	static void tapText(View root, String text) {
		// Fails and lists the shown texts when the text is absent. It also fails when no ancestor,
		// counting the view itself, can be tapped.
		View v = find(root, text);
		if (v == null)
			throw new AssertionError("no " + text + " in " + AppHost.texts(root));
		// The walk ends at the root, whose parent is not a View.
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			ViewParent p = c.getParent();
			// At each level the row check comes before the listener check, so a list row is
			// clicked as an item even if it has its own listener.
			if (p instanceof AdapterView) {
				AdapterView<?> a = (AdapterView<?>) p;
				int pos = a.getPositionForView(c);
				a.performItemClick(c, pos, a.getItemIdAtPosition(pos));
				AppHost.pump(300);
				return;
			}
			if (c.hasOnClickListeners()) {
				c.performClick();
				AppHost.pump(300);
				return;
			}
		}
		throw new AssertionError("nothing to tap at " + text);
	}

	static View find(View v, String text) {
		// Depth-first, with children taken in order. A hidden view hides its whole subtree, and
		// the first TextView or subclass whose full text equals the query wins.
		if (!v.isShown())
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Opens the screen the caller asked for, runs pick on it and hands its result back. */
	static void pick(ActivityController<? extends Activity> caller, Class<?> picker, Pick pick) throws Exception {
		// The order matters. The caller is paused before the picker starts, and the picker must
		// finish within 2 s. Only then are its result code and intent delivered to the caller
		// under the original request, and AppHost.close runs last.
		Intent req = AppHost.nextStarted();
		assertEquals(picker.getName(), req.getComponent().getClassName());
		caller.pause();
		ActivityController<? extends Activity> p = AppHost.start(req);
		pick.on(p.get());
		assertTrue(AppHost.waitFinish(p, 2000));
		shadowOf(caller.get()).receiveResult(req, shadowOf(p.get()).getResultCode(), shadowOf(p.get()).getResultIntent());
		AppHost.close(p, caller);
	}

	interface Pick {
		void on(Activity a);
	}

	/** Taps the row of a list whose item's toString-able field matches, through the adapter. */
	static void tapRow(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Matches on Name for regions, Title for columns, FullName for lawyers, and
			// String.valueOf for anything else. The first equal row is clicked.
			String t = o instanceof ERegion ? ((ERegion) o).Name : o instanceof EColumn ? ((EColumn) o).Title
					: o instanceof ELawyer ? ((ELawyer) o).FullName : String.valueOf(o);
			if (title.equals(t)) {
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				AppHost.pump(300);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	static List<String> names(Activity results) {
		// Only ELawyer items are counted, so items of other types are left out. The names keep the
		// adapter's order.
		ListView lv = ((PullToRefreshListView) results.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof ELawyer)
				out.add(((ELawyer) lv.getAdapter().getItem(i)).FullName);
		return out;
	}

	static ActivityController<? extends Activity> search(ActivityController<? extends Activity> criteria) throws Exception {
		// The search button id comes from the core library's R.
		criteria.get().findViewById(com.mellatra.core.R.id.button1).performClick();
		ActivityController<? extends Activity> r = AppHost.open(criteria);
		assertTrue(r.get() instanceof FindLawyerActivity);
		AppHost.pump(1500);
		return r;
	}

	@Test
	public void homeGridSearchByAreaAndColumnOpensTheLawyersPage() throws Exception {
		ActivityController<? extends Activity> c = criteria();
		c.get().findViewById(R.id.rl_area).performClick();
		pick(c, SelectCityListActivity.class, new Pick() {
			public void on(Activity a) {
				tapRow((ListView) a.findViewById(R.id.city_list), "北京市");
			}
		});
		c.get().findViewById(R.id.rl_column).performClick();
		pick(c, SelectColumnActivity.class, new Pick() {
			public void on(Activity a) {
				tapRow((ListView) a.findViewById(R.id.list), "劳动纠纷");
			}
		});
		assertEquals("北京市", ((TextView) c.get().findViewById(R.id.tv_area)).getText().toString());
		assertEquals("劳动纠纷", ((TextView) c.get().findViewById(R.id.tv_column)).getText().toString());

		ActivityController<? extends Activity> r = search(c);
		assertEquals("Beijing lawyers in column 102, most orders first", java.util.Arrays.asList("张建国", "陈思远"), names(r.get()));
		assertTrue(AppHost.texts(r.get().getWindow().getDecorView()).contains("陈思远"));

		tapRow(((PullToRefreshListView) r.get().findViewById(R.id.pull_refresh_list)).getRefreshableView(), "陈思远");
		ActivityController<? extends Activity> page = AppHost.open(r);
		assertTrue(page.get() instanceof LawyerDetailsActivity);
		AppHost.pump(1500);
		WebView web = webView(page.get().getWindow().getDecorView());
		// The WebView must have loaded a URL that contains lawyer/14/.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("lawyer/14/"));
	}

	static WebView webView(View v) {
		// Depth-first search for the first WebView. Unlike find, it ignores visibility.
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}

	@Test
	public void typeAndWorkAgeDialogsOfferTheRightOptionsAndFilter() throws Exception {
		ActivityController<? extends Activity> c = criteria();
		c.get().findViewById(R.id.rl_law_type).performClick();
		Alert d = (Alert) ShadowDialog.getLatestDialog();
		assertEquals("the 3rd and 4th options are hidden", java.util.Arrays.asList("不限", "专职律师"), shownOptions(d.holder.rg));
		((RadioButton) d.holder.rg.findViewById(1)).performClick();
		d.holder.right_button.performClick();
		assertEquals("专职律师", ((TextView) c.get().findViewById(R.id.tv_law_type)).getText().toString());

		c.get().findViewById(R.id.rl_workage).performClick();
		d = (Alert) ShadowDialog.getLatestDialog();
		// This dialog shows all four work-age options, while the wizard's step-one dialog shows
		// only the first two.
		assertEquals(java.util.Arrays.asList("不限", "5年以下", "5-10年", "10年以上"), shownOptions(d.holder.rg));
		((RadioButton) d.holder.rg.findViewById(2)).performClick();
		d.holder.right_button.performClick();
		assertEquals("5-10年", ((TextView) c.get().findViewById(R.id.tv_workage)).getText().toString());

		ActivityController<? extends Activity> r = search(c);
		assertEquals(java.util.Arrays.asList("李静"), names(r.get()));
	}

	/**
	 * Keeps only VISIBLE RadioButton children, so both INVISIBLE and GONE options are left out.
	 * The rest keep child order.
	 */
	static List<String> shownOptions(RadioGroup rg) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rg.getChildCount(); i++)
			if (rg.getChildAt(i) instanceof RadioButton && rg.getChildAt(i).getVisibility() == View.VISIBLE)
				out.add(((RadioButton) rg.getChildAt(i)).getText().toString());
		return out;
	}

	@Test
	public void searchWithoutResultShowsTheEmptyView() throws Exception {
		ActivityController<? extends Activity> c = criteria();
		((EditText) c.get().findViewById(R.id.et_keyword)).setText("没有这个律师");
		ActivityController<? extends Activity> r = search(c);
		assertTrue(names(r.get()).isEmpty());
		// Empty results show rl1 and remove the list from the layout.
		assertEquals(View.VISIBLE, r.get().findViewById(com.mellatra.core.R.id.rl1).getVisibility());
		assertEquals(View.GONE, r.get().findViewById(R.id.pull_refresh_list).getVisibility());
	}

	@Test
	public void pullingUpLoadsPagesUpToTheLast() throws Exception {
		JsonArray lawyers = AppHost.server().table("lawyers");
		List<JsonObject> added = new ArrayList<JsonObject>();
		// Adds 21 copies of the first lawyer, with UserIDs 900 to 920, new names and TaskCount 0.
		// With the rows already there, the search returns 25: 20 on page one and 5 on page two.
		for (int i = 0; i < 21; i++) {
			JsonObject l = lawyers.get(0).getAsJsonObject().deepCopy();
			l.addProperty("UserID", 900 + i);
			l.addProperty("FullName", "测试律师" + i);
			l.addProperty("TaskCount", 0);
			lawyers.add(l);
			added.add(l);
		}
		try {
			ActivityController<? extends Activity> r = search(criteria());
			assertEquals("page 1 of 2", 20, names(r.get()).size());
			pullUp((PullToRefreshListView) r.get().findViewById(R.id.pull_refresh_list));
			assertEquals("the last page", 25, names(r.get()).size());
			pullUp((PullToRefreshListView) r.get().findViewById(R.id.pull_refresh_list));
			// A pull past the last page adds nothing and leaves no refreshing label on screen.
			assertEquals("nothing after the last page", 25, names(r.get()).size());
			assertFalse(AppHost.texts(r.get().getWindow().getDecorView()).contains("正在刷新..."));
		} finally {
			// Removes each added copy so later tests see the table as it was, even when an
			// assertion fails.
			for (JsonObject l : added)
				lawyers.remove(l);
		}
	}

	/** Scrolls to the end and drags the list up, as a finger does. */
	static void pullUp(PullToRefreshListView v) {
		// Selects the last row so the list is at its end. It then sends a down 10 px above the
		// bottom at half the width, ten moves of 60 px up each 10 ms apart, and an up 600 px above
		// the start at 200 ms. The 1.5 s pump afterwards lets the page request finish.
		ListView lv = v.getRefreshableView();
		lv.setSelection(lv.getCount() - 1);
		AppHost.pump(200);
		long t = SystemClock.uptimeMillis();
		int x = v.getWidth() / 2, y = v.getHeight() - 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 600, 0));
		AppHost.pump(1500);
	}
}
