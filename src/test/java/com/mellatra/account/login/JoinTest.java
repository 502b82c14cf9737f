package com.mellatra.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.MyApplication;
import com.mellatra.lawyer.JoinActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.UserInfoActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A2: register (JoinActivity) with the SMS code, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/**
	 * Set by joinForm to the main screen that sits under the form.
	 */
	private static ActivityController<? extends Activity> main;

	private static ActivityController<? extends Activity> joinForm() throws Exception {
		main = LoginTest.accountTab();
		main.get().findViewById(R.id.button2).performClick();
		ActivityController<? extends Activity> join = AppHost.open(main);
		assertTrue(join.get() instanceof JoinActivity);
		return join;
	}

	private static EditText field(ActivityController<? extends Activity> c, int id) {
		return (EditText) c.get().findViewById(id);
	}

	/**
	 * Clears the phone field's error before typing, so later asserts see only errors from the next
	 * action.
	 */
	private static void fill(ActivityController<? extends Activity> join, String phone, String sms, String pw, String again) {
		field(join, R.id.cellphone).setError(null);
		field(join, R.id.cellphone).setText(phone);
		field(join, R.id.et_sms).setText(sms);
		field(join, R.id.userpassword).setText(pw);
		field(join, R.id.repassword).setText(again);
	}

	/** The code the server stand-in made for the phone last. */
	private static String codeFor(String phone) throws Exception {
		// Scans every row and keeps the last match, so the newest code for the phone wins; returns
		// null when no code was issued.
		JsonArray rows = AppHost.server().table("captchas");
		String code = null;
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).getAsJsonObject().get("CellPhone").getAsString().equals(phone))
				code = rows.get(i).getAsJsonObject().get("Code").getAsString();
		return code;
	}

	@Test
	public void registerWithTheSmsCodeFromTheAccountTab() throws Exception {
		ActivityController<? extends Activity> join = joinForm();
		fill(join, "13700000123", "", "", "");
		join.get().findViewById(R.id.btn_getsms).performClick();
		AppHost.pump(1500);
		String code = codeFor("13700000123");
		assertNotNull(code);
		// A disabled code button right after the request shows the countdown has started.
		assertFalse("the button counts down", join.get().findViewById(R.id.btn_getsms).isEnabled());

		fill(join, "13700000123", code, "abc123", "abc123");
		join.get().findViewById(R.id.join_submit).performClick();
		// Registration counts as done only if the form closes within 5 seconds.
		assertTrue(AppHost.waitFinish(join, 5000));
		JsonObject user = AppHost.server().user("13700000123");
		assertEquals("abc123", user.get("Password").getAsString());
		int uid = user.get("UserID").getAsInt();
		assertEquals(uid, ((MyApplication) AppHost.app()).getUserID());

		ActivityController<? extends Activity> info = AppHost.open(join);
		assertTrue(info.get() instanceof UserInfoActivity);
		AppHost.pump(1500);
		String shown = AppHost.texts(info.get().getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains(String.valueOf(uid)) && shown.contains("13700000123"));
	}

	@Test
	public void badFieldsWrongCodeAndTakenPhoneAreRefused() throws Exception {
		ActivityController<? extends Activity> join = joinForm();
		// Number of codes before the attempts; the invalid phone must not add one.
		int codes = AppHost.server().table("captchas").size();
		fill(join, "12345", "", "", "");
		join.get().findViewById(R.id.btn_getsms).performClick();
		// A five-digit phone is refused locally, before any request is made.
		assertNotNull(field(join, R.id.cellphone).getError());
		AppHost.pump(500);
		assertEquals(codes, AppHost.server().table("captchas").size());

		// a registered phone gets no code
		fill(join, "13800000001", "", "", "");
		join.get().findViewById(R.id.btn_getsms).performClick();
		AppHost.pump(1500);
		// No code row is created for the taken phone, the field shows the server's message, and
		// the button is enabled again.
		assertNull(codeFor("13800000001"));
		assertEquals("该手机号已注册", field(join, R.id.cellphone).getError().toString());
		assertTrue(join.get().findViewById(R.id.btn_getsms).isEnabled());

		fill(join, "13700000456", "", "", "");
		join.get().findViewById(R.id.btn_getsms).performClick();
		AppHost.pump(1500);
		String code = codeFor("13700000456");
		// refused[i] is the field expected to show an error for inputs[i]: empty phone, empty
		// password, five-character password, empty confirmation, mismatched confirmation, empty
		// code, and a wrong code.
		int[][] refused = { { R.id.cellphone }, { R.id.userpassword }, { R.id.userpassword }, { R.id.repassword },
				{ R.id.repassword }, { R.id.et_sms }, { R.id.et_sms } };
		// The wrong code is 000000, or 111111 when 000000 is the real code, so it always differs
		// from the real one.
		String[][] inputs = { { "", code, "abc123", "abc123" }, { "13700000456", code, "", "" },
				{ "13700000456", code, "abc12", "abc12" }, { "13700000456", code, "abc123", "" },
				{ "13700000456", code, "abc123", "abc124" }, { "13700000456", "", "abc123", "abc123" },
				{ "13700000456", "000000".equals(code) ? "111111" : "000000", "abc123", "abc123" } };
		for (int i = 0; i < inputs.length; i++) {
			fill(join, inputs[i][0], inputs[i][1], inputs[i][2], inputs[i][3]);
			// Cleared after filling so the check sees only this submit's result.
			field(join, refused[i][0]).setError(null);
			join.get().findViewById(R.id.join_submit).performClick();
			assertNotNull("case " + i, field(join, refused[i][0]).getError());
		}
		// After pumping, the form is still open and no user exists for the phone, so none of the
		// attempts registered it.
		AppHost.pump(1000);
		assertFalse(join.get().isFinishing());
		assertNull(AppHost.server().user("13700000456"));
	}
}
