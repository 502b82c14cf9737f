/*
 * Opens three pickers with the extras their callers pass and checks what each hands back, either
 * as a result code with an intent or by starting the next screen. The region picker is driven by a
 * touch on its letter bar and a tap on a row. The column grid is opened twice, so the second start
 * shows what the first left behind: the guide already seen and the picked column first. The
 * service-type picker goes on to the lawyer search, and FindLawyerTest supplies the helpers that
 * tap rows and texts.
 */
package com.mellatra.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.mellatra.AppHost;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.SelServiceTypeActivity;
import com.mellatra.lawyer.user.SelColumnActivity;
import com.mellatra.model.ERegion;
import com.mellatra.model.ERequest;
import com.mellatra.widget.GuideDialog;
import com.mellatra.widget.MyLetterListView;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** L4: the region, column and service-type pickers, started as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/**
	 * Every intent here is built on the application context, so each one gets
	 * FLAG_ACTIVITY_NEW_TASK before it starts.
	 */
	static ActivityController<? extends Activity> start(Intent i) throws Exception {
		return AppHost.start(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Test
	public void regionLetterBarJumpsAndUnlimitedReturnsRegionZero() throws Exception {
		ActivityController<? extends Activity> p = start(new Intent(AppHost.app(), SelectCityListActivity.class)
				.putExtra("addunlimited", true).putExtra("TableName", "vIFO_Region"));
		ListView list = (ListView) p.get().findViewById(R.id.city_list);
		MyLetterListView bar = (MyLetterListView) p.get().findViewById(R.id.cityLetterListView);
		// The bar has 29 even slots: two symbols, 26 letters and "#". "S" is letter 18 when A is
		// 0, so it sits in slot 20, and 20.5/29 of the height hits the middle of that slot; for
		// example, a 290 px bar gives y = 205.
		float y = bar.getHeight() * 20.5f / 29; // "S" in ↑ ☆ A..Z #
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make one tap; the list then scrolls so
		// that its first visible row is the "S" heading, whose kind is 4.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
		AppHost.pump(300);
		ERegion head = (ERegion) list.getAdapter().getItem(list.getFirstVisiblePosition());
		assertEquals("S", head.Alif);
		assertEquals("a heading row", 4, head.kind);

		// Tapping a city finishes the picker with result code 4003 and the city's id in
		// "RegionID".
		FindLawyerTest.tapRow(list, "上海市");
		assertTrue(p.get().isFinishing());
		assertEquals(4003, shadowOf(p.get()).getResultCode());
		assertEquals(310100, shadowOf(p.get()).getResultIntent().getIntExtra("RegionID", 0));

		// With the province table and "addunlimited", the top row is the unlimited entry, and
		// picking it returns RegionID 0 with its name; the default of -1 proves that the 0 was
		// really set.
		p = start(new Intent(AppHost.app(), SelectCityListActivity.class).putExtra("addunlimited", true).putExtra("TableName", "vIFO_Province"));
		list = (ListView) p.get().findViewById(R.id.city_list);
		assertEquals("the top item", "不限", ((ERegion) list.getAdapter().getItem(0)).Name);
		FindLawyerTest.tapRow(list, "不限");
		assertEquals(0, shadowOf(p.get()).getResultIntent().getIntExtra("RegionID", -1));
		assertEquals("不限", shadowOf(p.get()).getResultIntent().getStringExtra("Name"));
	}

	@Test
	public void columnGridShowsItsGuideOnceAndPutsThePickedColumnFirst() throws Exception {
		AppHost.pump(4500); // the app seeds its law columns from column.db 4 s after its start
		ActivityController<? extends Activity> p = start(new Intent(AppHost.app(), SelColumnActivity.class));
		// The first start shows a GuideDialog at once, and clicking its image closes it.
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide instanceof GuideDialog && guide.isShowing());
		guide.findViewById(R.id.imageView1).performClick();
		assertFalse(guide.isShowing());

		// Picking a column finishes with code 4007 and returns both the column's id and its name.
		FindLawyerTest.tapText(p.get().getWindow().getDecorView(), "刑事辩护");
		assertTrue(p.get().isFinishing());
		assertEquals(4007, shadowOf(p.get()).getResultCode());
		assertEquals(106, shadowOf(p.get()).getResultIntent().getIntExtra("ColumnID", 0));
		assertEquals("刑事辩护", shadowOf(p.get()).getResultIntent().getStringExtra("ColumnName"));

		// On the second start getLatestDialog still returns the old guide, so no new dialog was
		// shown; the picked column now comes before one it used to follow, and a column that is
		// not in column.db is absent.
		p = start(new Intent(AppHost.app(), SelColumnActivity.class));
		assertTrue("no guide the second time", ShadowDialog.getLatestDialog() == guide);
		java.util.List<String> texts = AppHost.texts(p.get().getWindow().getDecorView());
		assertTrue(texts.toString(), texts.indexOf("刑事辩护") < texts.indexOf("婚姻家庭"));
		assertFalse("law columns from column.db only", texts.contains("知识产权"));
	}

	@Test
	public void serviceTypePagesOpenTheLawyersForTheType() throws Exception {
		// GroupID 1 keeps only group-1 service types, and the 1000 ms pump lets them load.
		ActivityController<? extends Activity> p = start(new Intent(AppHost.app(), SelServiceTypeActivity.class).putExtra("GroupID", 1));
		AppHost.pump(1000);
		java.util.List<String> texts = AppHost.texts(p.get().getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("电话咨询", "律师回电", "在线咨询")));
		assertFalse("group 2 is left out", texts.contains("心意咨询"));
		// Tapping a type finishes the picker and starts FindLawyerActivity with an ERequest whose
		// IntKeyword3 is that type's id, 4 for this one.
		FindLawyerTest.tapText(p.get().getWindow().getDecorView(), "在线咨询");
		assertTrue(p.get().isFinishing());
		Intent next = AppHost.nextStarted();
		assertEquals(FindLawyerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(4, ((ERequest) next.getSerializableExtra("request")).IntKeyword3);
		// Running that intent lists four lawyers in the server's order and starts nothing further.
		ActivityController<? extends Activity> r = AppHost.start(next);
		AppHost.pump(1500);
		assertEquals(Arrays.asList("张建国", "陈思远", "李静", "王海涛"), FindLawyerTest.names(r.get()));
		assertNull(AppHost.nextStarted());
	}
}
