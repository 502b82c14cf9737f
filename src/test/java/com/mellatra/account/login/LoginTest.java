/*
 * Drives the login screen under Robolectric against a stub server that the class starts before its
 * tests and stops after them. The helpers build on each other: accountTab opens the app on its
 * fourth tab, submit fills the two login fields and taps the button, and loggedIn chains these and
 * waits for the login screen to finish. One test opens the profile with no user, which closes it
 * and opens login; it then checks the stored session, account and push alias, and the profile
 * reopened with the user's data. The other test checks that empty fields and a wrong password are
 * refused without creating a session.
 */
package com.mellatra.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mellatra.AppHost;
import com.mellatra.MyApplication;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.UserInfoActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** A1: log in (LogonActivity) from a screen that needs a user, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@BeforeClass
	public static void server() throws Exception {
		// Called for its side effect before any test; the tests later use the same call to get the
		// StubServer and read its tables.
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** The app from its start (splash closed), on the account tab. */
	static ActivityController<? extends Activity> accountTab() throws Exception {
		ActivityController<? extends Activity> main = AppHost.home();
		// Child 3 of the tab group is the account tab, so this relies on the tab order in the
		// layout.
		RadioGroup tabs = (RadioGroup) main.get().findViewById(R.id.main_tab_group);
		((RadioButton) tabs.getChildAt(3)).performClick();
		// Gives the tab 500 ms of pumping so its views are ready before the caller uses them.
		AppHost.pump(500);
		return main;
	}

	/** Types into the login form and taps its button. */
	static void submit(ActivityController<? extends Activity> logon, String account, String password) {
		((EditText) logon.get().findViewById(R.id.cellphone)).setText(account);
		((EditText) logon.get().findViewById(R.id.userpassword)).setText(password);
		logon.get().findViewById(R.id.button1).performClick();
	}

	/** Logs in with the account tab's login button; returns the main screen. */
	static ActivityController<? extends Activity> loggedIn(String account, String password) throws Exception {
		ActivityController<? extends Activity> main = accountTab();
		// button3 is the account tab's login button, which starts the login screen that open then
		// returns.
		main.get().findViewById(R.id.button3).performClick();
		ActivityController<? extends Activity> logon = AppHost.open(main);
		submit(logon, account, password);
		// Fails the test if the login screen has not finished within 5000 ms, which is the sign
		// that the login was refused.
		assertTrue(AppHost.waitFinish(logon, 5000));
		AppHost.close(logon, main);
		return main;
	}

	/** The text of the last tip (TipsToast) or toast shown. */
	static String lastTip() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		// Returns null when no toast has been shown yet.
		if (t == null)
			return null;
		// A TipsToast has a ViewGroup view whose child 1 must be its TextView; any other view
		// falls through to the plain toast text.
		if (t.getView() instanceof ViewGroup)
			return ((TextView) ((ViewGroup) t.getView()).getChildAt(1)).getText().toString();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void profileAsksForLoginThenOpensAgain() throws Exception {
		ActivityController<? extends Activity> main = accountTab();
		main.get().findViewById(R.id.face).performClick();
		ActivityController<? extends Activity> info = AppHost.open(main);
		assertTrue(info.get() instanceof UserInfoActivity);
		// With no user, the profile finishes itself straight away and starts the login screen,
		// which open(info) picks up next.
		assertTrue("no user: the profile closes", info.get().isFinishing());
		ActivityController<? extends Activity> logon = AppHost.open(info);
		assertTrue(logon.get() instanceof LogonActivity);
		// getIntExtra defaults to 0, so this also proves the extra is present and holds 3.
		assertEquals(3, logon.get().getIntent().getIntExtra("callback", 0));

		submit(logon, "13800000001", "123456");
		assertTrue(AppHost.waitFinish(logon, 5000));
		assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(logon.get()).getResultCode());
		MyApplication app = (MyApplication) AppHost.app();
		assertEquals(1, app.getUserID());
		SharedPreferences user = app.getSharedPreferences("UserInfo", 0);
		StubServer server = AppHost.server();
		// The newest session is the last row of the table; the preference must hold exactly that
		// SessionID.
		String session = server.table("sessions").get(server.table("sessions").size() - 1).getAsJsonObject()
				.get("SessionID").getAsString();
		assertEquals(session, user.getString("SessionID", ""));
		assertEquals("13800000001", user.getString("account", ""));
		// The push alias is the user id as a string, "1" for the seed user.
		assertTrue(MiPushClient.getAllAlias(app).contains("1"));

		// the profile asked for is opened again, now with the user's data
		ActivityController<? extends Activity> again = AppHost.open(logon);
		assertTrue(again.get() instanceof UserInfoActivity);
		// 1500 ms lets the profile fetch and show the user's data.
		AppHost.pump(1500);
		String shown = AppHost.texts(again.get().getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("王小明") && shown.contains("小王"));
		// and the account tab below shows the user when it is back
		again.get().onBackPressed();
		// Closing the profile resumes main, which must refresh the tab to show the user.
		AppHost.close(again, main);
		String tab = AppHost.texts(main.get().getWindow().getDecorView()).toString();
		assertTrue(tab, tab.contains("王小明"));
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
		ActivityController<? extends Activity> main = accountTab();
		main.get().findViewById(R.id.button3).performClick();
		ActivityController<? extends Activity> logon = AppHost.open(main);
		EditText account = (EditText) logon.get().findViewById(R.id.cellphone);
		EditText password = (EditText) logon.get().findViewById(R.id.userpassword);
		// The session count before submitting; the empty submits must not add a row.
		int sessions = AppHost.server().table("sessions").size();

		submit(logon, "", "123456");
		assertNotNull(account.getError());
		submit(logon, "13800000001", "");
		assertNotNull(password.getError());
		// Pumps so that any request an empty submit had sent would reach the server before the
		// count is compared.
		AppHost.pump(500);
		assertEquals(sessions, AppHost.server().table("sessions").size());

		submit(logon, "13800000001", "654321");
		AppHost.pump(2000);
		assertFalse(logon.get().isFinishing());
		// A refused login leaves the user id at 0, meaning no user.
		assertEquals(0, ((MyApplication) AppHost.app()).getUserID());
		assertEquals("帐号或密码错误", lastTip());
	}
}
