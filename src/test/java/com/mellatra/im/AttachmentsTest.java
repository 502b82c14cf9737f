/*
 * Sends a picture and a file from an order's chat screen and checks what reaches the stub server.
 * order() creates a free order through HttpHelper and has lawyer 11 accept it. pick() opens the
 * chat's attach bar, taps the picture or file entry and answers the ACTION_GET_CONTENT intent with
 * a file URI. lastMessage and get then read the server's messages table and fetch uploaded bytes
 * back. Each test points the mail system properties at the stub server's mail listener before it
 * runs and clears them afterwards.
 */
package com.mellatra.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.bll.UserInfo;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.TaskDialogActivity;
import com.mellatra.model.EMessage;
import com.mellatra.utils.HttpHelper;
import com.qiniu.QiniuHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** C5: a picture and a file sent in an order's chat (user 1 with lawyer 11). */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	@Before
	public void fresh() throws Exception {
		// startMail is given 0 and its returned value is used as the port, so the mail properties
		// follow the listener's actual port for each test.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(AppHost.server().startMail(0)));
	}

	@After
	public void noMail() {
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
	}

	/** A free order of user 1 taken by lawyer 11, as placed and accepted earlier. */
	static int order() throws Exception {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", "1"));
		data.add(new BasicNameValuePair("TypeID", "14"));
		data.add(new BasicNameValuePair("OwnerLawyerID", "11"));
		data.add(new BasicNameValuePair("Descriptions", "房屋租赁合同纠纷"));
		// The doMake response is parsed as an EMessage, and its ItemID is taken as the new order's
		// id.
		int id = new EMessage(new JSONObject(HttpHelper.invoke("Task", "doMake", true, data))).ItemID;
		// Acceptance by lawyer 11 makes this order's chat run between user 1 and lawyer 11.
		AppHost.server().lawyerAction(id, "accept", 11);
		return id;
	}

	/** Picks a file through the chat's attach bar (0 picture, 1 file). */
	static void pick(ActivityController<? extends Activity> chat, int item, File file) throws Exception {
		chat.get().findViewById(R.id.multiMediaButton).performClick();
		AppHost.pump(200);
		ViewPager bar = (ViewPager) chat.get().findViewById(R.id.toobar_bottom);
		// Only the ViewPager's first page is used, so item must be a position in that grid.
		GridView grid = (GridView) bar.getChildAt(0);
		grid.performItemClick(grid.getChildAt(item), item, 0);
		// The tap must start an ACTION_GET_CONTENT intent; RESULT_OK with the file's URI is then
		// delivered as a picker would return it.
		Intent get = AppHost.nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		shadowOf(chat.get()).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		AppHost.pump(2500);
	}

	static JsonObject lastMessage(int msgType) throws Exception {
		// Scans the whole table and keeps the last match, so this is the newest message of that
		// type, or null if there is none.
		JsonObject found = null;
		for (JsonElement e : AppHost.server().table("messages"))
			if (e.getAsJsonObject().get("MsgType").getAsInt() == msgType)
				found = e.getAsJsonObject();
		return found;
	}

	static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies in 4096-byte chunks until read returns -1 at end of stream; a blocking read into
		// a non-empty buffer returns 0 only then.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void pictureUploadedShownAndFileMailed() throws Exception {
		ChatTest.login(1);
		UserInfo userinfo = new UserInfo(AppHost.app());
		// Stores lawyer 11's profile locally first; the second test omits this step and expects
		// the notice that no mail address is known.
		userinfo.Insert(userinfo.getRemoteItem(11)); // the lawyer's profile, seen before
		int task = order();

		File pic = new File(AppHost.app().getFilesDir(), "photo.png");
		// A 64x48 solid blue PNG gives known bytes to compare with what the upload stored and
		// serves.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(pic);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ActivityController<? extends Activity> chat = AppHost
				.start(new Intent(AppHost.app(), TaskDialogActivity.class).putExtra("TaskID", task));
		AppHost.pump(1500);
		pick(chat, 0, pic);

		// uploaded through the cloud stand-in, sent with its key, served back from there
		JsonObject sent = lastMessage(11);
		assertEquals(task, sent.get("GroupID").getAsInt());
		assertEquals("[图片]", sent.get("Body").getAsString());
		String key = sent.get("FileKey").getAsString();
		byte[] bytes = Files.readAllBytes(pic.toPath());
		assertArrayEquals(bytes, AppHost.server().file("qiniu/" + key));
		assertArrayEquals(bytes, get(QiniuHelper.getUrl(key, 0, 0)));

		ListView list = (ListView) chat.get().findViewById(R.id.listView1);
		// The list's last child is the picture just sent. Tapping its content opens the viewer
		// with the local file URI, not the uploaded one.
		int last = list.getChildCount() - 1;
		list.getChildAt(last).findViewById(R.id.rl_content).performClick();
		ActivityController<? extends Activity> viewer = AppHost.open(chat);
		assertTrue(viewer.get() instanceof ShowPicturesActivity);
		assertEquals(java.util.Arrays.asList("file:///" + pic.getPath()),
				viewer.get().getIntent().getSerializableExtra("items"));
		AppHost.close(viewer, chat);

		// a file goes to the lawyer's mailbox, then a notice in the chat
		File doc = new File(AppHost.app().getFilesDir(), "contract.txt");
		Files.write(doc.toPath(), "租赁合同正文".getBytes("UTF-8"));
		pick(chat, 1, doc);
		AppHost.pump(2000);
		// The first mails row is read, so the recipient, sender and a body naming contract.txt are
		// checked on the first mail the server holds.
		JsonObject mail = AppHost.server().table("mails").get(0).getAsJsonObject();
		assertEquals("<zhangjg@example.com>", mail.get("to").getAsString());
		assertEquals("<wangxm@example.com>", mail.get("from").getAsString());
		assertTrue(mail.get("data").getAsString().contains("contract.txt"));
		assertEquals("我已发将文件 contract.txt 发送到您的邮箱 zhangjg@example.com 请查收",
				lastMessage(13).get("Body").getAsString());
	}

	@Test
	public void fileToALawyerWithoutKnownMailIsNotSent() throws Exception {
		ChatTest.login(1);
		int task = order(), mails = AppHost.server().table("mails").size();
		ActivityController<? extends Activity> chat = AppHost
				.start(new Intent(AppHost.app(), TaskDialogActivity.class).putExtra("TaskID", task));
		AppHost.pump(1500);
		File doc = new File(AppHost.app().getFilesDir(), "notes.txt");
		Files.write(doc.toPath(), "笔记".getBytes("UTF-8"));
		pick(chat, 1, doc);
		// The no-mail notice is shown in the chat, the mail count is unchanged, and no stored
		// message mentions the file.
		assertTrue(ChatTest.texts(chat.get()).contains("11对方没有设置电子邮箱，无法送达。"));
		assertEquals(mails, AppHost.server().table("mails").size());
		assertFalse(AppHost.server().table("messages").toString().contains("notes.txt"));
	}
}
