/*
 * Checks that lawyer actions reach plugin activities through DLPluginManager, judged by the
 * DLIntent list that manager records, and that a guest or a missing plugin starts nothing. Each
 * test runs against the local server that AppHost starts once for the class and stops after it.
 * lastPlugin turns the newest recorded DLIntent into one "package class extras" string, so each
 * launch is checked by string comparison. The plugin map of MyApplication, the plugin files on
 * external storage and the manager's recorded list are all reached through AppHost.app(), so two
 * of the tests compare list sizes before and after rather than absolute counts.
 */
package com.mellatra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mellatra.AppHost;
import com.mellatra.MyApplication;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.core.EntryUtils;
import com.mellatra.service.RemoteInvokeService;
import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** W5: the plugins copied at the start and run through the plugin framework; a downloaded one is registered. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	/**
	 * Plugin package names. Each also serves as the key in the plugin map, the apk file name and
	 * the prefix of its activity class names, e.g. LAWYER + ".DetailActivity".
	 */
	static final String LAWYER = "com.mellatra.plugin.lawyer", CASES = "com.mellatra.plugin.legalcase";

	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}


	/** The last plugin activity asked for: package, class and extras. */
	static String lastPlugin() {
		// Needs at least one recorded launch: on an empty list this becomes all.get(-1), which
		// throws IndexOutOfBoundsException.
		List<DLIntent> all = DLPluginManager.getInstance(AppHost.app()).getStartedIntents();
		DLIntent i = all.get(all.size() - 1);
		// The extras print through Bundle.toString, so a single extra reads as
		// "Bundle[{PrimaryKey=12}]".
		return i.getPluginPackage() + " " + i.getPluginClass() + " " + i.getExtras();
	}

	static File pluginFile(String key) {
		// E.g. pluginFile(LAWYER) is <external files dir>/plugins/com.mellatra.plugin.lawyer.apk.
		return new File(AppHost.app().getExternalFilesDir(null), "plugins/" + key + ".apk");
	}

	@Test
	public void lawyerPageRunsDetailGiftVoteAndCasePlugins() throws Exception {
		// Logs in first. The guest test below shows that doMind without a user goes to the login
		// screen instead of the gift plugin.
		WebPageTest.logon();
		MyApplication app = (MyApplication) AppHost.app();
		// Expects exactly four plugins in the application's map. The file check after it proves
		// only that the lawyer apk is on disk.
		assertEquals(4, app.getPlugins().size());
		assertTrue(pluginFile(LAWYER).exists());
		ActivityController<? extends Activity> web = AppHost.start(new Intent(app, WebViewActivity.class)
				.putExtra("Url", EntryUtils.getInstance(app).getLawyerUrl(11L)));
		AppHost.pump(1000);
		// The page's JavaScript reaches the app through the interface named "app_lawyer", and the
		// test calls it directly.
		RemoteInvokeService page = (RemoteInvokeService) shadowOf(WebPageTest.browser(web.get())).getJavascriptInterface("app_lawyer");

		// The first argument is passed as null, and the string id comes back as the PrimaryKey
		// extra.
		page.doShowLawyer(null, "12");
		assertEquals(LAWYER + " " + LAWYER + ".DetailActivity Bundle[{PrimaryKey=12}]", lastPlugin());
		page.doMind("11", "张建国");
		// With more than one extra, the Bundle text order is not pinned. Each extra is therefore
		// checked with contains, and the full string is the failure message.
		assertTrue(lastPlugin(), lastPlugin().startsWith(LAWYER + " " + LAWYER + ".GiftMoneyActivity")
				&& lastPlugin().contains("userid=11") && lastPlugin().contains("realname=张建国"));
		page.doVote("11");
		// The vote list is in a third plugin, com.mellatra.plugin.activity, which has no constant
		// here. Its extras carry the keyword and a URL with activity?method=getcurrent.
		assertTrue(lastPlugin(), lastPlugin().startsWith("com.mellatra.plugin.activity com.mellatra.plugin.activity.VoteListActivity")
				&& lastPlugin().contains("keyword=11") && lastPlugin().contains("activity?method=getcurrent"));
		page.showReference("5", "1");
		// Only the first argument, as primarykey, is checked.
		assertTrue(lastPlugin(), lastPlugin().startsWith(CASES + " " + CASES + ".ReferenceDetailsActivity")
				&& lastPlugin().contains("primarykey=5"));
		page.listReference("11");
		assertTrue(lastPlugin(), lastPlugin().startsWith(CASES + " " + CASES + ".ReferenceListActivity")
				&& lastPlugin().contains("lawyerid=11"));
	}

	@Test
	public void guestIsSentToLoginInsteadOfTheGiftPlugin() throws Exception {
		// The manager's list may already hold launches from earlier tests, so only its growth is
		// measured.
		int before = DLPluginManager.getInstance(AppHost.app()).getStartedIntents().size();
		EntryUtils.getInstance(AppHost.app()).doMind(11L, "张建国");
		Intent login = AppHost.nextStarted();
		assertEquals("com.mellatra.lawyer.LogonActivity", login.getComponent().getClassName());
		// The login screen is asked to call back (callback 1). The next assert proves no plugin
		// launch was recorded.
		assertEquals(1, login.getIntExtra("callback", 0));
		assertEquals(before, DLPluginManager.getInstance(AppHost.app()).getStartedIntents().size());
	}

	@Test
	public void pluginMissingLocallyIsDownloadedRegisteredAndRuns() throws Exception {
		MyApplication app = (MyApplication) AppHost.app();
		// Lets start-up work settle first. The delete must succeed, so the apk has to be on disk
		// by then.
		AppHost.pump(1500);
		assertTrue(pluginFile(CASES).delete());
		// Dropping the key makes the app treat the plugin as absent.
		app.getPlugins().remove(CASES);
		int before = DLPluginManager.getInstance(app).getStartedIntents().size();
		EntryUtils.getInstance(app).listReference(11L);
		assertEquals("not there: nothing runs", before, DLPluginManager.getInstance(app).getStartedIntents().size());

		app.downPlugins();
		// Polls at most 30 times 100 ms, about three seconds, and stops as soon as the download
		// has registered the key.
		for (int t = 0; t < 30 && !app.getPlugins().containsKey(CASES); t++)
			AppHost.pump(100);
		assertTrue(pluginFile(CASES).exists());
		assertTrue("registered after the download", app.getPlugins().containsKey(CASES));
		EntryUtils.getInstance(app).listReference(11L);
		assertTrue(lastPlugin(), lastPlugin().startsWith(CASES + " " + CASES + ".ReferenceListActivity"));
		assertFalse(app.getPlugins().get(CASES).pluginPath.isEmpty());
	}
}
