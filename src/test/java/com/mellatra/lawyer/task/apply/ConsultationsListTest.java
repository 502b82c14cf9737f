/*
 * Checks the consultation session list in both its activity form and its fragment form against the
 * local server. Each test logs in user 1, then accept seeds an order, has a lawyer accept it on
 * the server and runs the polling service the way its scheduled alarm would, so the app learns of
 * the reply. opens waits for the lawyer's name to appear, taps it and checks the intent sent to
 * the order details screen.
 */
package com.mellatra.lawyer.task.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.lawyer.task.order.OrderTest;
import com.mellatra.im.PollingService;
import com.mellatra.lawyer.task.MsgListActivity;
import com.mellatra.lawyer.task.TaskDetailsActivity;
import com.mellatra.lawyer.user.FragmentMsg;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** O11: the consultation sessions (MsgListActivity, FragmentMsg) and opening one. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationsListTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** A lawyer accepts an order of user 1; the app's polling fetches the news as its alarm fires it. */
	static void accept(int taskId, int lawyerId) throws Exception {
		JsonObject t = new JsonObject();
		t.addProperty("TaskID", taskId);
		t.addProperty("UserID", 1);
		t.addProperty("TaskName", "劳动纠纷咨询");
		// Status is 2 ORed with the 0x400 bit, so the stored value is 0x402.
		t.addProperty("Status", 2 | 0x400);
		AppHost.server().table("tasks").add(t);
		AppHost.server().lawyerAction(taskId, "accept", lawyerId);
		AlarmManager am = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		// Only alarms whose PendingIntent targets PollingService are fired, each by building the
		// service from the saved intent and delivering one start command; if no such alarm is
		// scheduled, nothing polls.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (a.operation != null && PollingService.class.getName()
					.equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				Robolectric.buildService(PollingService.class, shadowOf(a.operation).getSavedIntent()).create()
						.startCommand(0, 1);
		AppHost.pump(1500);
	}

	static void opens(Activity a, String text, int taskId) {
		// Polls in 200 ms steps for up to 5000 ms until the text appears; if it never shows, the
		// tap that follows finds nothing to tap.
		for (int t = 0; t < 5000 && AppHost.find(a.getWindow().getDecorView(), text) == null; t += 200)
			AppHost.pump(200);
		OrderTest.tap(a, text);
		Intent next = AppHost.nextStarted();
		assertEquals(TaskDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(taskId, next.getIntExtra("TaskID", 0));
		// The details screen must be opened with PageIndex 1, not the extra's default of 0.
		assertEquals(1, next.getIntExtra("PageIndex", 0));
	}

	@Test
	public void sessionsListShowsTheRepliesAndOpensTheOrder() throws Exception {
		OlderOrderFormsTest.loggedIn("13800000001");
		accept(301, 11);
		ActivityController<? extends Activity> c = AppHost.start(new Intent(AppHost.app(), MsgListActivity.class)
				.putExtra("DataType", 1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		assertTrue(OlderOrderFormsTest.texts(c.get()).contains("我的咨询"));
		opens(c.get(), "张律师", 301);
	}

	@Test
	public void fragmentListsTheSessionsOnResume() throws Exception {
		OlderOrderFormsTest.loggedIn("13800000001");
		accept(302, 14);
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		LinearLayout root = new LinearLayout(host.get());
		// The fixed id lets the fragment transaction below find its container in the hand-built
		// layout.
		root.setId(0x7f7f0001);
		host.get().setContentView(root);
		host.get().getSupportFragmentManager().beginTransaction().add(0x7f7f0001, new FragmentMsg()).commit();
		// The pump runs the pending commit and the fragment's resume, where it loads the sessions.
		AppHost.pump(500);
		assertTrue(OlderOrderFormsTest.texts(host.get()).contains("我的咨询"));
		opens(host.get(), "陈律师", 302);
	}
}
