/*
 * Verifies the start-up sync against the fake server. After the main screen launches and runs,
 * each local store must hold a known server value, a session id must be saved, and the welcome
 * image must be written to launch.png and used as the splash background. StoredLogin, which the
 * other start tests share, sets up the state of a returning user before the application's own
 * onCreate runs.
 */
package com.mellatra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.mellatra.AppHost;
import com.mellatra.TestApp;
import com.mellatra.bll.AppInfo;
import com.mellatra.bll.Column;
import com.mellatra.bll.Dictionary;
import com.mellatra.bll.ServiceType;
import com.mellatra.bll.UserInfo;
import com.mellatra.bll.UserRank;
import com.mellatra.lawyer.LaunchActivity;
import com.mellatra.lawyer.R;
import com.mellatra.utils.Helper;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** S2: the start-up sync fills the local tables; the welcome image it fetches is the splash's. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = SyncTest.StoredLogin.class)
public class SyncTest {
	/** the app as it starts again after user 1 logged in on an earlier run (on wifi) */
	public static class StoredLogin extends TestApp {
		/**
		 * Preferences and the network are set before super.onCreate so the app reads them during
		 * its own start-up. The setup stores UserID 1 under both keys, sets isFirstIn to false,
		 * and makes a connected wifi network the active one.
		 */
		@Override
		public void onCreate() {
			getSharedPreferences("UserInfo", MODE_PRIVATE).edit().putInt("UserID", 1).putLong("userid_long", 1).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isFirstIn", false).commit();
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			super.onCreate();
		}
	}

	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	@Test
	public void startFillsTheLocalTablesAndTheSplashImage() throws Exception {
		Context app = AppHost.app();
		// Setting the server's WelcomeVer to 2 is what the test pairs with the welcome image being
		// fetched during the sync.
		AppHost.server().table("app").get(0).getAsJsonObject().addProperty("WelcomeVer", 2);
		ActivityController<? extends Activity> main = AppHost.launch();
		AppHost.nextStarted();
		// 9 s of pumping gives every sync request and the image download time to finish before any
		// store is read.
		AppHost.pump(9000);

		assertEquals("专业律师，随时为您解答", AppInfo.getInstance(app).getItem().Slogan);
		assertNotNull(com.mellatra.bll.Config.getInstance(app).getItem("user_home_item_v12"));
		assertEquals("电话咨询", ServiceType.getInstance(app).getItem(2).Name);
		assertEquals("面谈服务", Dictionary.getInstance(app).getValue(2, "2"));
		assertEquals("银牌会员", UserRank.getInstance(app).getTitle(2));
		assertEquals("婚姻家庭", Column.getInstance(app).getTitle(101));
		assertEquals("王小明", UserInfo.getInstance(app).getItem(1).RealName);
		// A non-empty SessionID shows that the stored login was accepted and a session was saved.
		assertFalse(app.getSharedPreferences("UserInfo", 0).getString("SessionID", "").isEmpty());

		File welcome = new File(Helper.getMyPath(app), "launch.png");
		// A non-empty file shows that the download finished, not only that it started.
		assertTrue("welcome image fetched", welcome.length() > 0);
		// The splash is started directly so it reads the image saved above. A BitmapDrawable
		// background is the test's sign that the image was loaded.
		ActivityController<? extends Activity> splash = AppHost.start(new android.content.Intent(app, LaunchActivity.class));
		assertTrue(splash.get().findViewById(R.id.launch_image).getBackground() instanceof BitmapDrawable);
	}
}
