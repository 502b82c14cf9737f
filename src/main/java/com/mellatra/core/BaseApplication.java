/*
 * Application subclass that, at start, reads manifest meta-data, points the static server
 * addresses at an optional override, starts the push and statistics SDKs when configured, and, in
 * the main process only, loads the startup "entry" JSON. The entry is read first from a
 * per-version file seeded from the entry.json asset, then fetched again from the gateway address
 * it names. A successful remote reply replaces that file, queues plugin APK downloads and may sign
 * the saved account in. Downloads run one at a time through updateList; downHandler receives each
 * result and starts the next. Finished APKs go into the plugins map, which RunPlugins uses to
 * launch plugin activities.
 */
package com.mellatra.core;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;
import com.mellatra.core.domain.Entry;
import com.mellatra.core.domain.PluginItem;
import com.mellatra.core.domain.Plugins;
import com.mellatra.core.plugins.DownloadThread;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.service.AccountService;
import com.mellatra.core.stats.StatInterface;
import com.mellatra.core.util.AssetUtils;
import com.mellatra.core.util.FileUtils;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.MetaDataUtils;
import com.mellatra.core.util.NetworkUtils;
import com.mellatra.core.util.PackageUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.TextUtils;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mistatistic.sdk.URLStatsRecorder;
import com.xiaomi.mistatistic.sdk.controller.HttpEventFilter;
import com.xiaomi.mistatistic.sdk.data.HttpEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class BaseApplication extends Application {
	private final String TAG = BaseApplication.class.getSimpleName();
	private int appVersion;
	private MetaDataUtils metaDataUtils;
	private String miAppid, miAppKey, configKey;
	private Handler Handler;

	private String channelName;
	private Config config;
	public static String Api = "http://203.0.113.10:8005/webapi/index.php";

	public static String StaticUrl = "http://203.0.113.10:8002/";
	public static String HomeUrl = "http://203.0.113.10:8001/";
	private static BaseApplication m_instance;
	private boolean miPushEnabled;// 是否启用推送
	private boolean miStatEnabled;// 是否启用统计
	/**
	 * 获取一次实例
	 * 
	 * @param context
	 * @return
	 */
	public static BaseApplication getInstance(Context context) {
		// The check is not locked, so two threads can both call newInstance; both store the same
		// application context, so the result is the same either way.
		if (m_instance == null)
			m_instance = newInstance(context);
		return m_instance;
	}

	/**
	 * 生成一个新的实例
	 * 
	 * @param context
	 * @return
	 */
	public static BaseApplication newInstance(Context context) {
		synchronized (BaseApplication.class) {
			// The cast throws ClassCastException unless the manifest's application class is
			// BaseApplication or a subclass of it.
			m_instance = (BaseApplication) context.getApplicationContext();
		}

		return m_instance;
	}

	public SpUtils spUtils;
	private Long userid = 0L;// 当前用户id

	public Map<String, PluginItem> plugins = new HashMap<String, PluginItem>();
	private String todo;
	public static String SandboxUrl = "http://sandbox.example/";
	private static boolean isDebug = false;
	private static String serverUrl;// meta-data ServerUrl: the server that all addresses point at

	/** Points an address at the ServerUrl meta-data when it is set. */
	public static String toServer(String url) {
		// The pattern replaces the scheme, host and port up to the first slash. With serverUrl S
		// ending in a slash, an address whose path is webapi/index.php becomes S followed by
		// webapi/index.php. An address with no slash after the host does not match and is returned
		// unchanged, as are null and any address when serverUrl is empty.
		return TextUtils.isEmpty(serverUrl) || url == null ? url : url.replaceFirst("^https?://[^/]+/", serverUrl);
	}
	private JSONObject entryJson;//启动接口的JSON数据
	
	static {
		// isDebug is a compile-time false here, so StaticUrl keeps its default until onCreate
		// rewrites it through toServer.
		if (isDebug)
			StaticUrl = SandboxUrl;
		else
			StaticUrl = "http://203.0.113.10:8002/";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		spUtils = SpUtils.getInstance(this);
		config = Config.getInstance(this);
		metaDataUtils = MetaDataUtils.getInstance(this);
		// serverUrl must be read before the six rewrites below, or toServer would leave every
		// address unchanged. The Config statics are redirected as well, so both sets of addresses
		// point at the same server.
		serverUrl = metaDataUtils.getString("ServerUrl");
		Api = toServer(Api);
		StaticUrl = toServer(StaticUrl);
		HomeUrl = toServer(HomeUrl);
		Config.Api = toServer(Config.Api);
		Config.StaticUrl = toServer(Config.StaticUrl);
		Config.HomeUrl = toServer(Config.HomeUrl);

		setMiAppid(metaDataUtils.getString("Mi_AppID"));
		setMiAppKey(metaDataUtils.getString("Mi_AppKey"));
		setMiPushEnabled(metaDataUtils.getBoolean("Mi_Push_Enabled", false));
		setMiStatEnabled(metaDataUtils.getBoolean("Mi_Stat_Enabled", false));
		setChannelName(metaDataUtils.getString("ChannelName"));
		setConfigKey(metaDataUtils.getString("configKey"));

		Context context = getApplicationContext();
		PackageInfo info = PackageUtils.getPackageInfo(context);
		// appVersion must be set before initEntry runs, because getEntryPath builds the cache file
		// name from it.
		setAppVersion(info.versionCode);

		// Push and statistics start only when both the app id and the key are present; each flag
		// is then checked separately.
		if (!TextUtils.isEmpty(getMiAppid())
				&& !TextUtils.isEmpty(getMiAppKey())) {
			if (isMiPushEnabled())
				InitMiPush(context);// 启动推送
			if (isMiStatEnabled())
				InitMiStats(context);// 启动统计
		}

		// onCreate runs in every process of the app, but only the main process sets up the image
		// loader and the entry.
		if (shouldInit()) {
			initImageLoader(context);
			initEntry(false);
		}
	}

	/**
	 * 接口初始化后执行
	 */
	public void onEntryInited() {

	}

	public File getEntryPath() {
		File folder = new File(getFilesDir(), "repo");
		if (!folder.exists())
			folder.mkdirs();
		// For version code 12 this gives repo/entry_12.json, so after an upgrade the old cache is
		// not read and the bundled asset is copied in again.
		File f = new File(folder, "entry_" + appVersion + ".json");
		return f;
	}

	public void initEntry(boolean isReload) {
		Log.d(TAG, "initEntry  " + getCurProcessName());
		AssetUtils au = AssetUtils.getInstance(this);
		File fileName = getEntryPath();
		if (!fileName.exists()) {
			try {
				// A failed copy is only logged; the exists check below then skips loading.
				au.copyTo("entry.json", fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (fileName.exists()) {
			try {
				String str = FileUtils.readTxtFile(fileName);
				if (!TextUtils.isEmpty(str)) {
					// The entry is set before onEntryInited so the hook can already read it.
					setEntry(JsonUtils.fromJson(str, Entry.class));
					onEntryInited();// 接口初始化后执行
					JSONObject json = new JSONObject(str);

					String gateway = JsonUtils.getString(json, "gateway");
					// The appver marker in the gateway address is replaced with the current
					// version code.
					gateway = TextUtils.replace(gateway, "appver",
							String.valueOf(getAppVersion()));
					
					entryJson = json;
					Log.d(TAG, "gateway=" + gateway);
					if (TextUtils.isEmpty(gateway)) {
						// With no gateway the cached file is deleted, so the next start copies the
						// asset again; getRemoteEntry below then only logs the empty address.
						fileName.delete();
					}
					getRemoteEntry(toServer(gateway));
				} else {
					// An empty file is deleted and the load is retried once from a fresh asset
					// copy; isReload stops the recursion after that single retry.
					fileName.delete();
					Log.d(TAG, fileName + " is empty");
					if (!isReload)
						initEntry(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void loadEntry() {
		File fileName = getEntryPath();
		try {
			String str = FileUtils.readTxtFile(fileName);
			// Any read or parse failure is only logged and leaves the entry unchanged, so getEntry
			// can still return null.
			setEntry(JsonUtils.fromJson(str, Entry.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initPluginsEntry() {
		Log.d(TAG, "initPluginsEntry");
		getRemoteEntry(entryUri);
	}

	private String entryUri = "";

	private void getRemoteEntry(String uri) {
		if (TextUtils.isEmpty(uri))
			Log.d(TAG, "getRemoteEntry uri is null");
		else {
			HttpUtils.getInstance(this).get("", uri, null, true,
					new ResponseHandler() {

						@Override
						public void onSuccess(Response response,
								String responseBody) {
							Log.d(TAG, "responseBody is " + responseBody);
							if (response.getCode() == 200) {
								// Only a reply whose code is 200 replaces the entry. downPlugins
								// runs before the write, so plugin checks use the new entry even
								// if saving the file fails.
								setEntry(Entry.fromJson(response.getRawJson()));
								downPlugins();
								File fileName = getEntryPath();
								try {
									// The raw body is stored as the new cache, so the next start
									// loads the server copy instead of the asset.
									FileUtils.writeTxtFile(responseBody,
											fileName.getAbsoluteFile());
									onEntryInited();// 接口初始化后执行
								} catch (Exception e) {
									e.printStackTrace();
								}

								// An automatic sign-in is attempted only when both an account and
								// a password are saved, using the entry's loginuri address.
								if (!TextUtils.isEmpty(spUtils
										.getLoginAccount())
										&& !TextUtils.isEmpty(spUtils
												.getLoginPassword()))
									AccountService
											.getInstance(getBaseContext())
											.doAuth(response
													.getApiUri("loginuri"));
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// On failure the entry loaded from the file stays in use.
							Log.e(TAG, "get entry error code is " + statusCode);
						}
					});
		}
	}

	public PackageInfo getPackageInfo(String filePath) {
		PackageInfo info = getPackageManager().getPackageArchiveInfo(filePath,
				PackageManager.GET_ACTIVITIES);
		return info;
	}

	private List<Plugins> updateList = new ArrayList<Plugins>();

	public void setUploadList(List<Plugins> list) {
		updateList = list;
	}

	public void downPlugins() {
		if (getEntry().getPlugins() != null) {
			for (Plugins p : getEntry().getPlugins()) {
				Log.d(TAG, "检查插件 " + p.getFileName());
				boolean needUpdate = true;
				File file = new File(getExternalFilesDir(null), "plugins/"
						+ p.getFileName());
				// Names that resolve outside the plugins folder, such as ones containing "..", are
				// skipped rather than downloaded.
				if (!isInPluginsDir(file)) {
					Log.d(TAG, "插件文件名无效 " + p.getFileName());
					continue;
				}
				if (file.exists()) {
					PackageInfo pi = getPackageInfo(file.getAbsolutePath());
					// An existing file that cannot be read as a package keeps needUpdate true and
					// is downloaded again. Local version 3 against server 4 updates; 4 against 4
					// does not.
					if (pi != null) {
						Log.d(TAG,
								String.format("本地版本 %1$s 服务器版本 %2$s",
										pi.versionCode, p.getVersion()));
						if (pi.versionCode < p.getVersion())
							needUpdate = true;
						else
							needUpdate = false;
					}
				}
				Log.d(TAG, "需要更新 " + needUpdate);
				if (needUpdate)
					updateList.add(p);

			}
			// Only the head of the queue is started here; downHandler starts each following
			// download after the previous one reports.
			if (updateList.size() > 0)
				doDownPlugins();
		}
	}

	/** Registers a downloaded plugin under its key, as InitPlugins does for the listed ones. */
	public void InitPlugin(String key, String fileName) {
		PluginItem item = new PluginItem();
		item.pluginPath = new File(getExternalFilesDir(null), "plugins/" + fileName).getAbsolutePath();
		item.packageInfo = getPackageInfo(item.pluginPath);
		if (item.packageInfo == null)
			return;
		// The first activity declared in the archive is used as the launcher when RunPlugins gets
		// no activity name. An archive that cannot be parsed is not registered, and a later put
		// under the same key replaces the earlier item.
		if (item.packageInfo.activities != null && item.packageInfo.activities.length > 0)
			item.launcherActivityName = item.packageInfo.activities[0].name;
		plugins.put(key, item);
	}

	private void deleteRecursively(File f) {
		// Children are deleted first because File.delete removes a directory only when it is
		// empty. listFiles returns null for a plain file, which ends the recursion.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteRecursively(c);
		f.delete();
	}

	private boolean isInPluginsDir(File file) {
		try {
			File base = new File(getExternalFilesDir(null), "plugins")
					.getCanonicalFile();
			// The separator is appended so that a sibling folder whose name starts with "plugins"
			// does not match, and the plugins folder itself does not count as inside. Any
			// IOException from resolving the paths rejects the file.
			return file.getCanonicalPath().startsWith(
					base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler downHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			Log.d(TAG, "下载 " + msg.what);
			if (updateList.size() >= 1) {
				switch (msg.what) {
				// What 1 means the head download succeeded: it is registered through InitPlugin
				// and dropped from the queue.
				case 1:
					Plugins p = updateList.get(0);
					InitPlugin(p.getKey(), p.getFileName());
					updateList.remove(0);
					break;

				default:
					// Any other result counts as a failure. The retry counter goes 0, 1, 2 across
					// failures, and the item is dropped at the third, after which the queue moves
					// on to the next plugin.
					if (updateList.get(0).getRetry() >= 2)
						updateList.remove(0);
					else
						updateList.get(0).setRetry(
								updateList.get(0).getRetry() + 1);
					break;
				}
				if (updateList.size() > 0)
					doDownPlugins();
			}
		};
	};

	/**
	 * Requires a non-empty updateList; it always works on the head item, which downHandler removes
	 * or retries. The hash is passed along with the target file name to the download thread.
	 */
	public void doDownPlugins() {
		Plugins p = updateList.get(0);
		String uri = TextUtils.replace(p.getUri(), "appver",
				String.valueOf(getAppVersion()));

		String toFile = p.getFileName();
		String hash = p.getHash();
		new DownloadThread(this, downHandler, uri, toFile, hash).start();
	}

	public String getUserFaceUrl(Long UserID) {
		// Builds StaticUrl followed by Uploads/UserFiles/, the id and /face.png, so it reflects
		// any server override applied in onCreate.
		return new StringBuilder(StaticUrl).append("Uploads/UserFiles/")
				.append(UserID).append("/face.png").toString();
	}

	/*
	 * 初始化图片
	 */
	public void initImageLoader(Context context) {
		// Lower thread priority keeps image loading behind UI work, and LIFO order serves the most
		// recent requests first. The disk cache is capped at 50 MB with MD5-named files.
		ImageLoaderConfiguration.Builder b = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO);

		ImageLoaderConfiguration config = b.build();
		// The loader is initialized before its caches are cleared so that it has a configuration.
		// Clearing also removes the plugins folder, so every plugin is downloaded again on the
		// next entry load.
		ImageLoader.getInstance().init(config);
		if (spUtils.hasClearCache()) {
			ImageLoader il = ImageLoader.getInstance();
			il.clearDiskCache();
			il.clearMemoryCache();
			try {
				File f = new File(getExternalFilesDir(null), "plugins/");
				deleteRecursively(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void regDevice(final String regid) {
		// getEntry may load the entry from the cache file here. Until the entry holds
		// regDeviceApi, the call schedules itself again every five seconds on the calling thread's
		// looper, with no limit on attempts.
		String uri = getEntry() == null ? "" : getEntry().getApiUri(
				"regDeviceApi");
		if (TextUtils.isEmpty(uri)) {
			new android.os.Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					regDevice(regid);
				}
			}, 5000);

			Log.d(TAG, "等待接口数据");
		} else {
			Log.d(TAG, "开始提交客户端信息");

			TelephonyManager mTm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			RequestParams data = new RequestParams();
			data.put("userBase.userid", getUserid());
			data.put("regId", regid);
			data.put("imei", mTm.getDeviceId());
			data.put("imsi", mTm.getSubscriberId());
			data.put("model", android.os.Build.MODEL); // 手机型号
			data.put("brand", android.os.Build.BRAND);// 手机品牌

			data.put("mobileNumber", mTm.getLine1Number());
			data.put("isWifi", NetworkUtils.isWifiConnected(this));

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			int w = dm.widthPixels;
			int h = dm.heightPixels;
			int densityDpi = dm.densityDpi;

			data.put("width", w);
			data.put("height", h);
			data.put("densityDpi", densityDpi);

			PackageInfo pi = PackageUtils.getPackageInfo(this);

			data.put("packageName", getPackageName());
			data.put("appVer", pi.versionCode);
			data.put("appVersion", pi.versionName);

			data.put("osVer", android.os.Build.VERSION.SDK_INT);
			data.put("osVersion", android.os.Build.VERSION.CODENAME);

			// The collected device, screen, package and OS details are posted with no response
			// handler.
			HttpUtils.getInstance(this).post("", uri, data, true, null);
		}
	}

	public void addAlias(Long UserID) {
		Log.d(TAG, "addAlias=" + UserID);
		try {
			// The user id becomes the push alias; a null id is sent as the text "null". Errors are
			// logged so that push problems do not stop the caller.
			MiPushClient.setAlias(this, String.valueOf(UserID), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeAlias(Long UserID) {
		Log.d(TAG, "removeAlias=" + UserID);
		try {
			MiPushClient.unsetAlias(this, String.valueOf(UserID), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化统计数据
	 * 
	 * @param context
	 */
	private void InitMiStats(Context context) {
		// The channel name comes from the ChannelName meta-data, so statistics are split by
		// distribution channel.
		MiStatInterface.initialize(context, getMiAppid(), getMiAppKey(),
				getChannelName());
		MiStatInterface.setUploadPolicy(3, 0);
		MiStatInterface.enableLog();

		// 捕获异常
		MiStatInterface.enableExceptionCatcher(true);
		/**
		 * 监听网络请求
		 */
		URLStatsRecorder.enableAutoRecord();

		URLStatsRecorder.setEventFilter(new HttpEventFilter() {

			@Override
			public HttpEvent onEvent(HttpEvent event) {

				// The filter logs each recorded request and returns the event unchanged, so every
				// event is kept.
				Log.d(TAG, event.getUrl() + " result =" + event.toJSON());
				return event;
			}
		});
		Log.d(TAG, MiStatInterface.getDeviceID(this) + " is the device.");

		StatInterface.setEnable(true);
	}

	/**
	 * 初始化推送栏目
	 * 
	 * @param context
	 */
	private void InitMiPush(Context context) {
		// Registration happens only in the main process; the logger below is installed in every
		// process that runs this method.
		if (shouldInit())
			MiPushClient.registerPush(context, getMiAppid(), getMiAppKey());
		MiPushClient.setLocalNotificationType(context, 4);

		LoggerInterface newLogger = new LoggerInterface() {

			@Override
			public void setTag(String tag) {
				// ignore
			}

			@Override
			public void log(String content, Throwable t) {
				// Messages from the push SDK go to Logcat under this class's tag: errors with
				// their throwable, everything else as debug.
				Log.e(TAG, content, t);
			}

			@Override
			public void log(String content) {
				Log.d(TAG, content);
			}
		};
		Logger.setLogger(context, newLogger);
	}

	public boolean shouldInit() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am
				.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			// True only when this pid's process name equals the package name, that is, the main
			// process; processes with a suffixed name return false.
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	public String getCurProcessName() {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
				.getRunningAppProcesses()) {

			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		// An empty string means the current pid was not among the running processes.
		return "";
	}

	public String getMiAppid() {
		return miAppid;
	}

	public void setMiAppid(String miAppid) {
		this.miAppid = miAppid;
	}

	public String getMiAppKey() {
		return miAppKey;
	}

	public void setMiAppKey(String miAppKey) {
		this.miAppKey = miAppKey;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public Long getUserid() {
		// The initial 0 and null both count as unset, so the first call reads the saved id from
		// preferences.
		if (userid == null || userid < 1)
			userid = spUtils.getUserid();
		return userid;
	}

	public void setUserid(Long userid) {
		Log.d(TAG, "setUserid");
		// The alias is registered before the id is saved and cached, so the push side follows the
		// current user.
		addAlias(userid);
		spUtils.setUserid(userid);
		this.userid = userid;
	}

	public Map<String, PluginItem> getPlugins() {
		return plugins;
	}

	public void setPlugins(Map<String, PluginItem> plugins) {
		this.plugins = plugins;
	}

	public JSONObject getEntryJson() {
		return entryJson;
	}

	public void setEntryJson(JSONObject entryJson) {
		this.entryJson = entryJson;
	}

	private Entry entry;

	public Entry getEntry() {
		// Loads lazily from the cache file; the result is still null when that file is missing or
		// cannot be parsed.
		if (entry == null)
			loadEntry();
		return entry;
	}

	public void setEntry(Entry entry) {
		this.entry = entry;
		if (entry != null)
			setTodo(entry.getTodo());
	}

	public String getTodo() {
		return todo;
	}

	public void setTodo(String todo) {
		this.todo = todo;
	}

	public int getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(int appVersion) {
		this.appVersion = appVersion;
	}

	public Handler getHandler() {
		return Handler;
	}

	public void setHandler(Handler handler) {
		Handler = handler;
	}

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	public void RunActivity(String className, Bundle extras) {
		Log.d(TAG, className);
		try {
			Intent intent = new Intent();
			intent.setClassName(this.getPackageName(), className);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// extras must not be null: a null bundle throws inside the try, the error is only
			// printed and no activity starts.
			intent.putExtras(extras);
			for (String key : extras.keySet()) {
				Log.d(TAG, key + "=" + String.valueOf(extras.get(key)));
			}
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void RunPlugins(String key, String activityName, Bundle extras) {
		if (!getPlugins().containsKey(key)) {
			Log.d(TAG, "插件不存在 " + key);
			Log.d(TAG, JsonUtils.toJson(getPlugins()));
			// When no plugin is registered at all, the onEntryInited hook runs again, so a
			// subclass gets a chance to fill the map.
			if (getPlugins().size() < 1)
				onEntryInited();
		} else {
			PluginItem item = getPlugins().get(key);
			if (!item.isLoaded())// 尚未加载
				DLPluginManager.getInstance(this).loadApk(item.pluginPath);

			DLPluginManager pluginManager = DLPluginManager.getInstance(this);
			DLIntent intent = new DLIntent(item.packageInfo.packageName,
					(TextUtils.isEmpty(activityName) ? item.launcherActivityName
							: activityName));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (extras != null)
				intent.putExtras(extras);

			pluginManager.startPluginActivity(this, intent);
		}
	}

	/**
	 * 判断启动页是否存在
	 * 
	 * @return
	 */
	public boolean LauncherExists() {
		String packageName = getPackageName();
		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE); // 获得RunningTaskInfo，也就是最上面的activity
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			// 最上面的 task 属于本应用时，看其中的 activity 数量
			if (packageName.equals(tasksInfo.get(0).topActivity
					.getPackageName())) {
				// Returns false only when this app owns the top task and that task holds one
				// activity. In every other case, including another app being on top, it returns
				// true.
				return tasksInfo.get(0).numActivities > 1 ? true : false;
			}
		}
		return true;
	}

	public String getConfigKey() {
		return configKey;
	}

	public void setConfigKey(String configKey) {
		this.configKey = configKey;
	}

	public boolean isMiPushEnabled() {
		return miPushEnabled;
	}

	public void setMiPushEnabled(boolean miPushEnabled) {
		this.miPushEnabled = miPushEnabled;
	}

	public boolean isMiStatEnabled() {
		return miStatEnabled;
	}

	public void setMiStatEnabled(boolean miStatEnabled) {
		this.miStatEnabled = miStatEnabled;
	}

}
