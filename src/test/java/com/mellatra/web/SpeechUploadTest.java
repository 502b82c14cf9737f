/*
 * Checks text-to-speech and the background upload queue by their traces. Speech is checked by
 * counting MyApplication log lines, and uploads by reading the UploadItem table back and by the
 * server's "uploads" table and stored files. Queue rows are written straight into the app's
 * UploadItem.db, then doUpload is called and the looper pumped so the queue can finish before
 * anything is read.
 */
package com.mellatra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.MyApplication;
import com.mellatra.bll.UploadItem;
import com.mellatra.model.EUploadItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** W6: speech through the speech engine and the background upload queue through the cloud upload. */
@RunWith(RobolectricTestRunner.class)
public class SpeechUploadTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}


	/**
	 * Counts MyApplication log entries whose message equals text exactly, e.g. how many times
	 * speech began.
	 */
	static int logged(String text) {
		int n = 0;
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("MyApplication"))
			if (i.msg.equals(text))
				n++;
		return n;
	}

	@Test
	public void textIsSpokenAndEmptyTextIsNot() throws Exception {
		MyApplication app = (MyApplication) AppHost.app();
		app.doPlayVoice("您有新的订单");
		AppHost.pump(200);
		// One text gives one speech start and one finished message.
		assertEquals(1, logged("onSpeakBegin"));
		assertEquals(1, logged("播放完成"));
		app.doPlayVoice("");
		AppHost.pump(200);
		// The count stays at 1, because empty text starts no speech.
		assertEquals(1, logged("onSpeakBegin"));
	}

	/** Queues a file as the app's screens do: a row of the UploadItem table. */
	static void queue(SQLiteDatabase db, int kind, String path, String args, long created) {
		ContentValues v = new ContentValues();
		// Every row gets ItemID 900, which getItems reads them back by, and FileIndex 2, which the
		// server row must show.
		v.put("ItemID", 900);
		v.put("Kind", kind);
		v.put("FilePath", path);
		v.put("FileIndex", 2);
		v.put("Args", args);
		v.put("Status", 0);
		v.put("Retry", 0);
		v.put("Created", created);
		db.insert("UploadItem", null, v);
	}

	@Test
	public void queueUploadsToTheCloudSkipsOtherKindsAndRetriesFailures() throws Exception {
		MyApplication app = (MyApplication) AppHost.app();
		// Lets start-up finish first, so the database exists when it is opened directly.
		AppHost.pump(2500);
		UploadItem upload = new UploadItem(app);
		File photo = new File(app.getFilesDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write("jpeg bytes".getBytes());
		out.close();
		// Flags 0 open the database read-write.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("UploadItem.db").getPath(), null, 0);
		long now = System.currentTimeMillis();
		queue(db, 1, photo.getPath(), "ArticleID=3&UserID=11", now);
		// Created steps by 1 ms per row, so no two rows share a time.
		queue(db, 2, photo.getPath(), "", now + 1);
		// Points at a file that was never written, so its upload fails.
		queue(db, 1, new File(app.getFilesDir(), "gone.jpg").getPath(), "ArticleID=4", now + 2);
		db.close();

		app.doUpload();
		AppHost.pump(3000);
		Map<String, EUploadItem> items = new HashMap<String, EUploadItem>();
		for (EUploadItem i : upload.getItems(900))
			items.put(i.Kind + " " + new File(i.FilePath).getName(), i);
		assertEquals("uploaded", 32, items.get("1 photo.jpg").Status);
		assertEquals("not uploadable", 8, items.get("2 photo.jpg").Status);
		// The missing file is tried three times and stays unsent.
		assertEquals("tried three times", 3, items.get("1 gone.jpg").Retry);
		assertEquals(0, items.get("1 gone.jpg").Status);

		JsonArray ups = AppHost.server().table("uploads");
		JsonObject up = ups.get(ups.size() - 1).getAsJsonObject();
		// The newest server upload row carries ArticleID from the row's Args and the row's
		// FileIndex.
		assertEquals("3", up.get("ArticleID").getAsString());
		assertEquals("2", up.get("FileIndex").getAsString());
		assertEquals("cloud_upload", up.get("method").getAsString());
		// The server keeps the file under "qiniu/" plus the upload's key. Its bytes must match
		// what was written.
		assertTrue(new String(AppHost.server().file("qiniu/" + up.get("key").getAsString())).equals("jpeg bytes"));
	}
}
