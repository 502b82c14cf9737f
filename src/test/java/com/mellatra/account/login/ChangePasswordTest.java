package com.mellatra.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.mellatra.AppHost;
import com.mellatra.account.ChangePasswordActivity;
import com.mellatra.account.MyActivity;
import com.mellatra.lawyer.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A5: change password (account tab → 我的账号 → 修改密码), its checks and the wrong old password. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/**
	 * Builds the row view itself and clicks it, so the click handler runs without the list having
	 * been laid out.
	 */
	private static void tap(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	private static ActivityController<? extends Activity> form(String account) throws Exception {
		ActivityController<? extends Activity> main = LoginTest.loggedIn(account, "123456");
		tap((ListView) main.get().findViewById(R.id.listView1), 5);
		ActivityController<? extends Activity> my = AppHost.open(main);
		assertTrue(my.get() instanceof MyActivity);
		tap((ListView) my.get().findViewById(R.id.listView2), 2);
		ActivityController<? extends Activity> form = AppHost.open(my);
		assertTrue(form.get() instanceof ChangePasswordActivity);
		return form;
	}

	private static EditText field(ActivityController<? extends Activity> c, int id) {
		return (EditText) c.get().findViewById(id);
	}

	private static void submit(ActivityController<? extends Activity> form, String old, String pw, String again) {
		field(form, R.id.et_oldPassword).setText(old);
		field(form, R.id.et_newPassword).setText(pw);
		field(form, R.id.et_confirmPassword).setText(again);
		form.get().findViewById(com.mellatra.core.R.id.button1).performClick();
	}

	/**
	 * Joins all the shown texts of the newest dialog, so a check can find a message anywhere in
	 * it.
	 */
	private static String alertText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return AppHost.texts(d.getWindow().getDecorView()).toString();
	}

	@Test
	public void changePasswordFromMyAccount() throws Exception {
		ActivityController<? extends Activity> form = form("13800000002");
		submit(form, "123456", "abcdef", "abcdef");
		AppHost.pump(2000);
		assertEquals("abcdef", AppHost.server().user("13800000002").get("Password").getAsString());
		assertTrue(alertText(), alertText().contains("密码修改成功"));
		// The submit button must be enabled again once the reply is handled.
		assertTrue(form.get().findViewById(com.mellatra.core.R.id.button1).isEnabled());
	}

	@Test
	public void refusedFieldsAndWrongOldPassword() throws Exception {
		ActivityController<? extends Activity> form = form("13800000001");
		// refused[i] names the field expected to carry an error for inputs[i]: empty old password,
		// empty new, short new, new equal to old, empty confirmation, and a mismatched
		// confirmation.
		int[] refused = { R.id.et_oldPassword, R.id.et_newPassword, R.id.et_newPassword, R.id.et_newPassword,
				R.id.et_confirmPassword, R.id.et_confirmPassword };
		String[][] inputs = { { "", "abcdef", "abcdef" }, { "123456", "", "" }, { "123456", "abc", "abc" },
				{ "123456", "123456", "123456" }, { "123456", "abcdef", "" }, { "123456", "abcdef", "abcdeg" } };
		for (int i = 0; i < inputs.length; i++) {
			// Clearing the error first means each case sees only the error set by its own submit.
			field(form, refused[i]).setError(null);
			submit(form, inputs[i][0], inputs[i][1], inputs[i][2]);
			assertNotNull("case " + i, field(form, refused[i]).getError());
		}
		// This input passes the local checks, so only the server's answer rejects the wrong old
		// password; the stored password must stay unchanged and the form must stay open.
		submit(form, "111111", "abcdef", "abcdef");
		AppHost.pump(2000);
		assertTrue(alertText(), alertText().contains("原密码不正确"));
		assertEquals("123456", AppHost.server().user("13800000001").get("Password").getAsString());
		assertFalse(form.get().isFinishing());
	}
}
