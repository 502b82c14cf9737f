/*
 * Checks that the logged-in user's profile screen shows the server's data and that each field edit
 * is saved back to the stub server. The test logs in through LoginTest.loggedIn, opens the
 * profile, and then edits the nickname, gender, birthday, area and face in turn. After each edit
 * it reads the same server user object again. Screens started for a result are only peeked at
 * while the test drives them; answer then consumes that intent and delivers the result to the
 * profile. The final check reads every edited value back from the profile screen.
 */
package com.mellatra.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.AppHost;
import com.mellatra.lawyer.EditDialogActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.UserInfoActivity;
import com.mellatra.model.ERegion;

import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A3: my profile (UserInfoActivity → UserInfo_Base): show and edit each field, saved on the server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@BeforeClass
	public static void server() throws Exception {
		// Called for its side effect before any test; the stub server is then read through the
		// same call.
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** Answers the activity the profile asked for with a result, as the system does. */
	private static void answer(ActivityController<? extends Activity> info, int code, Intent data) {
		// getNextStarted removes the queued intent, so each result must match the most recent
		// startActivityForResult that was only peeked.
		Intent asked = shadowOf(info.get()).getNextStartedActivityForResult().intent;
		shadowOf(info.get()).receiveResult(asked, code, data);
		// 1500 ms lets the profile send the changed field and the server store it.
		AppHost.pump(1500);
	}

	private static View row(ActivityController<? extends Activity> info, int id) {
		return info.get().findViewById(id);
	}

	/**
	 * Walks the view tree depth first and clicks every RadioButton whose text matches; if nothing
	 * matches, nothing is clicked and the later assertion fails.
	 */
	private static void checkOption(View v, String text) {
		if (v instanceof RadioButton && ((RadioButton) v).getText().toString().equals(text))
			v.performClick();
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				checkOption(((ViewGroup) v).getChildAt(i), text);
	}

	@Test
	public void showAndEditMyProfile() throws Exception {
		ActivityController<? extends Activity> main = LoginTest.loggedIn("13800000001", "123456");
		main.get().findViewById(R.id.face).performClick();
		ActivityController<? extends Activity> info = AppHost.open(main);
		assertTrue(info.get() instanceof UserInfoActivity);
		AppHost.pump(1000);
		String shown = AppHost.texts(info.get().getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("小王") && shown.contains("王小明") && shown.contains("wangxm@example.com")
				&& shown.contains("北京市 北京市") && shown.contains("男"));
		// This object is read again after each save without being fetched again, so the assertions
		// below see what the server stored.
		JsonObject user = AppHost.server().user("13800000001");

		// nick name through the edit screen
		row(info, R.id.rl_nickName).performClick();
		// Peek leaves the intent queued so that answer can consume it once the edit screen has
		// finished.
		Intent asked = shadowOf(info.get()).peekNextStartedActivityForResult().intent;
		ActivityController<? extends Activity> edit = AppHost.start(asked);
		assertTrue(edit.get() instanceof EditDialogActivity);
		EditText text = (EditText) edit.get().findViewById(R.id.et_edit);
		assertEquals("小王", text.getText().toString());
		text.setText("王二");
		((ActionBar) edit.get().findViewById(R.id.actionBar1)).getActionAt(1).performClick();
		assertTrue(edit.get().isFinishing());
		answer(info, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
		assertEquals("王二", user.get("NickName").getAsString());

		// gender
		row(info, R.id.rl_gender).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		checkOption(d.getWindow().getDecorView(), "女");
		// The dialog's confirm button comes from the library module's R, not the app's.
		d.findViewById(com.mellatra.lawyer.lib.R.id.right_button).performClick();
		AppHost.pump(1500);
		// The chosen option is stored on the server as Gender 0.
		assertEquals(0, user.get("Gender").getAsInt());

		// birthday
		row(info, R.id.rl_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 4 means May; this is why the screen later shows 1992-05.
		picker.updateDate(1992, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump(1500);
		Calendar c = Calendar.getInstance();
		// Birthday is stored as epoch milliseconds and read here in the default time zone.
		c.setTimeInMillis(user.get("Birthday").getAsLong());
		assertEquals(1992, c.get(Calendar.YEAR));
		assertEquals(4, c.get(Calendar.MONTH));
		assertEquals(20, c.get(Calendar.DAY_OF_MONTH));

		// area from the region picker
		row(info, R.id.rl_area).performClick();
		ActivityController<? extends Activity> city = AppHost.start(shadowOf(info.get()).peekNextStartedActivityForResult().intent);
		ListView list = (ListView) city.get().findViewById(R.id.city_list);
		int pos = 0;
		// Skips leading entries whose kind is 4 or whose RegionID is 110100; if every entry
		// matches, getItem runs past the end and the test fails.
		while (((ERegion) list.getAdapter().getItem(pos)).kind == 4 || ((ERegion) list.getAdapter().getItem(pos)).RegionID == 110100)
			pos++;
		ERegion region = (ERegion) list.getAdapter().getItem(pos);
		// A view built by the adapter is passed because the row may not be laid out in the
		// ListView.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		assertTrue(city.get().isFinishing());
		answer(info, shadowOf(city.get()).getResultCode(), shadowOf(city.get()).getResultIntent());
		assertEquals(region.RegionID, user.get("RegionID").getAsInt());
		assertEquals(region.Name, user.get("City").getAsString());

		// face: a photo from the camera, cropped, stored and sent
		row(info, R.id.rl_face).performClick();
		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the face dialog takes a photo with the camera.
		shadowOf(pick).clickOnItem(1);
		Intent camera = shadowOf(info.get()).peekNextStartedActivityForResult().intent;
		Bitmap face = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		face.eraseColor(0xFF3366CC);
		// The app must find a photo at the EXTRA_OUTPUT path it gave the camera, so a 60 by 60
		// solid PNG is written there before the result.
		FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		face.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A camera result carries no data; the app reads the file and then asks for a crop.
		answer(info, Activity.RESULT_OK, null);
		Intent crop = shadowOf(info.get()).peekNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The cropped bitmap is returned in the "data" extra, which the app stores and uploads.
		answer(info, Activity.RESULT_OK, new Intent().putExtra("data", face));
		// The upload lands under the folder for user id 1.
		assertNotNull(AppHost.server().file("Uploads/UserFiles/1/face.png"));

		shown = AppHost.texts(info.get().getWindow().getDecorView()).toString();
		// Checks each edited field together on the profile after all the saves.
		assertTrue(shown, shown.contains("王二") && shown.contains("女") && shown.contains("1992-05") && shown.contains(region.Name));
	}
}
