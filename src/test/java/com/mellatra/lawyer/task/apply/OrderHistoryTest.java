/*
 * Checks the history list's paging and its picker against twelve closed orders of user 1, seeded
 * once into the local server for the class. The list helpers reach the inner ListView of
 * PullDownListView and unwrap its HeaderViewListAdapter to count and read data rows. They treat
 * the first child of the last adapter row as the "more" footer. The first test loads a first page
 * of 10, reopens the screen to read it back, then pages on to all 12. The second test checks what
 * the picker returns when a row is tapped.
 */
package com.mellatra.lawyer.task.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.TaskDetailsActivity;
import com.mellatra.lawyer.user.TaskHistoryActivity;
import com.mellatra.lawyer.user.TaskSelectHistoryActivity;
import com.mellatra.model.ETaskInfo;
import com.mellatra.widget.PullDownListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** O10: the history orders (TaskHistoryActivity) and the history picker (TaskSelectHistoryActivity). */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
		// twelve closed orders of user 1, the last updated first (ids in the other order)
		for (int i = 1; i <= 12; i++) {
			JsonObject t = new JsonObject();
			t.addProperty("TaskID", 200 + i);
			t.addProperty("UserID", 1);
			t.addProperty("TaskName", "历史订单" + i);
			t.addProperty("Descriptions", "已结束的咨询" + i);
			// Status ORs 2, 0x400 and 32 together.
			t.addProperty("Status", 2 | 0x400 | 32);
			t.addProperty("orderType", 2);
			// Created rises with i while Updated falls: order 201 gets 12 minutes past the base
			// and order 212 gets 1 minute, so newest-updated-first puts 201 first and 212 last.
			t.addProperty("Created", 1700000000000L + i * 60000L);
			t.addProperty("Updated", 1700000000000L + (13 - i) * 60000L);
			AppHost.server().table("tasks").add(t);
		}
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	static ListView list(Activity a) {
		return ((PullDownListView) a.findViewById(R.id.pullDownListView1)).mListView;
	}

	static int rows(Activity a) {
		// Only the wrapped data adapter is counted, so header and footer rows are left out.
		return ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter().getCount();
	}

	static ETaskInfo item(Activity a, int i) {
		return (ETaskInfo) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter().getItem(i);
	}

	/** The "more" footer at the list's end when it is offered, or null. */
	static View more(Activity a) {
		ListView lv = list(a);
		// The footer sits at the adapter's last position; getView builds it with no view to reuse,
		// and its first child is visible only while another page is offered.
		View footer = ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0);
		return footer.getVisibility() == View.VISIBLE ? footer : null;
	}

	static void tapRow(Activity a, int i) {
		ListView lv = list(a);
		// Header rows come before the data, so data row i is at the header count plus i.
		int pos = lv.getHeaderViewsCount() + i;
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
	}

	@Test
	public void historyPagesThroughTheServerTotalAndOpensAnOrder() throws Exception {
		OlderOrderFormsTest.loggedIn("13800000001");
		Intent history = new Intent(AppHost.app(), TaskHistoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityController<? extends Activity> first = AppHost.start(history);
		AppHost.pump(1500);
		assertEquals(10, rows(first.get()));
		// The first screen is destroyed so the second start has to read the stored rows and paging
		// summary.
		first.pause().stop().destroy();
		// reopened: the rows held in the local copy, with the stored paging summary
		ActivityController<? extends Activity> c = AppHost.start(history);
		AppHost.pump(1500);
		Activity a = c.get();
		assertEquals(10, rows(a));
		// The first row is order 201, the one updated most recently.
		assertEquals("历史订单1", item(a, 0).TaskName);
		View more = more(a);
		assertNotNull("more while 10 of 12 are shown", more);
		more.performClick();
		// The 3000 ms pump covers the fetch of the next page.
		AppHost.pump(3000);
		assertEquals(12, rows(a));
		Set<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < 12; i++)
			ids.add(item(a, i).TaskID);
		// Twelve distinct ids show that the second page repeated no row of the first.
		assertEquals("no row twice", 12, ids.size());
		assertNull("no more after the last page", more(a));

		tapRow(a, 11);
		Intent next = AppHost.nextStarted();
		assertEquals(TaskDetailsActivity.class.getName(), next.getComponent().getClassName());
		// Row 11, the last, is order 212, the one updated least recently.
		assertEquals(212, next.getIntExtra("TaskID", 0));
	}

	@Test
	public void pickerReturnsThePickedOrder() throws Exception {
		OlderOrderFormsTest.loggedIn("13800000001");
		ActivityController<? extends Activity> c = AppHost.start(new Intent(AppHost.app(), TaskSelectHistoryActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		AppHost.pump(1500);
		Activity a = c.get();
		assertEquals(10, rows(a));
		tapRow(a, 1);
		assertTrue(a.isFinishing());
		// Tapping row 1, order 202, finishes the picker with result code 4008 and that order's id
		// and name.
		assertEquals(4008, shadowOf(a).getResultCode());
		assertEquals(202, shadowOf(a).getResultIntent().getIntExtra("TaskID", 0));
		assertEquals("历史订单2", shadowOf(a).getResultIntent().getStringExtra("TaskName"));
	}
}
