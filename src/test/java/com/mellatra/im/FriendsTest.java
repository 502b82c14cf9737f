/*
 * Tests friend requests and the friend list for user 1. otherDevice posts Friend actions to the
 * stub server as another user's app would. requestFrom combines that with a push delivered as a
 * notification and starts the request list that the notification opens; friendRow finds a friends
 * row by requester and target. The first test accepts a request, then checks the list, its item
 * clicks, the letter bar overlay and deletion by long press. The second test withdraws a request
 * before it is accepted.
 */
package com.mellatra.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.lawyer.ChatFriendListFragment;
import com.mellatra.lawyer.ChatFriendNewActivity;
import com.mellatra.lawyer.ChatUserDetailsActivity;
import com.mellatra.lawyer.R;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** C2: friend requests (ChatFriendNewActivity) and the friend list (ChatFriendListFragment). */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}


	/** What the other user's app sends (Friend Add/Accept/...). */
	static void otherDevice(String method, int uid, int peer) {
		// UserID is the acting user and PeerUserID the other one, so otherDevice("Add", 2, 1) is
		// user 2 asking user 1. The server's response is ignored.
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(uid)));
		data.add(new BasicNameValuePair("PeerUserID", String.valueOf(peer)));
		HttpHelper.invoke("Friend", method, true, data);
	}

	static JsonObject friendRow(int a, int b) throws Exception {
		// Returns the first row from a to b, or null; direction matters, so (2, 1) and (1, 2) are
		// different rows.
		for (com.google.gson.JsonElement e : AppHost.server().table("friends")) {
			JsonObject f = e.getAsJsonObject();
			if (f.get("UserID").getAsInt() == a && f.get("PeerUserID").getAsInt() == b)
				return f;
		}
		return null;
	}

	/** The request arrives by push; the notification opens the request list. */
	static ActivityController<? extends Activity> requestFrom(int from, int to) throws Exception {
		otherDevice("Add", from, to);
		ChatTest.push(ChatTest.lastMessage(), true);
		// Skips any earlier started intents until the one for the request list.
		Intent open = ChatTest.started(ChatFriendNewActivity.class);
		return AppHost.start(open);
	}

	@Test
	public void requestAcceptedThenListedOpenedAndDeleted() throws Exception {
		ChatTest.login(1);
		ActivityController<? extends Activity> requests = requestFrom(2, 1);
		List<String> texts = ChatTest.texts(requests.get());
		assertTrue(texts.toString(), texts.contains("李娜") && texts.contains("李娜请求添加您为好友"));
		View accept = ((ListView) requests.get().findViewById(R.id.listView1)).getChildAt(0).findViewById(R.id.doAccept);
		assertEquals(View.VISIBLE, accept.getVisibility());
		accept.performClick();
		AppHost.pump(1500);
		assertEquals("已添加为好友", ShadowToast.getTextOfLatestToast());
		assertTrue(ChatTest.texts(requests.get()).contains("已添加"));
		assertEquals(2, friendRow(2, 1).get("Status").getAsInt());
		requests.pause().stop().destroy();

		// the friend list: the new friend from the server, "新的朋友" on top
		ChatFriendListFragment list = new ChatFriendListFragment();
		ActivityController<FragmentActivity> host = ChatTest.host(list);
		AppHost.pump(1500);
		ListView lv = (ListView) host.get().findViewById(R.id.lv_chat_friend_list);
		// Two entries: the fixed "新的朋友" row at position 0 and the single new friend at position 1.
		assertEquals(2, lv.getAdapter().getCount());
		assertTrue(ChatTest.texts(host.get()).containsAll(java.util.Arrays.asList("新的朋友", "李娜")));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(ChatFriendNewActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		Intent details = AppHost.nextStarted();
		assertEquals(ChatUserDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(2, details.getIntExtra("UserID", 0));

		// the letter bar shows the touched letter for a moment
		View bar = host.get().findViewById(R.id.mllv_chat_friend_list);
		long t = SystemClock.uptimeMillis();
		// The touch falls in the middle of the third of 29 equal bands of the bar's height, which
		// the bar must map to the letter A.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 2.5f / 29, 0));
		assertEquals("A", list.overlay.getText().toString());
		assertEquals(View.VISIBLE, list.overlay.getVisibility());
		// After 1700 ms the overlay must be hidden again.
		AppHost.pump(1700);
		assertEquals(View.GONE, list.overlay.getVisibility());

		// long press → 删除
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 0);
		// The long-click listener is called directly, and the dialog's first item deletes: the
		// list drops to one entry and the server row is gone.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHost.pump(1500);
		assertEquals(1, lv.getAdapter().getCount());
		assertNull(friendRow(2, 1));
		host.pause().stop().destroy();
	}

	@Test
	public void acceptingAWithdrawnRequestShowsTheServerReason() throws Exception {
		ChatTest.login(1);
		ActivityController<? extends Activity> requests = requestFrom(13, 1);
		// User 13 withdraws the request before it is accepted, so accepting gets the server's
		// refusal, the row stays unaccepted, and no (1, 13) row appears.
		otherDevice("Delete", 13, 1);
		((ListView) requests.get().findViewById(R.id.listView1)).getChildAt(0).findViewById(R.id.doAccept)
				.performClick();
		AppHost.pump(1500);
		assertEquals("没有待处理的好友请求", ShadowToast.getTextOfLatestToast());
		assertFalse(ChatTest.texts(requests.get()).contains("已添加"));
		assertNull(friendRow(1, 13));
		requests.pause().stop().destroy();
	}
}
