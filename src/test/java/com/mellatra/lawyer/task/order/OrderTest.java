/*
 * Drives the order form end to end under Robolectric against the test server. Each test reaches
 * AddActivity by tapping through the real screens, fills it through the pickers it opens and
 * submits it. It then checks the started chat screen, the server's tasks and services rows and the
 * user's counters. The static helpers build on each other: home and tab give the main screen,
 * logon and loggedIn add a session, tap and pick drive lists and picker activities, and fill and
 * gridForm combine them into a ready form. PayTest imports several of these helpers, so their
 * behaviour is shared between the two classes.
 */
package com.mellatra.lawyer.task.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.AddActivity;
import com.mellatra.lawyer.task.TaskDialogActivity;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** O1: place an order (AddActivity + AddFragment) from the profile, the home grid and a lawyer's page. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/**
	 * Runs once before all tests of the class. The tests then reach the same AppHost.server() for
	 * rows, and stop() below runs once after them.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** The app from its start, splash closed, on the home tab. */
	static ActivityController<? extends Activity> home() throws Exception {
		ActivityController<? extends Activity> main = AppHost.home();
		AppHost.pump(2000);
		return main;
	}

	/**
	 * Switches the main screen's tab by clicking the i-th child of the tab radio group, so i is a
	 * child index. In these tests 0 is the home tab and 3 the account tab.
	 */
	static void tab(ActivityController<? extends Activity> main, int i) {
		((RadioButton) ((RadioGroup) main.get().findViewById(R.id.main_tab_group)).getChildAt(i)).performClick();
		AppHost.pump(500);
	}

	/** Fills in and sends the logon form the app opened over c. */
	static void logon(ActivityController<? extends Activity> c, String account) throws Exception {
		// The logon screen must be the activity c started next, and the assertion fails fast if c
		// opened something else. After the form is sent, close(logon, c) returns to c.
		ActivityController<? extends Activity> logon = AppHost.open(c);
		assertTrue(logon.get() instanceof LogonActivity);
		AppHost.logon(logon, account);
		AppHost.close(logon, c);
	}

	/** The home screen with the user logged in (through the account tab's logon button). */
	public static ActivityController<? extends Activity> loggedIn(String account) throws Exception {
		ActivityController<? extends Activity> main = home();
		// Tab 3 holds button3. Clicking it while logged out makes main start the logon screen that
		// logon() then fills.
		tab(main, 3);
		main.get().findViewById(R.id.button3).performClick();
		logon(main, account);
		return main;
	}

	/** Taps the list row that shows text: the row's own listener, else the list's item click. */
	public static void tap(Activity a, String text) {
		TextView t = AppHost.find(a.getWindow().getDecorView(), text);
		assertNotNull(text + " in " + texts(a), t);
		View row = t;
		// Climbs from the found text view to the direct child of the enclosing AdapterView, which
		// is the row. The text must sit inside an AdapterView, because the climb stops at no other
		// ancestor.
		ViewParent p = t.getParent();
		while (!(p instanceof AdapterView)) {
			row = (View) p;
			p = p.getParent();
		}
		// A row with its own click listener gets a plain click. Otherwise the row's adapter
		// position is looked up, and performItemClick fires the list's listener with that position
		// and its item id, as a real tap would.
		if (row.hasOnClickListeners())
			row.performClick();
		else {
			AdapterView<?> list = (AdapterView<?>) p;
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		}
		AppHost.pump(300);
	}

	/** The text of the last toast or tip the app showed. */
	static String tip() {
		// Returns null when no toast has been shown yet.
		android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
		if (t == null)
			return null;
		View v = t.getView();
		// For a toast with a custom layout, the text comes from the last TextView child of its top
		// view, searched from the end. When there is no such child, the shadow's recorded toast
		// text is used.
		if (v instanceof ViewGroup)
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--)
				if (((ViewGroup) v).getChildAt(i) instanceof TextView)
					return ((TextView) ((ViewGroup) v).getChildAt(i)).getText().toString();
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/**
	 * All texts under the window's decor view, used both in containsAll checks and as assertion
	 * messages.
	 */
	static List<String> texts(Activity a) {
		return AppHost.texts(a.getWindow().getDecorView());
	}

	/** Opens the picker the form asked for, taps text in it and hands its result back to the form. */
	static void pick(ActivityController<? extends Activity> form, Class<?> picker, String text) throws Exception {
		// The request is peeked before the picker is opened, so its intent is still in hand for
		// receiveResult at the end.
		ShadowActivity.IntentForResult asked = shadowOf(form.get()).peekNextStartedActivityForResult();
		ActivityController<? extends Activity> p = AppHost.open(form);
		assertTrue(p.get().getClass().getName(), picker.isInstance(p.get()));
		AppHost.pump(1000);
		tap(p.get(), text);
		// The picker must finish within 2000 ms of the tap. Its result code and result intent are
		// then read from its shadow.
		assertTrue(AppHost.waitFinish(p, 2000));
		int code = shadowOf(p.get()).getResultCode();
		Intent data = shadowOf(p.get()).getResultIntent();
		AppHost.close(p, form);
		// Delivering the picker's result to the form by hand is what fires the form's result
		// handling. Without this step the form never sees the pick.
		shadowOf(form.get()).receiveResult(asked.intent, code, data);
		AppHost.pump(300);
	}

	@Test
	public void profileDirectedConsultationWithPickedLawyerOpensTheChat() throws Exception {
		ActivityController<? extends Activity> main = home();
		tab(main, 3);
		tap(main.get(), "密室定向咨询");
		// not logged in: the logon screen first, then the tapped link again
		ShadowActivity.IntentForResult asked = shadowOf(main.get()).peekNextStartedActivityForResult();
		logon(main, "13800000001");
		// RESULT_OK with no data answers the logon request. After that, main opens the form for
		// the link that was tapped before logon.
		shadowOf(main.get()).receiveResult(asked.intent, Activity.RESULT_OK, null);
		ActivityController<? extends Activity> form = AppHost.open(main);
		assertTrue(form.get() instanceof AddActivity);
		AppHost.pump(1500);
		assertTrue(texts(form.get()).containsAll(java.util.Arrays.asList("密室定向咨询", "定向咨询", "套餐剩余2次")));
		// Balance is read before the order is sent and checked again on the same object
		// afterwards, where it must be exactly one lower, e.g. 2 becomes 1.
		JsonObject services = AppHost.server().row("services", "UserID", 1);
		long left = services.get("Balance").getAsLong();

		((EditText) form.get().findViewById(R.id.et_descriptions)).setText(DESCRIPTION);
		form.get().findViewById(R.id.tv_columnname).performClick();
		pick(form, com.mellatra.lawyer.user.SelColumnActivity.class, "劳动纠纷");
		form.get().findViewById(R.id.tv_area).performClick();
		pick(form, com.mellatra.activity.SelectCityListActivity.class, "北京市");
		form.get().findViewById(R.id.tv_lawyername).performClick();
		pick(form, com.mellatra.userinfo.FindLawyerActivity.class, "张建国");
		assertTrue(texts(form.get()).containsAll(java.util.Arrays.asList("劳动纠纷", "北京市", "张建国")));

		// The form must finish within 3000 ms and start the chat screen. The chat's TaskID extra
		// locates the created row.
		form.get().findViewById(R.id.button1).performClick();
		assertTrue(AppHost.waitFinish(form, 3000));
		Intent chat = AppHost.nextStarted();
		assertEquals(TaskDialogActivity.class.getName(), chat.getComponent().getClassName());
		JsonObject task = AppHost.server().row("tasks", "TaskID", chat.getIntExtra("TaskID", 0));
		assertEquals(11, task.get("OwnerLawyerID").getAsInt());
		assertEquals(12, task.get("TaskType").getAsInt());
		assertEquals(102, task.get("ColumnID").getAsInt());
		assertEquals(DESCRIPTION, task.get("Descriptions").getAsString());
		// The mask keeps a single bit: a Status of 0x401 gives 0x400 and passes, while 0x001 gives
		// 0 and fails.
		assertEquals("paid from the prepaid package", 0x400, task.get("Status").getAsInt() & 0x400);
		assertEquals(left - 1, services.get("Balance").getAsLong());
	}

	/**
	 * 28 characters long, above the 20-character minimum that formRefusesEachMissingFieldInTurn
	 * sees the form enforce.
	 */
	static final String DESCRIPTION = "公司拖欠我三个月工资，老板一直推脱不给，我该怎么办才好？";

	/** Types the description and picks a column and a region, as a user fills in the form. */
	static void fill(ActivityController<? extends Activity> form) throws Exception {
		((EditText) form.get().findViewById(R.id.et_descriptions)).setText(DESCRIPTION);
		// No lawyer is picked, so a form that requires one still refuses the submit after fill.
		form.get().findViewById(R.id.tv_columnname).performClick();
		pick(form, com.mellatra.lawyer.user.SelColumnActivity.class, "劳动纠纷");
		form.get().findViewById(R.id.tv_area).performClick();
		pick(form, com.mellatra.activity.SelectCityListActivity.class, "北京市");
	}

	/** The home grid button's form, the user logged in. */
	static ActivityController<? extends Activity> gridForm(String account, String button) throws Exception {
		// Logging in first makes the grid buttons open the form directly instead of the logon
		// screen. Tab 0 then shows the home grid, which is pumped for 1000 ms before the tap.
		ActivityController<? extends Activity> main = loggedIn(account);
		tab(main, 0);
		AppHost.pump(1000);
		tap(main.get(), button);
		ActivityController<? extends Activity> form = AppHost.open(main);
		assertTrue(form.get() instanceof AddActivity);
		AppHost.pump(1500);
		return form;
	}

	@Test
	public void homeGridFreeConsultationUsesAFreeCount() throws Exception {
		ActivityController<? extends Activity> form = gridForm("13800000001", "免费咨询");
		JsonObject user = AppHost.server().user("13800000001");
		// free is read from the server's user row, and the form must label it: e.g. with 3 left,
		// the shown text is 剩余3次.
		long free = user.get("freeOrderBanlance").getAsLong();
		List<String> shown = texts(form.get());
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("免费咨询", "剩余" + free + "次", "心意咨询")));
		assertTrue("no lawyer to pick for a free question", form.get().findViewById(R.id.tv_lawyername).getVisibility() == View.GONE);
		// The price option is tapped before the pickers run, to check that returning from
		// SelColumnActivity and SelectCityListActivity does not reset it. Price must still be 10
		// afterwards.
		tap(form.get(), "为律师送上心意，优先解答");
		fill(form);
		assertEquals("the picked price stays picked after the pickers", 10, ((AddActivity) form.get()).getModel().Price, 0.001);
		tap(form.get(), "剩余" + free + "次");
		form.get().findViewById(R.id.button1).performClick();
		assertTrue(tip(), AppHost.waitFinish(form, 3000));
		Intent chat = AppHost.nextStarted();
		assertEquals(TaskDialogActivity.class.getName(), chat.getComponent().getClassName());
		JsonObject task = AppHost.server().row("tasks", "TaskID", chat.getIntExtra("TaskID", 0));
		// No lawyer is set on this order (OwnerLawyerID 0), and the user's free count drops by
		// one.
		assertEquals(14, task.get("TaskType").getAsInt());
		assertEquals(0, task.get("OwnerLawyerID").getAsInt());
		assertEquals(free - 1, user.get("freeOrderBanlance").getAsLong());
		// Once the form is destroyed, the Task preferences must hold an empty description while
		// column and region stay. The default "x" makes the first check fail when the key is
		// missing rather than empty.
		form.pause().stop().destroy();
		assertEquals("the next form's draft keeps column and region, not the sent text", "",
				AppHost.app().getSharedPreferences("Task", 0).getString("Descriptions", "x"));
		assertEquals(102, AppHost.app().getSharedPreferences("Task", 0).getInt("ColumnID", 0));
		assertEquals("北京市", AppHost.app().getSharedPreferences("Task", 0).getString("CompanyRegionName", ""));
	}

	@Test
	public void formRefusesEachMissingFieldInTurn() throws Exception {
		// The phone consultation form requires a lawyer. So even with every other field filled,
		// the last submit is still refused.
		ActivityController<? extends Activity> form = gridForm("13800000001", "电话咨询");
		int tasks = AppHost.server().table("tasks").size();
		View submit = form.get().findViewById(R.id.button1);
		((EditText) form.get().findViewById(R.id.et_descriptions)).setText("工资被拖欠怎么办");
		submit.performClick();
		assertEquals("请至少输入20个字以上的问题描述", tip());
		((EditText) form.get().findViewById(R.id.et_descriptions)).setText(DESCRIPTION);
		submit.performClick();
		assertEquals("请选择问题类型", tip());
		form.get().findViewById(R.id.tv_columnname).performClick();
		pick(form, com.mellatra.lawyer.user.SelColumnActivity.class, "劳动纠纷");
		submit.performClick();
		assertEquals("请选择事发地", tip());
		form.get().findViewById(R.id.tv_area).performClick();
		pick(form, com.mellatra.activity.SelectCityListActivity.class, "北京市");
		submit.performClick();
		assertEquals("请指定要咨询的律师", tip());
		// Nothing is sent: the form stays open, and the tasks table keeps the size counted before
		// the first click.
		AppHost.pump(500);
		assertTrue(!form.get().isFinishing());
		assertEquals(tasks, AppHost.server().table("tasks").size());
	}

	@Test
	public void userWithoutANameIsSentToTheProfileFirst() throws Exception {
		// RealName and NickName are blanked on the server row before logging in as that account.
		JsonObject user = AppHost.server().user("13800000002");
		user.addProperty("RealName", "");
		user.addProperty("NickName", "");
		ActivityController<? extends Activity> form = gridForm("13800000002", "电话咨询");
		fill(form);
		form.get().findViewById(R.id.button1).performClick();
		// Submitting a filled form then shows an alert instead of sending. The alert's button
		// starts UserInfoActivity for a result with request code 10801.
		android.app.Dialog alert = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		tap(alert, "立即完善");
		assertEquals(com.mellatra.lawyer.UserInfoActivity.class.getName(),
				shadowOf(form.get()).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(10801, shadowOf(form.get()).peekNextStartedActivityForResult().requestCode);
	}

	/**
	 * Dialog overload: it clicks the found text view itself, with no row or list lookup.
	 */
	static void tap(android.app.Dialog d, String text) {
		TextView t = AppHost.find(d.getWindow().getDecorView(), text);
		assertNotNull(text, t);
		t.performClick();
		AppHost.pump(300);
	}
}
