package com.mellatra.account.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.mellatra.AppHost;
import com.mellatra.account.MyActivity;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.MainActivity;
import com.mellatra.model.ELink;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A6: the account tab and the "my account" menu. Holds the host helpers the wallet tests share. */
@RunWith(RobolectricTestRunner.class)
public class AccountTabTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** Each test is a new process: drops the app singleton that keeps the last test's application. */
	static void newProcess() {
		com.mellatra.core.EntryUtils.m_Instance = null;
	}

	/** Starts the app past the splash and shows the account tab. */
	static ActivityController<? extends Activity> accountTab() throws Exception {
		newProcess();
		ActivityController<? extends Activity> main = AppHost.home();
		RadioGroup tabs = (RadioGroup) main.get().findViewById(R.id.main_tab_group);
		tabs.getChildAt(3).performClick();
		AppHost.pump(1500);
		return main;
	}

	/** Types the seed user into a login screen and logs in. */
	private static void typeLogon(ActivityController<? extends Activity> logon) {
		assertTrue(logon.get() instanceof LogonActivity);
		AppHost.logon(logon, "13800000001");
	}

	/** Logs the seed user in on the login screen the app opened over the given one. */
	static void logon(ActivityController<? extends Activity> over) throws Exception {
		ActivityController<? extends Activity> logon = AppHost.open(over);
		typeLogon(logon);
		result(over, logon);
	}

	/** Logs the seed user in through the login screen. */
	static void logon() throws Exception {
		newProcess();
		ActivityController<? extends Activity> logon = AppHost.start(new Intent(AppHost.app(), LogonActivity.class));
		typeLogon(logon);
		logon.pause().stop().destroy();
	}

	/** Hands a finished screen's result to the one that asked for it, closes it, resumes the caller. */
	static void result(ActivityController<? extends Activity> caller, ActivityController<? extends Activity> done) {
		shadowOf(caller.get()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
		AppHost.close(done, caller);
	}

	/** Taps the row titled title in a link list. */
	static void tap(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(((ELink) list.getAdapter().getItem(i)).Title)) {
				list.performItemClick(list.getChildAt(i), i, i);
				AppHost.pump(300);
				return;
			}
		throw new AssertionError("no row " + title);
	}

	static String text(Activity a) {
		return AppHost.texts(a.getWindow().getDecorView()).toString();
	}

	@Test
	public void loggedOutLinkLogsInFirstThenOpensMyAccountAndLogsOut() throws Exception {
		// a rank icon the app has no picture for: the default icon shows
		AppHost.server().row("userranks", "id", 1).addProperty("picUrl", "no_such_icon");
		ActivityController<? extends Activity> main = accountTab();
		View view = ((MainActivity) main.get()).fragments.get(3).getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.ll_guest1).getVisibility());
		view.findViewById(R.id.button2).performClick();
		assertEquals(".JoinActivity", started());

		tap((ListView) view.findViewById(R.id.listView1), "我的账号");
		logon(main);
		AppHost.pump(2000);
		assertEquals(View.VISIBLE, view.findViewById(R.id.ll_user1).getVisibility());
		String panel = AppHost.texts(view).toString();
		assertTrue(panel, panel.contains("王小明") && panel.contains("(100001)") && panel.contains("普通会员"));
		assertTrue(panel, panel.contains("余额￥100.00"));

		// the link replays after the login: my account menu
		ActivityController<? extends Activity> my = AppHost.open(main);
		assertTrue(my.get() instanceof MyActivity);
		ListView menu = (ListView) my.get().findViewById(R.id.listView2);
		tap(menu, "修改资料");
		assertEquals(".UserInfoActivity", started());
		tap(menu, "修改密码");
		assertEquals("com.mellatra.account.ChangePasswordActivity", started());
		tap(menu, "注销");
		assertTrue(my.get().isFinishing());
		AppHost.close(my, main);
		assertEquals(View.VISIBLE, view.findViewById(R.id.ll_guest1).getVisibility());
	}

	/** Names the screen the app asked for last and the url it was given. */
	static String started() {
		Intent i = AppHost.nextStarted();
		return i == null ? null : i.getComponent() == null ? i.getAction() + " " + i.getExtras()
				: i.getComponent().getShortClassName() + (i.hasExtra("Url") ? " " + i.getStringExtra("Url") : "");
	}

	@Test
	public void loggedInPanelShowsVouchersAndEachLinkOpensItsScreen() throws Exception {
		logon();
		ActivityController<? extends Activity> main = accountTab();
		AppHost.pump(2000);
		View view = ((MainActivity) main.get()).fragments.get(3).getView();
		String panel = AppHost.texts(view).toString();
		assertTrue(panel, panel.contains("余额￥100") && panel.contains("+20.0元"));

		view.findViewById(R.id.button1).performClick();
		assertEquals("com.mellatra.account.RechargeActivity", started());
		view.findViewById(R.id.ll_vip).performClick();
		assertTrue(started().endsWith("WebViewActivity " + com.mellatra.Config.getClientUrl() + "vip?userid=1"));
		ListView list1 = (ListView) view.findViewById(R.id.listView1), list2 = (ListView) view.findViewById(R.id.listView2);
		tap(list1, "我的礼包");
		String gift = started();
		assertTrue(gift, gift.contains("my/activity?userid=1") && gift.contains("Session="));
		tap(list1, "密室定向咨询");
		assertEquals(".task.AddActivity", started());
		tap(list2, "关于律伴");
		assertEquals(".user.AboutActivity", started());
		tap(list2, "分享");
		assertTrue(started().startsWith(Intent.ACTION_CHOOSER));
		tap(list2, "律伴客服");
		android.app.Dialog call = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(AppHost.texts(call.getWindow().getDecorView()).toString().contains("4000000000"));
		call.findViewById(R.id.left_button).performClick();
		assertEquals(Intent.ACTION_CALL, AppHost.nextStarted().getAction());
	}
}
