/*
 * Covers the update flow against the version the fake server publishes. prompt publishes version
 * 2, starts the home screen and returns the new-version dialog. Its left button starts a download,
 * installed waits for the resulting install intent, and assertInstalls checks the saved apk's path
 * and size against the server. Each test sets the storage state through ShadowEnvironment before
 * downloading. The class has no StoredLogin config.
 */
package com.mellatra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatra.AppHost;
import com.mellatra.lawyer.R;
import com.mellatra.utils.Helper;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** S6: the update check: newer version → prompt → download → install; deprecated → forced; newest → tip. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** waits for the download and returns the install intent */
	static Intent installed() {
		// Polls up to 50 times, pumping 100 ms each time, so it waits about 5 s at most. It
		// returns the first started intent, whatever it is, or null.
		Intent i = null;
		for (int t = 0; t < 50 && i == null; t++) {
			AppHost.pump(100);
			i = AppHost.nextStarted();
		}
		return i;
	}

	static void assertInstalls(Intent install) throws Exception {
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Helper.getMyPath(AppHost.app()), "com.mellatra.lawyer_2.apk");
		assertEquals("file://" + apk, install.getDataString());
		assertEquals(AppHost.server().table("app").get(0).getAsJsonObject().get("apkSize").getAsLong(), apk.length());
	}

	/** the update prompt of a start while version 2 is published */
	static Dialog prompt() throws Exception {
		AppHost.server().setAppVersion(2, false);
		PollingTest.home();
		AppHost.pump(1000);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本", text(d, R.id.dialog_title));
		// Published version 2 appears as 1.1 in the prompt's message.
		assertTrue(text(d, R.id.dialog_message).startsWith("最新版本：1.1"));
		return d;
	}

	static String tip() {
		// Reads the second child of the latest toast's custom view, so it depends on the order of
		// that layout.
		return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1)).getText().toString();
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Dialog d = prompt();
		d.findViewById(R.id.left_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog replaces the prompt as the latest dialog.
		assertTrue(progress.isShowing() && progress != d);
		assertInstalls(installed());
		assertFalse(progress.isShowing());
	}

	@Test
	public void withoutStorageTheDownloadStopsWithATip() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		prompt().findViewById(R.id.left_button).performClick();
		// With storage removed, no install intent appears within the wait, and the toast gives the
		// reason.
		assertNull(installed());
		assertEquals("SD卡没有读写权限", tip());
	}

	@Test
	public void deprecatedVersionForcesTheUpdate() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppHost.server().setAppVersion(2, true);
		ActivityController<? extends Activity> main = PollingTest.home();
		// On the first start the sync stores the deprecated flag. The right button is clicked on
		// this prompt, and the screen is destroyed so that the second home() is a fresh start.
		AppHost.pump(6000); // the sync stores the deprecated version
		ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
		main.pause().stop().destroy();

		PollingTest.home();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("当前版本已过时", text(d, R.id.dialog_title));
		// The forced prompt hides the right button, leaving only the left one, which downloads.
		assertEquals(View.GONE, d.findViewById(R.id.right_button).getVisibility());
		assertTrue(d.isShowing());
		d.findViewById(R.id.left_button).performClick();
		assertInstalls(installed());
	}

	@Test
	public void upToDateShowsTheTipFromTheAccountTab() throws Exception {
		AppHost.server().setAppVersion(1, false);
		ActivityController<? extends Activity> main = PollingTest.home();
		AppHost.pump(1000);
		main.get().findViewById(R.id.foot_btn3).performClick();
		AppHost.pump(500);
		ListView links = (ListView) main.get().findViewById(R.id.listView2);
		// Clicks row position 2, with id 8, in the account tab's link list. This leads to the
		// up-to-date toast.
		links.performItemClick(null, 2, 8);
		AppHost.pump(1500);
		assertEquals("已经是最新版本", tip());
	}
}
