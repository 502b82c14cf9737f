/*
 * Checks the periodic heartbeat. Once the app reaches home under SyncTest.StoredLogin, the
 * HeartbeatService alarm must repeat every 600000 ms, and firing it once must mark the user online
 * on the server.
 */
package com.mellatra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.HeartbeatService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** S7: every 600 s the heartbeat alarm marks the logged-in user online. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTest.StoredLogin.class)
public class HeartbeatTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	@Test
	public void heartbeatMarksTheUserOnline() throws Exception {
		PollingTest.home();
		assertEquals(600000, PollingTest.alarm(HeartbeatService.class).interval);
		JsonObject user = AppHost.server().user("13800000001");
		// isonline is reset and LastSeen removed first, so that only the fired heartbeat can make
		// the two checks pass.
		user.addProperty("isonline", false);
		user.remove("LastSeen");
		PollingTest.fire(HeartbeatService.class);
		assertTrue(user.get("isonline").getAsBoolean());
		assertTrue(user.has("LastSeen"));
	}
}
