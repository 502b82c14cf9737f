package com.mellatra.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.AppHost;
import com.mellatra.lawyer.EditDialogActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.UserInfo_Lawyer;
import com.mellatra.lawyer.UserInfo_Lawyer_Column;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A4: the lawyer profile (UserInfo_Lawyer) and practice columns (UserInfo_Lawyer_Column). No
 * screen of the app adds these tabs, so each is hosted in a plain fragment activity, for the
 * lawyer logged in through the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LawyerProfileTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/**
	 * Logs in first so the fragment loads the logged-in lawyer's data; 1500 ms of pumping lets its
	 * requests get answered.
	 */
	private static ActivityController<FragmentActivity> host(Fragment f) throws Exception {
		LoginTest.loggedIn("13900000011", "123456");
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		AppHost.pump(1500);
		return host;
	}

	/** Runs the edit screen the tab asked for, types the value, saves and hands back the result. */
	private static ActivityController<? extends Activity> edit(Activity host, String value) throws Exception {
		// Peeks rather than takes, so save can later take the same intent and return its result to
		// the host.
		Intent asked = shadowOf(host).peekNextStartedActivityForResult().intent;
		ActivityController<? extends Activity> edit = AppHost.start(asked);
		assertTrue(edit.get() instanceof EditDialogActivity);
		((EditText) edit.get().findViewById(R.id.et_edit)).setText(value);
		return edit;
	}

	private static void save(Activity host, ActivityController<? extends Activity> edit) {
		((ActionBar) edit.get().findViewById(R.id.actionBar1)).getActionAt(1).performClick();
		// Saving must finish the edit screen before its result is passed back.
		assertTrue(edit.get().isFinishing());
		Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
		// Hands the edit screen's result code and data to the host, then pumps so the tab's save
		// request completes.
		shadowOf(host).receiveResult(asked, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
		AppHost.pump(1500);
	}

	@Test
	public void editLawyerFieldsAndCertificatePicture() throws Exception {
		ActivityController<FragmentActivity> host = host(new UserInfo_Lawyer());
		Activity a = host.get();
		String shown = AppHost.texts(a.getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("张") && shown.contains("A20081100001"));
		// The lawyers row for UserID 11, read again after each edit below.
		JsonObject lawyer = AppHost.server().row("lawyers", "UserID", 11);

		a.findViewById(R.id.rl_lastName).performClick();
		save(a, edit(a, "章"));
		assertEquals("章", lawyer.get("LastName").getAsString());

		a.findViewById(R.id.rl_WorkAge).performClick();
		// Item 0 of the work-age choices must store WorkAge 1.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		AppHost.pump(1500);
		assertEquals(1, lawyer.get("WorkAge").getAsInt());

		a.findViewById(R.id.rl_LawyerType).performClick();
		// Item 2 of the level choices must store LawyerLevel 3.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		AppHost.pump(1500);
		assertEquals(3, lawyer.get("LawyerLevel").getAsInt());

		// the certificate number with a picture picked in the edit screen
		a.findViewById(R.id.rl_cno).performClick();
		ActivityController<? extends Activity> edit = edit(a, "11101200810009999");
		// The edit screen's button1 asks for a picture; the test answers with a 40x30 PNG it
		// writes to the cache directory.
		edit.get().findViewById(R.id.button1).performClick();
		Intent pick = shadowOf(edit.get()).getNextStartedActivityForResult().intent;
		File pic = new File(a.getCacheDir(), "cert.png");
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF884422);
		FileOutputStream out = new FileOutputStream(pic);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(edit.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		save(a, edit);
		assertEquals("11101200810009999", lawyer.get("CertificateNo").getAsString());
		assertNotNull(AppHost.server().file("Uploads/UserFiles/11/certificate.png"));
		shown = AppHost.texts(a.getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("章") && shown.contains("11101200810009999"));
	}

	/**
	 * Clicks a freshly built row view, pumps so the click's request completes, and returns that
	 * row's checkbox.
	 */
	private static CheckBox tap(ListView list, int pos) {
		View row = list.getAdapter().getView(pos, null, list);
		list.performItemClick(row, pos, pos);
		AppHost.pump(800);
		return (CheckBox) row.findViewById(R.id.item_cb);
	}

	@Test
	public void pickAtMostFiveColumns() throws Exception {
		// the lawyer's record is read when the tab is made: let the profile tab load it first
		host(new UserInfo_Lawyer());
		// A second activity hosts the column tab on its own.
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UserInfo_Lawyer_Column()).commit();
		AppHost.pump(1500);
		ListView list = (ListView) host.get().findViewById(R.id.listView1);
		// Eight columns are offered.
		assertEquals(8, list.getAdapter().getCount());
		// 101, 102 and 107 are his; add 103 and 104, then a sixth is refused, then drop 101
		assertTrue(tap(list, 2).isChecked());
		assertTrue(tap(list, 3).isChecked());
		JsonObject lawyer = AppHost.server().row("lawyers", "UserID", 11);
		// New picks are appended after the ids he already had.
		assertEquals("101,102,107,103,104", lawyer.get("ColumnIds").getAsString());
		// Picking a column must also subscribe the device to that column's push topic.
		assertTrue(MiPushClient.getAllTopic(host.get()).toString(), MiPushClient.getAllTopic(host.get()).contains("lawcol_104"));
		// A sixth pick is refused with a toast, and the stored list stays as it was.
		tap(list, 4);
		assertEquals("专业方向最多选择5个", ShadowToast.getTextOfLatestToast());
		assertEquals("101,102,107,103,104", lawyer.get("ColumnIds").getAsString());
		// Unticking row 0 removes 101 and keeps the other ids in order.
		tap(list, 0);
		assertEquals("102,107,103,104", lawyer.get("ColumnIds").getAsString());
	}
}
