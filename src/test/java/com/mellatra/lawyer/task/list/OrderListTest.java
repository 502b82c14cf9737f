/*
 * Robolectric tests of the home screen's two order tabs, plus the static helpers that the other
 * order test classes build on. up() gets the shared stub server from AppHost and keeps it in
 * server; clean() empties its task, log and message tables, so each test starts with no orders. A
 * test logs on through the logon screen and places orders by posting the same form the app sends.
 * It may change rows on the server directly, then opens the home screen, taps a tab and reads the
 * FragmentTaskList's list. row() turns a data position into a ListView child, and pull() fakes the
 * touch drags that drive pull-to-refresh paging.
 */
package com.mellatra.lawyer.task.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.AppHost;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.FragmentTaskList;
import com.mellatra.lawyer.task.TaskDetailsActivity;
import com.mellatra.lawyer.task.TaskDialogActivity;
import com.mellatra.lawyer.user.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** O3: the two order tabs of the home screen, and the host steps the order tests share. */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {
	/**
	 * Set by up(); every helper here and in the sibling classes reads it, so up() must run before
	 * any of them.
	 */
	static StubServer server;

	@BeforeClass
	public static void up() throws Exception {
		server = AppHost.server();
	}

	@AfterClass
	public static void down() {
		AppHost.stopServer();
	}

	@Before
	public void clean() throws Exception {
		// Removes index 0 until the table is empty, whatever its size; leftover rows would shift
		// the row positions that the tests rely on.
		for (String t : new String[] { "tasks", "tasklogs", "messages" })
			while (server.table(t).size() > 0)
				server.table(t).remove(0);
	}

	/** logs user 13800000001 in through the logon screen */
	static void logon() throws Exception {
		ActivityController<? extends Activity> logon = AppHost.start(
				new Intent(AppHost.app(), LogonActivity.class));
		// The logon activity is destroyed once AppHost.logon returns, and tests start the home
		// screen separately afterwards.
		AppHost.logon(logon, "13800000001");
		logon.pause().stop().destroy();
	}

	/** the home screen after the splash (guide already seen) */
	static ActivityController<? extends Activity> home() throws Exception {
		return AppHost.home();
	}

	/** taps tab 1 (my orders) or 2 (my consultations) and waits for its list */
	static FragmentTaskList tab(ActivityController<? extends Activity> main, int index) {
		// Index 1 maps to foot_btn1 and index 2 to foot_btn5, and the fragment is read from the
		// same index of MainActivity.fragments.
		int[] ids = { R.id.foot_btn0, R.id.foot_btn1, R.id.foot_btn5, R.id.foot_btn3 };
		main.get().findViewById(ids[index]).performClick();
		// The pump lets the list's first page arrive before the fragment is returned.
		AppHost.pump(1500);
		return (FragmentTaskList) ((MainActivity) main.get()).fragments.get(index);
	}

	static ListView list(FragmentTaskList f) {
		// The pull-to-refresh wrapper holds the real ListView, which also carries header and
		// footer views.
		return ((PullToRefreshListView) f.getView().findViewById(R.id.pullToRefreshListView1)).getRefreshableView();
	}

	/** the row views the list shows now (header excluded) */
	static View row(FragmentTaskList f, int position) {
		ListView lv = list(f);
		// Adds the header count and subtracts the first visible position, because getChildAt only
		// indexes views on screen: with one header and first visible 0, position 1 is child 2, and
		// an off-screen row gives null.
		int at = position + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition();
		return lv.getChildAt(at);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** a form post to the server stand-in, as the app's order form sends it */
	static JsonObject post(String path, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			body.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// HttpURLConnection throws IOException here when the reply has an error status, so a
		// failed post fails the test at this point.
		InputStream in = c.getInputStream();
		String s = new String(in.readAllBytes(), "UTF-8");
		in.close();
		// The reply must be a JSON object; order() reads Code and ItemID from it.
		return JsonParser.parseString(s).getAsJsonObject();
	}

	/** places an order of user 1 (free question: type 14, order type 1; phone: 12 / 2, from the prepaid service) */
	static int order(int typeId, int orderType, String description) throws Exception {
		// Type 14, the free question, sends PaymentType 0 and any other type sends 2. TaskName is
		// the first six characters, so a description shorter than six throws
		// StringIndexOutOfBoundsException.
		JsonObject r = post("api/Task?method=doMake", "UserID", "1", "TaskType", String.valueOf(typeId), "orderType",
				String.valueOf(orderType), "Descriptions", description, "ColumnID", "101", "PushRegionID", "110100",
				"PaymentType", typeId == 14 ? "0" : "2", "Price", "0", "TaskName", description.substring(0, 6));
		// Any Code other than 200 fails the test with the whole reply as the message.
		assertEquals(r.toString(), 200, r.get("Code").getAsInt());
		return r.get("ItemID").getAsInt();
	}

	static JsonObject task(int id) {
		// Returns the server's own row, which the tests change with addProperty to alter what the
		// server serves next.
		return server.row("tasks", "TaskID", id);
	}

	@Test
	public void ordersTabListsThePlacedOrdersAndOpensThemByStatus() throws Exception {
		logon();
		int waiting = order(12, 2, "公司拖欠三个月工资，想咨询如何申请劳动仲裁");
		int accepted = order(12, 2, "房东不退押金，合同约定不明，应该怎么办");
		// The accepted order gets one message from its lawyer, and the test expects it in row 0
		// with badge 1 while the waiting order shows no badge.
		server.lawyerAction(accepted, "accept", 11);
		server.addMessage(11, 1, accepted, 1, 2, "", "您好，请把合同发给我看看", null);
		ActivityController<? extends Activity> main = home();
		FragmentTaskList f = tab(main, 1);
		assertEquals(2, rows(f));

		View first = row(f, 0), second = row(f, 1);
		assertEquals("房东不退押金", text(first, R.id.tv_title));
		assertEquals("已受理", text(first, R.id.tv_status));
		assertEquals("1", text(first, R.id.tv_msg_count));
		assertEquals("待受理", text(second, R.id.tv_status));
		assertEquals(View.GONE, second.findViewById(R.id.tv_msg_count).getVisibility());

		// a waiting order opens its details, an accepted one the chat
		ListView lv = list(f);
		// Item clicks take adapter positions, so the header count is added; the waiting order must
		// start the details and the accepted one the chat.
		lv.performItemClick(second, lv.getHeaderViewsCount() + 1, 0);
		Intent next = AppHost.nextStarted();
		assertEquals(TaskDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(waiting, next.getIntExtra("TaskID", 0));
		lv.performItemClick(first, lv.getHeaderViewsCount(), 0);
		next = AppHost.nextStarted();
		assertEquals(TaskDialogActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(accepted, next.getIntExtra("TaskID", 0));
		// row(f, 0) is looked up again after the pump, and its badge must be hidden once the
		// accepted order has been tapped.
		AppHost.pump(200);
		assertEquals("the badge is cleared on the tap", View.GONE, row(f, 0).findViewById(R.id.tv_msg_count).getVisibility());
	}

	@Test
	public void pagingLoadsMoreUpwardAndStopsOnTheLastPage() throws Exception {
		logon();
		for (int i = 0; i < 12; i++)
			order(12, 2, "第" + (i + 10) + "号咨询：邻居装修噪音扰民如何维权");
		// Index 11 is the last order placed; its 120 unread messages must show capped as 99+ in
		// row 0.
		server.table("tasks").get(11).getAsJsonObject().addProperty("UserNewMsg", 120);
		ActivityController<? extends Activity> main = home();
		FragmentTaskList f = tab(main, 1);
		PullToRefreshListView p = (PullToRefreshListView) f.getView().findViewById(R.id.pullToRefreshListView1);
		// One page holds 10 rows, and while more remain the list allows pulling both ways.
		assertEquals(10, rows(f));
		assertEquals("99+", text(row(f, 0), R.id.tv_msg_count));
		assertEquals(PullToRefreshBase.Mode.BOTH, mode(p));

		// Scrolls to the last row first, because the pull-up that loads the next page starts from
		// the list's end.
		list(f).setSelection(9);
		AppHost.pump(200);
		pull(p, true);
		AppHost.pump(1500);
		assertEquals(12, rows(f));
		// Page 2 adds the remaining 2 orders, and with nothing more to load the mode drops to
		// pull-down only.
		assertEquals("no pull-up on the last page", PullToRefreshBase.Mode.PULL_FROM_START, mode(p));

		list(f).setSelection(0);
		AppHost.pump(200);
		pull(p, false);
		AppHost.pump(1500);
		// Pulling down at the top reloads only page 1, back to 10 rows and both modes.
		assertEquals("pull-down reloads page 1", 10, rows(f));
		assertEquals(PullToRefreshBase.Mode.BOTH, mode(p));
	}

	@Test
	public void consultationsTabShowsFreeQuestionsAndItsCachedPageFirst() throws Exception {
		logon();
		order(12, 2, "电话咨询：交通事故对方全责不赔偿怎么办");
		int free = order(14, 1, "免费提问：试用期被辞退有没有补偿");
		ActivityController<? extends Activity> main = home();
		FragmentTaskList f = tab(main, 2);
		assertEquals(1, rows(f));
		assertEquals("免费提问：试", text(row(f, 0), R.id.tv_title));
		main.pause().stop().destroy();

		// the order is gone on the server: a new start shows the cached page, then the server's
		task(free).addProperty("Status", 1);
		main = home();
		// the server answers nothing while the test holds its store, so the refresh can't overtake the cache
		java.lang.reflect.Field store = StubServer.class.getDeclaredField("store");
		store.setAccessible(true);
		synchronized (store.get(server)) {
			main.get().findViewById(R.id.foot_btn5).performClick();
			// idle() only runs tasks already queued on the main looper, so the cached page is
			// shown while the request is held back.
			shadowOf(Looper.getMainLooper()).idle();
			f = (FragmentTaskList) ((MainActivity) main.get()).fragments.get(2);
			assertEquals(1, rows(f));
		}
		// Once the lock is released the refresh completes, leaving no rows and showing the no-data
		// view.
		AppHost.pump(1500);
		assertEquals(0, rows(f));
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.no_data).getVisibility());
	}

	static Object mode(PullToRefreshBase<?> p) throws Exception {
		// Reads the private mMode field by reflection to check which pull directions the list
		// allows after each load.
		java.lang.reflect.Field m = PullToRefreshBase.class.getDeclaredField("mMode");
		m.setAccessible(true);
		return m.get(p);
	}

	static int rows(FragmentTaskList f) {
		ListView lv = list(f);
		// Subtracts the header and footer counts from the adapter count, leaving only the data
		// rows.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** drags the list down (refresh) or up (next page) past the threshold and lets go */
	static void pull(View v, boolean up) {
		long t = SystemClock.uptimeMillis();
		// Up drags y from 700 to 100, which pulls the list's end to load more; down drags from 100
		// to 700 to refresh.
		float from = up ? 700 : 100, to = up ? 100 : 700;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		// Six moves of one sixth each, 20 ms apart; for down, y runs 200, 300 and so on up to 700,
		// and the release comes at 200 ms.
		for (int i = 1; i <= 6; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100,
					from + (to - from) * i / 6, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, to, 0));
	}
}
