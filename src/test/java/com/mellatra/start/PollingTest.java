/*
 * Checks that the home screen schedules a repeating polling alarm, that firing it stores a message
 * added on the fake server and switches the consult tab icon to its dotted drawable, and that
 * pausing the screen cancels the alarm. The helpers alarm, fire, home and icon are static so the
 * other start tests reuse them. fire looks up the alarm through alarm, so it can only run after
 * home has started the main screen. The server is started once for the class and stopped after all
 * its tests.
 */
package com.mellatra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import com.mellatra.AppHost;
import com.mellatra.bll.ChatMessage;
import com.mellatra.im.PollingService;
import com.mellatra.lawyer.R;
import com.mellatra.model.EChatMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** S8: the 20 s polling alarm fetches new messages, stores them and updates the tab badges. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTest.StoredLogin.class)
public class PollingTest {
	/**
	 * Runs once before any test, so the fake server is up before the app starts making requests.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** the repeating alarm set for the service, or null */
	static ShadowAlarmManager.ScheduledAlarm alarm(Class<? extends Service> cls) {
		// Scans every alarm the shadow alarm manager holds and matches on the class name of the
		// component saved in its PendingIntent. Alarms without an operation are skipped. Null
		// means no alarm targets cls, and the test relies on that to show that polling stopped.
		AlarmManager am = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (a.operation != null && cls.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a;
		return null;
	}

	/** fires the service's alarm as the system does: the service is created and started */
	static void fire(Class<? extends Service> cls) {
		// Uses the intent saved in the alarm, so it fails with a NullPointerException when no
		// alarm is scheduled for cls. Calling create and then startCommand with that intent
		// mirrors the system's delivery, and the 1.5 s pump gives the service's requests time to
		// finish.
		Intent i = shadowOf(alarm(cls).operation).getSavedIntent();
		Robolectric.buildService(cls, i).create().startCommand(0, 1);
		AppHost.pump(1500);
	}

	static ActivityController<? extends Activity> home() throws Exception {
		// isFirstIn is set to false before launch so the app does not treat this as a first run.
		// The started intent that nextStarted takes off the queue is discarded.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("isFirstIn", false).commit();
		ActivityController<? extends Activity> main = AppHost.launch();
		AppHost.nextStarted();
		AppHost.pump(500);
		return main;
	}

	static int icon(RadioButton b) {
		// Index 1 of getCompoundDrawables is the top drawable. The shadow reports the resource id
		// it was created from, so the badge state is compared as a drawable id.
		return shadowOf(b.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	@Test
	public void pollingStoresNewMessagesAndSetsTheBadge() throws Exception {
		ActivityController<? extends Activity> main = home();
		// 20000 ms is the 20 s interval the alarm must repeat at.
		assertEquals(20000, alarm(PollingService.class).interval);
		RadioButton consult = (RadioButton) main.get().findViewById(R.id.foot_btn3);
		assertEquals(R.drawable.foot_btn_3, icon(consult));

		// The server returns the stored row, and its MessageID is the key the local chat store is
		// queried with after the poll.
		long id = AppHost.server().addMessage(11, 1, 0, 5, 3, "", "您好，合同我已看过", null).get("MessageID").getAsLong();
		fire(PollingService.class);
		EChatMessage m = ChatMessage.getInstance(AppHost.app()).getItem(id);
		assertNotNull("stored", m);
		assertEquals("您好，合同我已看过", m.Body);
		assertEquals(R.drawable.foot_btn_dot_3, icon(consult));

		// Pausing the main screen must remove the alarm, so alarm returns null afterwards.
		main.pause();
		assertTrue("polling stops off screen", alarm(PollingService.class) == null);
	}
}
