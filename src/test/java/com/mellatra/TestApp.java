package com.mellatra;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests start it: each test is a new process (the singletons an earlier test's
 * application left are dropped), and the ServerUrl meta-data names this JVM's server stand-in.
 */
public class TestApp extends MyApplication {
	@Override
	public void onCreate() {
		try {
			AppHost.newProcess();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData
				.putString("ServerUrl", "http://127.0.0.1:" + AppHost.PORT + "/");
		super.onCreate();
	}
}
