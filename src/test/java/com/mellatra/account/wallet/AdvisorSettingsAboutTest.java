/*
 * Covers the service advisor screen, the general and notification settings, and both about
 * screens, each started directly or from the account tab against the stub server the class starts
 * and stops. The advisor test logs the seed user in and works through the number check: its own
 * number, an unknown number, a phone number and finally a valid number. It then saves the advisor
 * and checks that a new screen shows it. The settings test stores choices in the default shared
 * preferences, reads them back in new screens, and relaunches the app to see that the
 * launch-screen switch is honoured. The about test checks the version shown, the page links, the
 * update dialog and sharing.
 */
package com.mellatra.account.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatra.AppHost;
import com.mellatra.account.MyAdvisorActivity;
import com.mellatra.lawyer.AboutActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.SettingGeneralActivity;
import com.mellatra.lawyer.SettingNotificationActivity;
import com.mellatra.lawyer.user.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A10 service advisor, A12 settings, A13 both about screens. */
@RunWith(RobolectricTestRunner.class)
public class AdvisorSettingsAboutTest {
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

	private static ActivityController<? extends Activity> start(Class<?> c) throws Exception {
		// Starts the activity class with a plain explicit intent, with no extras.
		return AppHost.start(new Intent(AppHost.app(), c));
	}

	@Test
	public void advisorNumberIsCheckedSavedAndShownNextTime() throws Exception {
		// Logs the seed user in and destroys the login screen, so the advisor screen starts with a
		// user.
		AccountTabTest.logon();
		ActivityController<? extends Activity> advisor = start(MyAdvisorActivity.class);
		Activity a = advisor.get();
		// The join box shows while the user has no advisor set.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_joinbox).getVisibility());
		TextView number = (TextView) a.findViewById(R.id.et_userid);
		number.setText("1");
		a.findViewById(R.id.btn_verify).performClick();
		// The error is checked without pumping, so a user's own number is refused on the device
		// before any request is sent.
		assertEquals("不能输入您自己的编号", number.getError().toString());
		number.setText("99");
		a.findViewById(R.id.btn_verify).performClick();
		AppHost.pump(1500);
		assertEquals("服务专员编号不存在", WalletTest.toast());
		number.setText("13800000002");
		a.findViewById(R.id.btn_verify).performClick();
		AppHost.pump(1500);
		// A phone number is not accepted as an advisor number, so the advisor's name must not
		// appear.
		assertFalse("the advisor's number, not a phone", AccountTabTest.text(a).contains("李娜"));

		number.setText("2");
		a.findViewById(R.id.btn_verify).performClick();
		AppHost.pump(1500);
		String text = AccountTabTest.text(a);
		assertTrue(text, text.contains("李娜") && text.contains("星河科技有限公司") && text.contains("100002"));
		a.findViewById(R.id.btn_save).performClick();
		AppHost.pump(1500);
		assertEquals("设置成功", WalletTest.toast());
		// The save stores the advisor's displayed number, 100002, not the typed id 2.
		assertEquals(100002, AppHost.server().user("13800000001").get("advisorid").getAsLong());
		// Destroying the screen and starting a new one shows that the saved advisor is read back.
		advisor.pause().stop().destroy();

		advisor = start(MyAdvisorActivity.class);
		// Once an advisor is set, the join box is hidden.
		assertEquals(View.GONE, advisor.get().findViewById(R.id.ll_joinbox).getVisibility());
		assertTrue(AccountTabTest.text(advisor.get()).contains("13800000002"));
		advisor.get().findViewById(R.id.ll_phone).performClick();
		// Tapping the phone row dials the advisor's number through a tel: URI.
		assertEquals("tel:13800000002", AppHost.nextStarted().getDataString());
	}

	/** Picks item which in the single-choice dialog the row opened. */
	private static void choose(Activity a, int row, int which) {
		// The row must open a single-choice AlertDialog; the latest one is taken to be that
		// dialog.
		a.findViewById(row).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(which);
		AppHost.pump(100);
	}

