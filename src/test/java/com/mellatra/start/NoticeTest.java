/*
 * Checks server notices of type 2201 delivered by polling under a stored login. A notice whose
 * data sets texts and callbacks shows a two-button dialog and records the tapped answer on the
 * server. A notice without data shows a single closing button and records nothing.
 */
package com.mellatra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellatra.AppHost;
import com.mellatra.im.PollingService;
import com.mellatra.lawyer.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** S5: a server notice (2201) opens a dialog; with callbacks its buttons answer the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTest.StoredLogin.class)
public class NoticeTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void noticeDialogAnswersYesOrNo() throws Exception {
		PollingTest.home();
		// yes_call and no_call make both buttons send an answer, and yes_text and no_text become
		// their labels.
		JsonObject data = JsonParser.parseString("{\"yes_text\":\"参加\",\"no_text\":\"不参加\",\"yes_call\":true,\"no_call\":true}")
				.getAsJsonObject();
		long id = AppHost.server().addMessage(0, 1, 0, 4, 2201, "律师讲座", "<b>周六</b>免费法律讲座，是否参加？", data)
				.get("MessageID").getAsLong();
		PollingTest.fire(PollingService.class);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("律师讲座", text(d, R.id.dialog_title));
		// The message's HTML is rendered, so the shown text drops the b tags.
		assertEquals("周六免费法律讲座，是否参加？", text(d, R.id.dialog_message));
		assertEquals("参加", text(d, R.id.left_button));
		assertEquals("不参加", text(d, R.id.right_button));
		// The right button carries no_text. Tapping it closes the dialog and stores Value "no" for
		// this MessageID and user 1.
		d.findViewById(R.id.right_button).performClick();
		AppHost.pump(1000);
		assertFalse(d.isShowing());
		JsonObject answer = AppHost.server().row("answers", "MessageID", id);
		assertEquals("no", answer.get("Value").getAsString());
		assertEquals(1, answer.get("UserID").getAsInt());

		// without callbacks: one button that only closes it
		AppHost.server().addMessage(0, 1, 0, 4, 2201, "维护通知", "今晚22点系统维护", null);
		PollingTest.fire(PollingService.class);
		d = ShadowDialog.getLatestDialog();
		assertEquals("我知道了", text(d, R.id.left_button));
		assertEquals(View.GONE, d.findViewById(R.id.right_button).getVisibility());
		d.findViewById(R.id.left_button).performClick();
		AppHost.pump(500);
		assertFalse(d.isShowing());
		// Still only one answer: closing the second dialog sent none.
		assertEquals(1, AppHost.server().table("answers").size());
	}
}
