/*
 * Robolectric tests of the two buttons on a row of the orders tab, the call button and the
 * privilege settings, plus dialog helpers that the other order tests use. find searches a view
 * tree for a shown TextView whose text equals the string, trying Buttons first. dialogView
 * searches the dialogs Robolectric recorded as shown, newest first, and tapDialog clicks the match
 * and pumps. The tests use OrderListTest's server, logon and order helpers and check the server
 * row after the app's request.
 */
package com.mellatra.lawyer.task.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;
import android.widget.TextView;

import com.mellatra.AppHost;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.FragmentTaskList;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** O4: the row buttons of the orders tab: call the lawyer, set the order's privileges. */
@RunWith(RobolectricTestRunner.class)
public class OrderRowActionsTest {
	@BeforeClass
	public static void up() throws Exception {
		OrderListTest.up();
	}

	@AfterClass
	public static void down() {
		AppHost.stopServer();
	}

	@Before
	public void clean() throws Exception {
		new OrderListTest().clean();
	}

	/** the view showing exactly this text under root, or null */
	static View find(View root, String text) {
		// Makes two passes: the first accepts only Buttons, so a dialog title that reads like its
		// button is skipped, and the second accepts any TextView.
		View b = find(root, text, true);
		return b != null ? b : find(root, text, false);
	}

	/** a button first, as a dialog's title may read like its button */
	private static View find(View root, String text, boolean button) {
		// Only views currently shown can match, so hidden views with the same text are ignored.
		if (root instanceof TextView && (!button || root instanceof android.widget.Button)
				&& text.equals(((TextView) root).getText().toString()) && root.isShown())
			return root;
		// Searches depth-first in child order, and the first match wins.
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text, button);
				if (v != null)
					return v;
			}
		return null;
	}

	/** the showing dialog that holds this text, the one shown last first */
	static View dialogView(String text) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		List<String> seen = new java.util.ArrayList<String>();
		// Walks from the end so that the most recently shown dialog wins when several hold the
		// text, and skips dialogs no longer showing.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (!shown.get(i).isShowing())
				continue;
			View v = find(shown.get(i).getWindow().getDecorView(), text);
			if (v != null)
				return v;
			// Keeps the texts of showing dialogs that lack a match, for the failure message.
			seen.addAll(AppHost.texts(shown.get(i).getWindow().getDecorView()));
		}
		throw new AssertionError("no dialog shows " + text + ": " + seen);
	}

	/** taps the button with this text in a showing dialog */
	static void tapDialog(String text) {
		dialogView(text).performClick();
		// The short pump lets the click's follow-up work run before the test goes on.
		AppHost.pump(300);
	}

	@Test
	public void callButtonDialsTheLawyerAndUsesOneCall() throws Exception {
		OrderListTest.logon();
		int waiting = OrderListTest.order(12, 2, "电话咨询：尚未受理的订单不能拨打律师电话");
		int id = OrderListTest.order(12, 2, "电话咨询：单位不给缴纳社保可以要求赔偿吗");
		OrderListTest.server.lawyerAction(id, "accept", 12);
		ActivityController<? extends Activity> main = OrderListTest.home();
		FragmentTaskList f = OrderListTest.tab(main, 1);
		// Row 1 is the waiting order, which has no call button; row 0 is the accepted order, which
		// shows the number of calls left.
		assertEquals(View.GONE, OrderListTest.row(f, 1).findViewById(R.id.button2).getVisibility());
		View call = OrderListTest.row(f, 0).findViewById(R.id.button2);
		assertEquals(View.VISIBLE, call.getVisibility());
		// Three calls are left before the tap; after it, Service2 drops to 2 on the accepted order
		// only.
		assertEquals("剩余3次", ((TextView) call).getText().toString());

		call.performClick();
		AppHost.pump(200);
		dialogView("是否现在拨打李静的电话？");
		tapDialog("立即拨打");
		// Confirming must start a direct ACTION_CALL to the lawyer's number.
		Intent dial = AppHost.nextStarted();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13900000012", dial.getData().toString());
		AppHost.pump(1000);
		assertEquals(2, OrderListTest.task(id).get("Service2").getAsInt());
		assertEquals(3, OrderListTest.task(waiting).get("Service2").getAsInt());
	}

	@Test
	public void settingsDialogShowsThePrivilegesTheStatusAllowsAndSavesTheChoice() throws Exception {
		OrderListTest.logon();
		int id = OrderListTest.order(12, 2, "电话咨询：网购商品质量问题商家拒绝退货");
		OrderListTest.server.lawyerAction(id, "accept", 11);
		// Status 0x400 | 8 and Privilege 1 are written straight onto the server row, so the tab
		// loads them.
		OrderListTest.task(id).addProperty("Status", 0x400 | 8);
		OrderListTest.task(id).addProperty("Privilege", 1);
		ActivityController<? extends Activity> main = OrderListTest.home();
		FragmentTaskList f = OrderListTest.tab(main, 1);
		View set = OrderListTest.row(f, 0).findViewById(R.id.button1);
		assertEquals(View.VISIBLE, set.getVisibility());

		set.performClick();
		AppHost.pump(500);
		View root = dialogView("匿名咨询").getRootView();
		// status 8 (processing): "hide phone" needs 2 or 4 and is left out
		assertNotNull(find(root, "匿名咨询"));
		assertNotNull(find(root, "不公开"));
		assertEquals(null, find(root, "隐藏号码"));
		List<ToggleButton> toggles = toggles(root);
		// Exactly two toggles are shown, and Privilege 1 checks the first one, which hides the
		// name.
		assertEquals(2, toggles.size());
		assertTrue("Privilege 1 checks hideName", toggles.get(0).isChecked());
		assertFalse(toggles.get(1).isChecked());
		// Turning on the second toggle and saving must store Privilege 5, bit 1 kept plus bit 4.
		toggles.get(1).performClick();
		root.findViewById(R.id.button1).performClick();
		AppHost.pump(1500);
		assertEquals(5, OrderListTest.task(id).get("Privilege").getAsInt());

		// the row keeps the saved bits: the next opening starts from them
		set.performClick();
		AppHost.pump(500);
		toggles = toggles(dialogView("匿名咨询").getRootView());
		// Both toggles come back checked, so the row kept the saved Privilege without reloading
		// the list.
		assertTrue(toggles.get(0).isChecked() && toggles.get(1).isChecked());

		// the screen turns while the dialog shows: the app comes back without it
		main.recreate();
		// After recreate the fragment tagged applySettingDialog must be absent.
		AppHost.pump(1000);
		assertNull(main.get().getFragmentManager().findFragmentByTag("applySettingDialog"));
	}

	static List<ToggleButton> toggles(View root) {
		List<ToggleButton> out = new java.util.ArrayList<ToggleButton>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<ToggleButton> out) {
		// Collects only shown toggles, in tree order, so the list indices follow the order on
		// screen.
		if (v instanceof ToggleButton && v.isShown())
			out.add((ToggleButton) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
