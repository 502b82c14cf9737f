/*
 * Drives the lawyer profile screen under Robolectric against the test server that AppHost starts
 * before the class and stops after it. The helpers open a profile by its numeric "UserID" extra or
 * click one view, and each then pumps the looper so replies land before the next assertion; tap
 * returns the activity intent that the click recorded. The first test checks the profile's text
 * and the intents its buttons and images start. The second loads the web profile and calls its
 * JavaScript bridge directly, and the third opens an id the server does not know.
 */
package com.mellatra.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mellatra.AppHost;
import com.mellatra.Config;
import com.mellatra.core.EntryUtils;
import com.mellatra.service.RemoteInvokeService;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.lawshop.DetailsActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.ApplyActivity;
import com.mellatra.space.ListActivity;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** L3: a lawyer's profile, started as the shop and order screens start it (UserID). */
@RunWith(RobolectricTestRunner.class)
public class LawyerDetailsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/**
	 * Builds the intent the way the shop and order screens do, with FLAG_ACTIVITY_NEW_TASK because
	 * the intent is built on the application context, then waits 2000 ms for the profile request;
	 * SpaceTest reuses this helper.
	 */
	static ActivityController<? extends Activity> profile(int userId) throws Exception {
		Intent i = new Intent(AppHost.app(), LawyerDetailsActivity.class).putExtra("UserID", userId);
		ActivityController<? extends Activity> p = AppHost.start(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		AppHost.pump(2000);
		return p;
	}

	/**
	 * The 300 ms pump lets posted click work run before the started intent is read; the intents
	 * come back in click order.
	 */
	static Intent tap(Activity a, int id) {
		a.findViewById(id).performClick();
		AppHost.pump(300);
		return AppHost.nextStarted();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void profileShowsTheLawyerAndLeadsToConsultShopSpaceAndPictures() throws Exception {
		AppHost.pump(4500); // the app seeds its law columns from column.db 4 s after its start
		// Id 14 is a seeded lawyer; texts joins every text in the view tree, so each check is a
		// substring test that does not depend on which widget holds the value.
		Activity a = profile(14).get();
		String texts = AppHost.texts(a.getWindow().getDecorView()).toString();
		for (String s : new String[] { "北京正言律师事务所", "劳动纠纷、刑事辩护", "专注刑事辩护与劳动争议。", "公职律师", "10年以上", "96" })
			assertTrue(s + " in " + texts, texts.contains(s));

		// The consult button passes the id as "OwnerLawyerID" and a title built from the lawyer's
		// name.
		Intent consult = tap(a, R.id.btn_consult);
		assertEquals(ApplyActivity.class.getName(), consult.getComponent().getClassName());
		assertEquals(14, consult.getIntExtra("OwnerLawyerID", 0));
		assertEquals("咨询陈思远律师", consult.getStringExtra("Title"));

		Intent shop = tap(a, R.id.btn_shop);
		assertEquals(DetailsActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(14, shop.getIntExtra("UserID", 0));
		Intent space = tap(a, R.id.btn_space);
		assertEquals(ListActivity.class.getName(), space.getComponent().getClassName());
		assertEquals(14, space.getIntExtra("UserID", 0));

		// The certificate and head-image taps both open the picture viewer with a serialized list
		// of URLs: the certificate URL must name getcert with userid=14, and the head image must
		// lie under the user's upload folder.
		Intent cert = tap(a, R.id.btn_auth);
		assertEquals(ShowPicturesActivity.class.getName(), cert.getComponent().getClassName());
		List<String> items = (List<String>) cert.getSerializableExtra("items");
		assertTrue(items.toString(), items.get(0).contains("getcert") && items.get(0).contains("userid=14"));
		Intent face = tap(a, R.id.iv_head);
		items = (List<String>) face.getSerializableExtra("items");
		assertTrue(items.toString(), items.get(0).contains("Uploads/UserFiles/14/"));
		// Starting the viewer with the captured intent shows that one head image gives a
		// ViewPager, the first child of the content frame, with exactly one page.
		ViewGroup content = (ViewGroup) AppHost.start(face).get().findViewById(android.R.id.content);
		assertEquals(1, ((ViewPager) content.getChildAt(0)).getAdapter().getCount());
	}

	@Test
	public void webProfileButtonsReachConsultShopAndSpace() throws Exception {
		// Nulls EntryUtils.m_Instance before the page starts, so this test does not run with an
		// instance an earlier test left behind.
		EntryUtils.m_Instance = null;
		// Started by class name, because the web profile is the activity in com.mellatra.activity
		// and not the userinfo LawyerDetailsActivity used above.
		Intent i = new Intent().setClassName(AppHost.app(), "com.mellatra.activity.LawyerDetailsActivity")
				.putExtra("Url", Config.getAppUrl() + "lawyer/12/?userid=0");
		ActivityController<? extends Activity> page = AppHost.start(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		AppHost.pump(1500);
		WebView web = FindLawyerTest.webView(page.get().getWindow().getDecorView());
		// Fetches the last loaded URL straight from the test server, because Robolectric's WebView
		// does not run the page; the \A delimiter makes Scanner return the whole stream as one
		// token.
		java.util.Scanner in = new java.util.Scanner(new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8");
		String html = in.useDelimiter("\\A").next();
		in.close();
		assertTrue(html, html.contains("app_lawyer.consultLawyer('12','李静')") && html.contains("app_lawyer.showShop('12')"));

		// the page's buttons call the bridge
		RemoteInvokeService bridge = (RemoteInvokeService) shadowOf(web).getJavascriptInterface("app_lawyer");
		// The bridge methods take the id as a string, and the started intents carry it as int 12;
		// consult opens AddActivity here, where the native profile opens ApplyActivity.
		bridge.consultLawyer("12", "李静");
		Intent consult = AppHost.nextStarted();
		assertEquals("com.mellatra.lawyer.task.AddActivity", consult.getComponent().getClassName());
		assertEquals(12, consult.getIntExtra("OwnerLawyerID", 0));
		bridge.showShop("12");
		assertEquals(12, AppHost.nextStarted().getIntExtra("UserID", 0));
		// showSpace opens a web page by "Url" and not the native ListActivity.
		bridge.showSpace("12");
		assertTrue(AppHost.nextStarted().getStringExtra("Url").contains("lawyer/12/space/"));

		// the same page from another site gets no bridge
		page = AppHost.start(i.putExtra("Url", "http://localhost:" + AppHost.PORT + "/lawyer/12/?userid=0"));
		// The same intent is reused with a localhost URL on AppHost.PORT, a host other than
		// Config.getAppUrl(); the page still loads, but no "app_lawyer" interface is attached.
		AppHost.pump(1500);
		web = FindLawyerTest.webView(page.get().getWindow().getDecorView());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://localhost:"));
		assertNull(shadowOf(web).getJavascriptInterface("app_lawyer"));
	}

	@Test
	public void unknownUserClosesWithAMessage() throws Exception {
		// Id 999 is not seeded, so within the 2000 ms wait the profile shows a toast and finishes
		// itself.
		ActivityController<? extends Activity> p = profile(999);
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
		assertTrue(p.get().isFinishing());
	}
}
