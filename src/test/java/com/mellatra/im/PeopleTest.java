/*
 * Drives the friend-add screen against the test server, which is started once per class. It runs a
 * keyword search with empty, unknown and known input, repeats the known search with the server
 * stopped, then lists the phone's contacts from the Contacts stub and ends in an SMS invite. The
 * stub answers both the contacts query and the per-contact phone query from one ROWS table, so the
 * expected list rows and their order follow from that table. search is the shared step that types
 * a keyword, taps the search button and waits.
 */
package com.mellatra.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.AppHost;
import com.mellatra.lawyer.ChatFriendAddActivity;
import com.mellatra.lawyer.ChatFriendNewActivity;
import com.mellatra.lawyer.ChatUserDetailsActivity;
import com.mellatra.lawyer.PhoneContactActivity;
import com.mellatra.lawyer.R;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** C3: find people by keyword (ChatFriendAddActivity) and from the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	/**
	 * Runs once before any test in the class, so every test talks to one server; stop shuts it
	 * down after the last test.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}


	/** The device's contacts: id, name, phone type, number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Row 1's number contains spaces, yet the test expects that contact to be listed as a
		 * registered user. Rows 1 to 3 are mobile numbers and row 4 a work number.
		 */
		static final Object[][] ROWS = { { 1, "李娜", Phone.TYPE_MOBILE, "138 0000 0002" },
				{ 2, "张律师", Phone.TYPE_MOBILE, "13900000011" }, { 3, "老同学", Phone.TYPE_MOBILE, "13712345678" },
				{ 4, "公司座机", Phone.TYPE_WORK, "01012345678" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The contacts query returns every row with HAS_PHONE_NUMBER set to 1, so the app goes
			// on to ask for each row's phones.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
				for (Object[] r : ROWS)
					c.addRow(new Object[] { r[0], r[1], 1 });
				return c;
			}
			// Any other URI is answered as the phone query, keeping each row whose id ends the
			// selection. For example, a selection ending in "= 3" yields row 3's type and number.
			// The selection must be non-null and must end with the contact id after "= ".
			MatrixCursor c = new MatrixCursor(new String[] { Phone.TYPE, Phone.NUMBER });
			for (Object[] r : ROWS)
				if (selection.endsWith("= " + r[0]))
					c.addRow(new Object[] { r[2], r[3] });
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true lets Robolectric treat the provider as created. The write methods
			// below store nothing.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Types the keyword, clicks button1, then pumps 1500 so the outcome (a toast or a started
	 * activity) is in place before the caller asserts.
	 */
	static void search(Activity add, String keyword) {
		((TextView) add.findViewById(R.id.keyword)).setText(keyword);
		add.findViewById(R.id.button1).performClick();
		AppHost.pump(1500);
	}

	@Test
	public void searchThenPhoneContactsThenInvite() throws Exception {
		// User 1 is the inviter; the invite body checked at the end ends with this id.
		ChatTest.login(1);
		ActivityController<? extends Activity> requests = AppHost
				.start(new Intent(AppHost.app(), ChatFriendNewActivity.class));
		((ActionBar) requests.get().findViewById(R.id.actionBar1)).getActionAt(1).performClick();
		ActivityController<? extends Activity> add = AppHost.open(requests);
		assertTrue(add.get() instanceof ChatFriendAddActivity);

		// Three searches follow: an empty keyword, a number no user has, and user 2's number. Each
		// is checked by its toast or by the next started intent.
		search(add.get(), "");
		assertEquals("请输入要搜索的内容", ShadowToast.getTextOfLatestToast());
		search(add.get(), "13899999999");
		assertEquals("没有找到该用户", ShadowToast.getTextOfLatestToast());
		search(add.get(), "13800000002");
		Intent found = AppHost.nextStarted();
		assertEquals(ChatUserDetailsActivity.class.getName(), found.getComponent().getClassName());
		assertEquals(2, found.getIntExtra("UserID", 0));
		// now known locally: found without the server
		AppHost.stopServer();
		search(add.get(), "13800000002");
		assertEquals(2, AppHost.nextStarted().getIntExtra("UserID", 0));
		// After restarting the server, users 1 and 11 become friends through the other-device
		// helper, so the contact with user 11's number (row 2) shows as already added.
		AppHost.server();
		FriendsTest.otherDevice("Add", 1, 11);
		FriendsTest.otherDevice("Accept", 11, 1);

		// the contacts: registered, already a friend, to invite; the landline is left out
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		add.get().findViewById(R.id.phone_contact).performClick();
		ActivityController<? extends Activity> contacts = AppHost.open(add);
		assertTrue(contacts.get() instanceof PhoneContactActivity);
		AppHost.pump(2000);
		ListView lv = (ListView) contacts.get().findViewById(R.id.listView1);
		// Three rows are expected. The last six texts pair each name with its action in the order
		// row 1, row 3, row 2, so the list is not in id order.
		assertEquals(3, lv.getAdapter().getCount());
		List<String> texts = ChatTest.texts(contacts.get());
		assertEquals(java.util.Arrays.asList("李娜", "添加", "老同学", "邀请", "张律师", "已添加"),
				texts.subList(texts.size() - 6, texts.size()));

		// List position 1 is row 3, the unregistered contact. The invite button must start an
		// SMSTO intent to row 3's number.
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		ActivityController<? extends Activity> person = AppHost.open(contacts);
		assertTrue(ChatTest.texts(person.get()).contains("老同学"));
		person.get().findViewById(R.id.doInvite).performClick();
		Intent sms = AppHost.nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13712345678", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").endsWith("记得安装后加我的律伴号：1"));
	}
}
