/*
 * Checks that when the server holds a different token for user 1, starting the app logs the user
 * out, clearing both the in-memory and the stored UserID. A manual poll then shows the offline
 * notice. The notice's right button opens LogonActivity with callback 1 and closes the dialog,
 * while the main screen stays open.
 */
package com.mellatra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.mellatra.AppHost;
import com.mellatra.MyApplication;
import com.mellatra.im.PollingService;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** S4: a token the server refuses logs the user out; the offline notice offers exit or log in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTest.StoredLogin.class)
public class TokenTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	@Test
	public void refusedTokenLogsOutAndShowsTheOfflineNotice() throws Exception {
		// Giving the server's user row a different Token makes the stored login's token be
		// refused.
		AppHost.server().user("13800000001").addProperty("Token", "another-device");
		ActivityController<? extends Activity> main = PollingTest.home();
		AppHost.pump(1000);
		// Both the application's user id and the UserID in preferences must be cleared.
		assertEquals(0, ((MyApplication) AppHost.app()).getUserID());
		assertEquals(0, AppHost.app().getSharedPreferences("UserInfo", 0).getInt("UserID", 0));

		// The polling alarm is fired by hand before the test looks for the notice.
		PollingTest.fire(PollingService.class);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("下线通知", ((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
		assertTrue(((TextView) d.findViewById(R.id.dialog_message)).getText().toString().contains("其他设备登录"));
		// The left button reads as exit. The right button, clicked next, is the log-in choice.
		assertEquals("退出", ((TextView) d.findViewById(R.id.left_button)).getText().toString());
		d.findViewById(R.id.right_button).performClick();
		Intent login = AppHost.nextStarted();
		assertEquals(LogonActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(1, login.getIntExtra("callback", 0));
		assertTrue(!d.isShowing() && !main.get().isFinishing());
	}
}
