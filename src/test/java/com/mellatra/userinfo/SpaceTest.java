/*
 * Checks a lawyer's space (ListActivity), reached from the profile, and the space feed
 * (IndexActivity) against the test server's in-memory tables. The server lives for the whole
 * class, so the tests that add or remove rows in "articles" put them back in a finally block,
 * keeping the row counts in other tests intact. The feed test first logs on through LogonActivity,
 * which lets the feed tell the user's own articles from other people's.
 */
package com.mellatra.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.AppHost;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.core.EntryUtils;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.space.IndexActivity;
import com.mellatra.space.ListActivity;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** L5: a lawyer's space by day (from the profile) and the space feed with like and delete. */
@RunWith(RobolectricTestRunner.class)
public class SpaceTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/**
	 * Joins every text in the view tree into one string, used for substring checks and failure
	 * messages.
	 */
	static String texts(Activity a) {
		return AppHost.texts(a.getWindow().getDecorView()).toString();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void profileOpensTheSpaceByDayWithPictures() throws Exception {
		// Adding to the table changes what the server serves. The copy of the first article gets
		// id 50, two pictures and the current time as Updated, and it is removed again in finally.
		JsonArray articles = AppHost.server().table("articles");
		JsonObject pic = articles.get(0).getAsJsonObject().deepCopy();
		pic.addProperty("ArticleID", 50);
		pic.addProperty("Intro", "庭审现场");
		pic.addProperty("PicUrls", "p1.jpg,p2.jpg");
		pic.addProperty("Updated", System.currentTimeMillis());
		articles.add(pic);
		try {
			// The space button on profile 11 records a start, and AppHost.open runs that started
			// activity.
			ActivityController<? extends Activity> profile = LawyerDetailsTest.profile(11);
			profile.get().findViewById(R.id.btn_space).performClick();
			ActivityController<? extends Activity> space = AppHost.open(profile);
			assertTrue(space.get() instanceof ListActivity);
			AppHost.pump(1500);
			String t = texts(space.get());
			for (String s : new String[] { "张建国", "庭审现场", "可先向劳动监察部门投诉，也可申请劳动仲裁，仲裁时效一般为一年。", "06月" })
				assertTrue(s + " in " + t, t.contains(s));
			ListView days = ((PullToRefreshListView) space.get().findViewById(R.id.pullToRefreshListView1)).getRefreshableView();
			// The count of 4 is one head row plus three day groups.
			assertEquals("the head and three days", 4, days.getAdapter().getCount());

			// Tapping the intro opens the picture viewer with one URL per comma-separated PicUrls
			// entry, each one under the author's upload folder.
			FindLawyerTest.tapText(space.get().getWindow().getDecorView(), "庭审现场");
			Intent pics = AppHost.nextStarted();
			assertEquals(ShowPicturesActivity.class.getName(), pics.getComponent().getClassName());
			List<String> items = (List<String>) pics.getSerializableExtra("items");
			assertEquals(2, items.size());
			assertTrue(items.get(1), items.get(1).endsWith("Uploads/UserFiles/11/p2.jpg"));

			// The face reopens the native profile with the id as a long extra; getLongExtra falls
			// back to 0 if the extra was stored as an int, so the check fails in that case.
			space.get().findViewById(R.id.iv_face).performClick();
			Intent back = AppHost.nextStarted();
			assertEquals(LawyerDetailsActivity.class.getName(), back.getComponent().getClassName());
			assertEquals(11, back.getLongExtra("UserID", 0));
		} finally {
			articles.remove(pic);
		}
	}

	@Test
	public void emptySpaceSaysSo() throws Exception {
		// User 13 has no articles, so the list shows its empty text.
		ActivityController<? extends Activity> space = AppHost.start(new Intent(AppHost.app(), ListActivity.class)
				.putExtra("UserID", 13).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		AppHost.pump(1500);
		assertTrue(texts(space.get()), texts(space.get()).contains("暂无动态"));
	}

	/** Finds the feed row showing title among the laid-out rows. */
	static View row(ListView list, String title) {
		// Only the laid-out children are searched, so a row scrolled out of view gives null; the
		// h2000dp qualifier on the feed test keeps every row on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_title);
			if (t != null && title.equals(t.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void feedLikesAndDeletesOnlyOwnArticles() throws Exception {
		// The logon screen is started from the application and then run from the intent it
		// recorded. AppHost.logon signs in with the phone number, and the logon activity is
		// destroyed before the feed starts.
		EntryUtils.m_Instance = null;
		AppHost.app().startActivity(new Intent(AppHost.app(), LogonActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		ActivityController<? extends Activity> logon = AppHost.start(AppHost.nextStarted());
		AppHost.logon(logon, "13900000011");
		logon.pause().stop().destroy();

		ActivityController<? extends Activity> feed = AppHost.start(new Intent(AppHost.app(), IndexActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		AppHost.pump(1500);
		ListView list = ((PullToRefreshListView) feed.get().findViewById(R.id.pullToRefreshListView1)).getRefreshableView();
		// The count of 5 is the head row plus four articles.
		assertEquals("the head and four articles", 5, list.getAdapter().getCount());
		// The delete link shows only on the row the signed-in user wrote, and the nickname shows
		// the name followed by a number in parentheses.
		View own = row(list, "借条应写明哪些内容"), other = row(list, "签合同前要看哪几条");
		assertEquals(View.VISIBLE, own.findViewById(R.id.tv_del).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.tv_del).getVisibility());
		assertTrue(((TextView) own.findViewById(R.id.tv_nickname)).getText().toString().contains("张建国(200011)"));

		// A like shows the +1 label at once, and the label is hidden again within 1200 ms.
		other.findViewById(R.id.tv_zang).performClick();
		assertEquals(View.VISIBLE, other.findViewById(R.id.tv_plus1).getVisibility());
		AppHost.pump(1200);
		assertEquals(View.GONE, other.findViewById(R.id.tv_plus1).getVisibility());

		// Article 3 is kept so that the finally block can add it back if the delete removed it
		// from the server.
		JsonObject a3 = AppHost.server().row("articles", "ArticleID", 3);
		try {
			own.findViewById(R.id.tv_del).performClick();
			AppHost.pump(1000);
			// After the delete the adapter holds one row fewer, and the server no longer has
			// article 3.
			assertEquals(4, list.getAdapter().getCount());
			assertNull("deleted on the server", AppHost.server().row("articles", "ArticleID", 3));
		} finally {
			if (AppHost.server().row("articles", "ArticleID", 3) == null)
				AppHost.server().table("articles").add(a3);
		}
		// Tapping another author's head opens that author's web page by "Url" with id 12, and the
		// feed stays open.
		other.findViewById(R.id.iv_userhead).performClick();
		Intent page = AppHost.nextStarted();
		assertTrue(page.getStringExtra("Url"), page.getStringExtra("Url").contains("lawyer/12/"));
		assertFalse(feed.get().isFinishing());
	}
}
