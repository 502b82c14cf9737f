/*
 * Tests the user details screen between lawyer accounts: viewing another lawyer, sending a friend
 * request, agreeing to or rejecting an incoming request, opening chat and the large avatar, and a
 * missing user. details starts ChatUserDetailsActivity for a user id and waits for it to load;
 * shown checks a view's visibility. Incoming requests are made with FriendsTest.otherDevice and
 * delivered with ChatTest.push. Outcomes are read from the server's friends rows through
 * FriendsTest.friendRow.
 */
package com.mellatra.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.mellatra.AppHost;
import com.mellatra.Config;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.lawyer.ChatDialogActivity;
import com.mellatra.lawyer.ChatUserDetailsActivity;
import com.mellatra.lawyer.R;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** C4: a person's details and the friend actions on them, between two lawyers. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}


	static ActivityController<? extends Activity> details(int uid) throws Exception {
		ActivityController<? extends Activity> c = AppHost
				.start(new Intent(AppHost.app(), ChatUserDetailsActivity.class).putExtra("UserID", uid));
		AppHost.pump(1500);
		return c;
	}

	static boolean shown(Activity a, int id) {
		// True only for VISIBLE; INVISIBLE and GONE both count as not shown.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void addThenAgreeThenMessageAndBigFace() throws Exception {
		ChatTest.login(11);
		ActivityController<? extends Activity> peer = details(13);
		List<String> texts = ChatTest.texts(peer.get());
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("王海涛", "账号：200013")));
		assertTrue(shown(peer.get(), R.id.law_info) && shown(peer.get(), R.id.doSendMessage));
		peer.get().findViewById(R.id.doAdd).performClick();
		AppHost.pump(1500);
		// Status values the tests expect on a request row: 1 after the request, 2 after agreeing
		// (below), 3 after rejecting (second test).
		assertEquals(1, FriendsTest.friendRow(11, 13).get("Status").getAsInt());
		assertFalse("sent, not again at once", peer.get().findViewById(R.id.doAdd).isEnabled());
		peer.pause().stop().destroy();

		// lawyer 12 asks lawyer 11, who agrees on 12's page
		FriendsTest.otherDevice("Add", 12, 11);
		// The push tells lawyer 11's app about lawyer 12's request, so 12's page then offers agree
		// and reject instead of add.
		ChatTest.push(ChatTest.lastMessage(), false);
		ActivityController<? extends Activity> asker = details(12);
		assertTrue(shown(asker.get(), R.id.doAgree) && shown(asker.get(), R.id.doReject));
		assertFalse(shown(asker.get(), R.id.doAdd));
		asker.get().findViewById(R.id.doAgree).performClick();
		AppHost.pump(1500);
		assertEquals("已添加为好友", ShadowToast.getTextOfLatestToast());
		// The row is keyed by requester first, so the agreement is read from (12, 11) and not from
		// (11, 12).
		assertEquals(2, FriendsTest.friendRow(12, 11).get("Status").getAsInt());
		assertFalse(shown(asker.get(), R.id.doAgree) || shown(asker.get(), R.id.doAdd));

		asker.get().findViewById(R.id.doSendMessage).performClick();
		Intent chat = AppHost.nextStarted();
		assertEquals(ChatDialogActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(12, chat.getIntExtra("DestUserID", 0));
		assertEquals("李静", chat.getStringExtra("DestUserName"));

		asker.get().findViewById(R.id.iv_head).performClick();
		ActivityController<? extends Activity> face = AppHost.open(asker);
		assertTrue(face.get() instanceof ShowPicturesActivity);
		// The pager is the content view's first child; one avatar makes one page, its item is the
		// big face URL for user 12, and tapping that page closes the viewer.
		ViewPager pager = (ViewPager) ((ViewGroup) face.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(java.util.Arrays.asList(Config.getUserFaceBigUrl(12)),
				face.get().getIntent().getSerializableExtra("items"));
		pager.getChildAt(0).performClick();
		assertTrue(face.get().isFinishing());
	}

	@Test
	public void rejectedRequestAndUnknownUser() throws Exception {
		ChatTest.login(13);
		FriendsTest.otherDevice("Add", 14, 13);
		ChatTest.push(ChatTest.lastMessage(), false);
		ActivityController<? extends Activity> asker = details(14);
		asker.get().findViewById(R.id.doReject).performClick();
		AppHost.pump(1500);
		assertEquals(3, FriendsTest.friendRow(14, 13).get("Status").getAsInt());
		assertFalse(shown(asker.get(), R.id.doAdd) || shown(asker.get(), R.id.doAgree));

		// An unknown id shows the server's user-not-found toast and makes the details screen
		// finish itself.
		ActivityController<? extends Activity> nobody = details(999);
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
		assertTrue(nobody.get().isFinishing());
	}
}
