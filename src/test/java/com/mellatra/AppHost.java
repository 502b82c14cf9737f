package com.mellatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellatra.lawyer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Does the host's part for the tests: the server stand-in, the launcher, the looper, the screen. */
public class AppHost {
	/** 8005, or the port surefire gives this fork (stub.port) */
	public static final int PORT = Integer.getInteger("stub.port", 8005);
	private static StubServer server;

	public static synchronized StubServer server() throws Exception {
		if (server == null)
			server = StubServer.start(PORT);
		return server;
	}

	public static synchronized void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** As in a new process: drops the app's singletons, which keep the Application they first saw. */
	public static void newProcess() throws Exception {
		clear(new File("target/classes/com/mellatra"), "com.mellatra");
	}

	private static void clear(File dir, String pkg) throws Exception {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory()) {
				clear(f, pkg + "." + name);
			} else if (name.endsWith(".class") && !name.contains("$") && !name.equals("R.class")) {
				Class<?> c = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false, AppHost.class.getClassLoader());
				for (Field s : c.getDeclaredFields())
					if (Modifier.isStatic(s.getModifiers()) && !Modifier.isFinal(s.getModifiers()) && s.getType() == c) {
						s.setAccessible(true);
						s.set(null, null);
					}
			}
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets background threads answer and runs what they post, advancing the clock by ms. */
	public static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Starts the activity the launcher intent names, as the launcher does. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(intent, 0);
		String name = found.get(0).activityInfo.name;
		intent.setClassName(app().getPackageName(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, intent).setup();
		pump(200);
		return ctl;
	}

	/** The next activity the app asked for, or null. */
	public static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Starts the activity the app asked for last over the given one, as the system does. */
	public static ActivityController<? extends Activity> open(ActivityController<? extends Activity> over) throws Exception {
		Intent next = nextStarted();
		if (next == null)
			return null;
		over.pause();
		return start(next);
	}

	/** Runs the looper until the activity finishes, at most ms. */
	public static boolean waitFinish(ActivityController<? extends Activity> ctl, long ms) {
		for (long t = 0; t < ms && !ctl.get().isFinishing(); t += 100)
			pump(100);
		return ctl.get().isFinishing();
	}

	/** Closes a finished activity and brings the one below it back. */
	public static void close(ActivityController<? extends Activity> ctl, ActivityController<? extends Activity> back) {
		ctl.pause().stop().destroy();
		back.resume();
		pump(200);
	}

	/** The app from the launcher past the splash (the guide already seen): its home screen. */
	public static ActivityController<? extends Activity> home() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("isFirstIn", false).commit();
		ActivityController<? extends Activity> main = launch();
		ActivityController<? extends Activity> splash = open(main);
		waitFinish(splash, 5000);
		close(splash, main);
		return main;
	}

	/** Types account and the seed password into a logon screen and sends it; fails unless the screen closes. */
	public static void logon(ActivityController<? extends Activity> logon, String account) {
		((TextView) logon.get().findViewById(R.id.cellphone)).setText(account);
		((TextView) logon.get().findViewById(R.id.userpassword)).setText("123456");
		logon.get().findViewById(R.id.button1).performClick();
		if (!waitFinish(logon, 5000))
			throw new AssertionError("still on the logon screen");
	}

	/** The shown text view under v that reads text, or null. */
	public static TextView find(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	public static void screenshot(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView().getRootView();
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
