package com.mellatra;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mellatra.lawyer.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): starts the app as the launcher does,
 * against the server stand-in that is already running, prints the screen's texts and saves
 * target/start.png. It runs the app itself (MyApplication, ServerUrl from the manifest), not the tests' TestApp.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		ActivityController<? extends Activity> main = AppHost.launch();
		ActivityController<? extends Activity> splash = AppHost.open(main);
		if (splash != null) {
			if (!AppHost.waitFinish(splash, 5000)) {
				// first run: the splash opened the guide; page to its end and tap "go" as a user would
				ActivityController<? extends Activity> guide = AppHost.open(splash);
				ViewPager pager = (ViewPager) guide.get().findViewById(R.id.viewpager);
				pager.setCurrentItem(pager.getAdapter().getCount() - 1);
				AppHost.pump(200);
				for (int i = 0; i < pager.getChildCount(); i++) {
					View go = pager.getChildAt(i).findViewById(R.id.go_now);
					if (go.getVisibility() == View.VISIBLE)
						go.performClick();
				}
				AppHost.waitFinish(guide, 2000);
				AppHost.close(guide, splash);
				AppHost.waitFinish(splash, 2000);
			}
			AppHost.close(splash, main);
		}
		AppHost.pump(Long.getLong("start.wait", 6000));
		Activity a = main.get();
		System.out.println("== " + a.getClass().getName());
		for (String t : AppHost.texts(a.getWindow().getDecorView()))
			System.out.println(t);
		File png = new File("target/start.png");
		AppHost.screenshot(a, png);
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
