/*
 * Runs the app's start path under Robolectric against the local server that AppHost starts once
 * for the class and stops after it. The first test walks from the launcher to the splash and then
 * to the guide. It swipes the guide to its last page and taps its go button, then closes each
 * screen back onto the one that opened it. It checks that the first-run flag was cleared and that
 * the home screen shows four tabs filled with server data. The second test sets that flag to false
 * beforehand and checks that the splash finishes by itself without starting another screen.
 */
package com.mellatra.lawyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.mellatra.AppHost;
import com.mellatra.lawyer.user.FragmentIndex;
import com.mellatra.lawyer.user.MainActivity;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** S1: the start from the launcher, the splash, and the guide on the first run. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	@Test
	public void firstRunGoesThroughTheGuideToTheHomeTabs() throws Exception {
		ActivityController<? extends Activity> main = AppHost.launch();
		assertTrue(main.get() instanceof MainActivity);
		ActivityController<? extends Activity> splash = AppHost.open(main);
		assertTrue(splash.get() instanceof LaunchActivity);
		// On a first run the splash is expected to be still open after 4000 ms, because it waits
		// for the guide instead of finishing on its own timer.
		assertFalse("the splash waits for the guide", AppHost.waitFinish(splash, 4000));

		ActivityController<? extends Activity> guide = AppHost.open(splash);
		assertTrue(guide.get() instanceof GuideActivity);
		ViewPager pager = (ViewPager) guide.get().findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		// Index 3 is the last of the four pages; the pump lets the pager settle before its
		// children are searched.
		pager.setCurrentItem(3);
		AppHost.pump(200);
		View go = null;
		// The pager keeps several page views alive at once, so the loop keeps only the go_now
		// button that is visible, the one on the shown page; if none is visible, go stays null and
		// the click below throws.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.go_now).getVisibility() == View.VISIBLE)
				go = pager.getChildAt(i).findViewById(R.id.go_now);
		go.performClick();
		assertTrue(AppHost.waitFinish(guide, 2000));
		// Screens are closed in reverse order of opening, so the splash sees the guide finish
		// before main sees the splash finish.
		AppHost.close(guide, splash);
		assertTrue(AppHost.waitFinish(splash, 2000));
		AppHost.close(splash, main);
		// The default of true makes this pass only if the app actually wrote false for isFirstIn.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("isFirstIn", true));

		// the home screen: four tabs, the home tab filled from the server stand-in
		AppHost.pump(6000);
		RadioGroup tabs = (RadioGroup) main.get().findViewById(R.id.main_tab_group);
		assertEquals(4, tabs.getChildCount());
		List<String> texts = AppHost.texts(main.get().getWindow().getDecorView());
		assertTrue(texts.containsAll(java.util.Arrays.asList("首页", "我的订单", "我的咨询", "我的")));
		assertTrue(((MainActivity) main.get()).fragments.get(0) instanceof FragmentIndex);
		assertTrue("lawyers from the server", texts.toString().contains("张建国"));
	}

	@Test
	public void laterStartSkipsTheGuide() throws Exception {
		// commit writes synchronously, so the flag is stored before launch reads it.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("isFirstIn", false).commit();
		ActivityController<? extends Activity> main = AppHost.launch();
		ActivityController<? extends Activity> splash = AppHost.open(main);
		assertTrue(AppHost.waitFinish(splash, 5000));
		// A null next intent means the finished splash started no guide.
		assertNull(AppHost.nextStarted());
	}
}