	@Test
	public void settingsAreSavedReadBackAndHonoured() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
		ActivityController<? extends Activity> general = start(SettingGeneralActivity.class);
		Activity g = general.get();
		assertTrue(((android.widget.ToggleButton) g.findViewById(R.id.tb_show_launch)).isChecked());
		// Option 2 in both dialogs is stored as the int 2; getInt's default of 1 makes a missing
		// key fail the check.
		choose(g, R.id.rl_font_size, 2);
		choose(g, R.id.rl_auto_update, 2);
		// Clicking the toggle turns the launch screen off, which is checked through ShowLaunch and
		// at the relaunch below.
		g.findViewById(R.id.tb_show_launch).performClick();
		assertEquals(2, prefs.getInt("Def_Font_Size", 1));
		assertEquals(2, prefs.getInt("AutoUpdate", 1));
		assertEquals(false, prefs.getBoolean("ShowLaunch", true));
		general.pause().stop().destroy();
		// A new screen must show the stored choices as their labels.
		g = start(SettingGeneralActivity.class).get();
		assertEquals("大", ((TextView) g.findViewById(R.id.tv_font_size)).getText().toString());
		assertEquals("不自动更新", ((TextView) g.findViewById(R.id.tv_auto_update)).getText().toString());

		ActivityController<? extends Activity> note = start(SettingNotificationActivity.class);
		Activity n = note.get();
		n.findViewById(R.id.tb_rec_new_msg).performClick();
		// Turning new-message alerts off hides the group that holds the dependent settings.
		assertEquals(View.GONE, n.findViewById(R.id.ll1).getVisibility());
		choose(n, R.id.rl_do_not_disturb, 1);
		assertEquals(false, prefs.getBoolean("rec_new_msg", true));
		// Option 1 sets the night do-not-disturb mode, shown with its hours.
		assertEquals("夜间开启（22:00-08:00）", ((TextView) n.findViewById(R.id.tv_do_not_disturb)).getText().toString());

		// the next start honours "show the launch screen: off"
		prefs.edit().putBoolean("isFirstIn", false).commit();
		// Clears the app singleton so the launch runs as a new process would.
		AccountTabTest.newProcess();
		AppHost.launch();
		// With the launch screen off, starting the app asks for no further screen.
		assertNull(AppHost.nextStarted());
	}

	@Test
	public void aboutScreensShowVersionOpenPagesCheckUpdatesAndShare() throws Exception {
		ActivityController<? extends Activity> main = AccountTabTest.accountTab();
		View profile = ((MainActivity) main.get()).fragments.get(3).getView();
		AccountTabTest.tap((ListView) profile.findViewById(R.id.listView2), "关于律伴");
		ActivityController<? extends Activity> about = AppHost.open(main);
		assertTrue(about.get() instanceof com.mellatra.lawyer.user.AboutActivity);
		Activity a = about.get();
		// The expected version is read from the package manager, so the check holds for any build.
		String version = AppHost.app().getPackageManager().getPackageInfo(AppHost.app().getPackageName(), 0).versionName;
		assertEquals(version, ((TextView) a.findViewById(R.id.tversion)).getText().toString());
		a.findViewById(R.id.contactus).performClick();
		assertEquals(com.mellatra.Config.getClientUrl() + "contactus", AppHost.nextStarted().getStringExtra("Url"));
		a.findViewById(R.id.share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, AppHost.nextStarted().getAction());
		// The server advertises version 99 so that the update check shows a dialog, which must
		// mention 1.98.
		AppHost.server().setAppVersion(99, false);
		a.findViewById(R.id.liveupdate).performClick();
		AppHost.pump(2000);
		String dialog = AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
		assertTrue(dialog, dialog.contains("1.98"));
		// Sets the advertised version back to 1 after the update check.
		AppHost.server().setAppVersion(1, false);

		Activity b = AppHost.start(AboutActivity.createIntent(AppHost.app())).get();
		b.findViewById(R.id.user_guide).performClick();
		// The agreement page URL carries the app's package name as pk.
		assertEquals(com.mellatra.Config.getClientUrl() + "agreement_org?pk=" + AppHost.app().getPackageName(),
				AppHost.nextStarted().getStringExtra("Url"));
		b.findViewById(R.id.version).performClick();
		assertTrue(AppHost.nextStarted().getStringExtra("Url").contains("newVersion?Ver="));
	}
}
