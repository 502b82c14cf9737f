/*
 * Tests the document list and its upload form against the test server, as the user that
 * WebPageTest.logon signs in. The first test takes one document from an empty list through the
 * form (column popup, text fields and a file picker result) into the server's "media" table. It
 * then follows the document back to the list and deletes it through the confirm dialog. The second
 * test checks that the form brings back its title and column after the activity is destroyed and
 * started again. button and find look through a dialog's view tree for a button with a given
 * label.
 */
package com.mellatra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.AppHost;
import com.mellatra.lawyer.R;
import com.mellatra.libs.doc.AddActivity;
import com.mellatra.libs.doc.ListActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** W3: my documents: the list (with core.widget.Alert for delete) and the upload form. */
@RunWith(RobolectricTestRunner.class)
public class DocsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/**
	 * The pull-to-refresh widget wraps the real ListView, and getRefreshableView returns it.
	 */
	static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pullToRefreshListView1)).getRefreshableView();
	}

	/**
	 * Sets the text directly, without key events.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	@Test
	public void uploadADocumentThenDeleteItFromTheList() throws Exception {
		WebPageTest.logon();
		ActivityController<? extends Activity> docs = AppHost.start(new Intent(AppHost.app(), ListActivity.class));
		AppHost.pump(1000);
		// The list must start empty, so this test needs no media rows left by earlier tests.
		assertEquals(0, list(docs.get()).getAdapter().getCount());
		((ActionBar) docs.get().findViewById(R.id.actionBar1)).getActionAt(1).performClick();
		// Action 1 on the action bar opens the form, and AppHost.open runs the activity that the
		// click recorded.
		ActivityController<? extends Activity> add = AppHost.open(docs);
		assertTrue(add.get() instanceof AddActivity);
		AppHost.pump(1000);
		assertTrue(AppHost.texts(add.get().getWindow().getDecorView()).toString().contains("可上传合同、证据等资料"));

		// nothing chosen yet
		add.get().findViewById(R.id.button1).performClick();
		// Submitting with nothing filled in sends nothing, so the media table stays empty.
		AppHost.pump(500);
		assertTrue(AppHost.server().table("media").size() == 0);

		// the column from the config, title, description and a file from the picker
		add.get().findViewById(R.id.tv_column).performClick();
		// The column popup lists three columns from the config. Picking position 1 sets the column
		// text and closes the popup, after which popupWindow is null.
		ListView columns = (ListView) ((AddActivity) add.get()).popupWindow.getContentView().findViewById(R.id.listView1);
		assertEquals(3, columns.getAdapter().getCount());
		columns.performItemClick(null, 1, 0);
		assertNull(((AddActivity) add.get()).popupWindow);
		assertEquals("证据材料", ((TextView) add.get().findViewById(R.id.tv_column)).getText().toString());
		type(add.get(), R.id.et_title, "借款合同");
		type(add.get(), R.id.et_description, "借款五万元的合同与转账记录");
		// Writes a small file into the app's files folder, so the picker result points at a real
		// file URI.
		File file = new File(AppHost.app().getFilesDir(), "contract.pdf");
		FileOutputStream out = new FileOutputStream(file);
		out.write("%PDF-1.4 contract".getBytes());
		out.close();
		add.get().findViewById(R.id.button2).performClick();
		Intent pick = AppHost.nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The same URI is delivered twice, yet the file list keeps one row, so a duplicate pick is
		// dropped.
		shadowOf(add.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		shadowOf(add.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals("the same file once", 1, ((ListView) add.get().findViewById(R.id.listView1)).getAdapter().getCount());

		add.get().findViewById(R.id.button1).performClick();
		// waitFinish gives the upload up to 5000 ms to finish the form with RESULT_OK.
		assertTrue(AppHost.waitFinish(add, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
		JsonObject doc = AppHost.server().row("media", "Title", "借款合同");
		// ColumnID 2 matches the popup item picked at position 1, and the stored file name gets a
		// "file0_" prefix.
		assertEquals(2, doc.get("ColumnID").getAsInt());
		assertEquals("借款五万元的合同与转账记录", doc.get("Intro").getAsString());
		String stored = doc.getAsJsonArray("Files").get(0).getAsString();
		assertTrue(stored, stored.endsWith("file0_contract.pdf"));
		// The part of the path from "Uploads/" on is the key for the server's file store, and the
		// bytes stored there must match the bytes written.
		assertEquals("%PDF-1.4 contract", new String(AppHost.server().file(stored.substring(stored.indexOf("Uploads/")))));

		// back on the list, which reloads
		shadowOf(docs.get()).receiveResult(add.get().getIntent(), Activity.RESULT_OK, null);
		// The list receives the form's result before AppHost.close returns to it, then reloads
		// within 1000 ms.
		AppHost.close(add, docs);
		AppHost.pump(1000);
		ListView rows = list(docs.get());
		assertEquals(1, rows.getAdapter().getCount());
		// getView with a null convertView builds a new row, so the check does not depend on
		// layout.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("借款合同", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("证据材料", ((TextView) row.findViewById(R.id.tv_column)).getText().toString());

		// delete asks first (core.widget.Alert); cancel keeps it, confirm removes it
		row.findViewById(R.id.tv_del).performClick();
		// The first delete click shows the Alert and cancel only closes it; a second click opens a
		// new Alert, and its confirm removes the row from the screen and from the server.
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(AppHost.texts(alert.getWindow().getDecorView()).toString().contains("删除后不可恢复！"));
		button(alert, "取消").performClick();
		assertFalse(alert.isShowing());
		row.findViewById(R.id.tv_del).performClick();
		alert = ShadowDialog.getLatestDialog();
		button(alert, "确认删除").performClick();
		AppHost.pump(1000);
		assertEquals(0, rows.getAdapter().getCount());
		assertNull(AppHost.server().row("media", "Title", "借款合同"));
	}

	@Test
	public void theFormKeepsItsDraft() throws Exception {
		WebPageTest.logon();
		ActivityController<? extends Activity> add = AppHost.start(new Intent(AppHost.app(), AddActivity.class));
		AppHost.pump(1000);
		// The title and the column at position 0 are set, then the activity is destroyed; the new
		// instance must show both values again.
		type(add.get(), R.id.et_title, "租房合同");
		add.get().findViewById(R.id.tv_column).performClick();
		((ListView) ((AddActivity) add.get()).popupWindow.getContentView().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
		add.pause().stop().destroy();
		add = AppHost.start(new Intent(AppHost.app(), AddActivity.class));
		assertEquals("租房合同", ((TextView) add.get().findViewById(R.id.et_title)).getText().toString());
		assertEquals("合同文书", ((TextView) add.get().findViewById(R.id.tv_column)).getText().toString());
	}

	/**
	 * Fails with the label as the message if no button in the dialog carries it.
	 */
	static Button button(Dialog d, String text) {
		Button found = find(d.getWindow().getDecorView(), text);
		assertNotNull(text, found);
		return found;
	}

	/**
	 * Depth-first search: each view is checked before its children, and the first match in child
	 * order wins.
	 */
	static Button find(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = find(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}
}
