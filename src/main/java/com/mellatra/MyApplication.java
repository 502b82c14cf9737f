/*
 * Sets up app-wide services when the process starts and holds state that the rest of the app
 * shares through this Application object. onCreate reads manifest meta-data for the speech and
 * push keys, registers for push, runs the first-version init path, then starts an upload queue
 * that drains itself through chained callbacks. UI components register Handlers under a (key, id)
 * pair with setHandler, and the SendMessage overloads deliver Bundles or objects to every Handler
 * under a key after 100 ms. Two timers post ticks to PushHandler on the main thread, which reloads
 * the cached user id and role from the "UserInfo" preferences and triggers InitUserData. Plugin
 * packages listed by the entry are compared with copies in external storage and refreshed into the
 * plugins map.
 */
package com.mellatra;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.qiniu.CallBack;
import com.qiniu.CallRet;
import com.qiniu.PutExtra;
import com.qiniu.PutPolicy;
import com.qiniu.QiniuHelper;
import com.qiniu.UploadCallRet;
import com.ryg.utils.DLUtils;
import com.mellatra.bll.AppInfo;
import com.mellatra.bll.BackgroundInvokeService;
import com.mellatra.bll.Column;
import com.mellatra.bll.Dictionary;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.ServiceType;
import com.mellatra.bll.Task;
import com.mellatra.bll.UploadItem;
import com.mellatra.bll.UserInfo;
import com.mellatra.bll.UserOrg;
import com.mellatra.bll.UserRank;
import com.mellatra.core.BaseApplication;
import com.mellatra.core.domain.PluginItem;
import com.mellatra.core.domain.Plugins;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.AssetUtils;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.model.EAppInfo;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ERequest;
import com.mellatra.model.EUploadItem;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends BaseApplication implements
		Thread.UncaughtExceptionHandler {
	private static final String TAG = MyApplication.class.getSimpleName();
	private SpeechSynthesizer mTts;
	/**
	 * Only logs speech events; a null error in onCompleted means the text finished playing
	 * normally, otherwise the error's descriptions and stack trace are logged.
	 */
	private SynthesizerListener mTtsListener = new SynthesizerListener() {
		@Override
		public void onSpeakBegin() {
			Log.d(TAG, "onSpeakBegin");
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
		}

		@Override
		public void onSpeakPaused() {
			Log.d(TAG, "onSpeakPaused");
		}

		@Override
		public void onSpeakResumed() {
			Log.d(TAG, "onSpeakResumed");
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
		}

		@Override
		public void onCompleted(SpeechError error) {
			Log.d(TAG, "onCompleted");
			if (error == null) {
				Log.d(TAG, "播放完成");
			} else if (error != null) {
				Log.d(TAG, error.getPlainDescription(true));
				Log.d(TAG, error.getErrorDescription());
				error.printStackTrace();
			}

		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	/**
	 * Works in two steps. First, when the new-version flag is on and a push registration id is
	 * known, the id pair is sent to the server on every call. Second, only for an id of 1 or more
	 * that differs from the cached one, the cache, push alias, preferences and organisation fetch
	 * are updated. Calling again with the same id skips the second step, which is why Logout
	 * resets UserID to 0.
	 */
	public void setUserID(int userID) {
		if (isNewVersion() && !TextUtils.isEmpty(getRegid())) {
			UserInfo.SendInfoToServer(this, Long.valueOf(userID), getRegid());
		}
		if (userID >= 1 && userID != this.UserID) {
			this.UserID = userID;
			addAlias(userID);
			// Both an int and a long copy of the id are written to the "UserInfo" preferences in
			// one synchronous commit.
			user_shp.edit().putInt("UserID", userID).putLong("userid_long", userID).commit();
			UserOrg.getInstance(this).getRemoteItemThread(UserID);
		}
	}
	/**
	 * Returns an empty string when no session id was stored.
	 */
	public String getSessionId(){
		return user_shp.getString("SessionID", "");
	}
	@Override
	public Long getUserid() {
		return spUtils.getUserid();
	}

	/**
	 * Narrows the stored long id to int, so ids above Integer.MAX_VALUE would wrap.
	 */
	public int getUserID() {
		return spUtils.getUserid().intValue();
	}

	private Handler handler2 = null;
	private Handler FriendHandler = null;

	/**
	 * Created as a field while the Application is constructed, so it posts to the main thread's
	 * looper; it is used for the delayed upload start and Init1's delayed loads.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Two-level registry: the outer key groups receivers, and SendMessage targets a whole group;
	 * the inner id tells the receivers in a group apart.
	 */
	LongSparseArray<LongSparseArray<Handler>> Handlers = new LongSparseArray<LongSparseArray<Handler>>();
	/**
	 * General-purpose key/value store shared across screens through the application; getHashData
	 * reads values back as strings.
	 */
	public Map<String, Object> HashData = new HashMap<String, Object>();
	public ApplicationInfo applicationInfo;
	/**
	 * Opened in onCreate and reopened on every PushHandler tick.
	 */
	private SharedPreferences user_shp;
	private int UserID;
	private int UserRole;
	private AppInfo appinfo;
	private String updateInfo;
	private boolean newVersion;
	private String regid;
	private int CurrentTaskID;
	private int ID;
	private Timer timer1 = null;
	private Timer timer2 = null;
	/**
	 * True while an InitUserData background load is running, so timer ticks that arrive meanwhile
	 * don't start a second one.
	 */
	private boolean Initing;
	private UploadItem upload;
	private boolean Receiving = false;
	private ELawyer LawyerInfo;

	/**
	 * String.valueOf turns a missing key into the text "null", which the second check maps to "".
	 * Example: with no "UpdateInfo" entry, metaData.get returns null, String.valueOf gives "null",
	 * and the method returns "". A numeric value such as 12345 comes back as "12345".
	 */
	public String getMetaData(String name) {
		String s = applicationInfo != null && applicationInfo.metaData != null ? String
				.valueOf(applicationInfo.metaData.get(name)) : "";
		return s == null || s.equalsIgnoreCase("null") ? "" : s;
	}

	public EAppInfo getAppInfo() {
		return appinfo.getItem();
	}

	/**
	 * Returns "" when the config entry is missing, when the field is absent or JSON null, or when
	 * reading it throws; other values come back via toString, so 5 becomes "5".
	 */
	public String getConfigValue(String ConfKey, String name) {
		JSONObject json = com.mellatra.bll.Config.getInstance(this).getJSONObject(ConfKey);
		String result = "";
		if (json != null && !json.isNull(name)) {
			try {
				result = json.get(name).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The three configured URLs are rewritten before anything below can build a request from
		// them.
		Config.Api = toServer(Config.Api);
		Config.StaticUrl = toServer(Config.StaticUrl);
		Config.HomeUrl = toServer(Config.HomeUrl);
		try {
			// Must be loaded before any getMetaData call; if the lookup fails, applicationInfo
			// stays null and every meta-data read returns "".
			applicationInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Helper.setPackageName(getPackageName());
		user_shp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		// A cached id of 0 means no signed-in user; the role defaults to 11 when none is stored.
		this.UserID = user_shp.getInt("UserID", 0);
		this.UserRole = user_shp.getInt("UserRole", 11);
		appinfo = AppInfo.getInstance(this);
		LoggerInterface newLogger = new LoggerInterface() {

			@Override
			public void setTag(String tag) {
				// ignore
			}

			@Override
			public void log(String content, Throwable t) {
				Log.d(TAG, content, t);
			}

			@Override
			public void log(String content) {
				Log.d(TAG, content);
			}
		};
		Logger.setLogger(this, newLogger);
		// The remaining setup runs only when shouldInit allows it; otherwise onCreate stops after
		// preferences and logging.
		if (this.shouldInit()) {
			setUpdateInfo(getMetaData("UpdateInfo"));
			String APP_ID = getMetaData("MiPush_AppID");
			String APP_KEY = getMetaData("MiPush_AppKEY");
			String IFLYTEK_APPKEY = getMetaData("IFLYTEK_APPKEY");
			// Speech synthesis is created only when the manifest supplies an app key; init errors
			// are only logged.
			if (!TextUtils.isEmpty(IFLYTEK_APPKEY)) {
				Log.d(TAG, "注册讯飞 " + IFLYTEK_APPKEY);
				SpeechUtility u = SpeechUtility.createUtility(this, "appid="
						+ IFLYTEK_APPKEY);
				if (null == u) {
					Log.d(TAG, "XFUN is null");
				} else {
					Log.d(TAG, "ver=" + u.getServiceVersion());
				}
				mTts = SpeechSynthesizer.createSynthesizer(this,
						new InitListener() {

							@Override
							public void onInit(int code) {
								Log.d(TAG, "InitListener init() code = " + code);
								if (code != ErrorCode.SUCCESS) {
									Log.d(TAG, "初始化失败,错误码：" + code);
								}
							}
						});

			}
			Helper.Debug(TAG, "注册小米推送");
			MiPushClient.registerPush(this, APP_ID, APP_KEY);
			// Since the flag was just set to false, isNewVersion is false here and Init1 is the
			// path taken; Init2 runs only when called directly.
			setNewVersion(false);// 标记为旧版本
			if (isNewVersion()) {
				Init2();
			} else {
				Init1();
			}
			// The queue object is built before the delayed first doUpload, which reads from it
			// 2000 ms later.
			upload = new UploadItem(this);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doUpload();
				}

			}, 2000);

		}
	}

	/**
	 * Parameters are cleared first, so each utterance starts from the same cloud voice, speed 50,
	 * pitch 50 and volume 100 rather than values left by an earlier call.
	 */
	private void setVoiceParam() {
		String voicer = "xiaoyan";
		mTts.setParameter(SpeechConstant.PARAMS, null);
		mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
		mTts.setParameter(SpeechConstant.VOICE_NAME, voicer);
		mTts.setParameter(SpeechConstant.SPEED, "50");
		mTts.setParameter(SpeechConstant.PITCH, "50");
		mTts.setParameter(SpeechConstant.VOLUME, "100");
		mTts.setParameter(SpeechConstant.STREAM_TYPE, "3");
		mTts.setParameter(SpeechConstant.REQUEST_AUDIO_FOCUS, "true");
	}

	/**
	 * Null or empty text is ignored; otherwise the voice parameters are reapplied and playback
	 * events go to mTtsListener.
	 */
	public void doPlayVoice(String text) {
		Log.d(TAG, "语音播报＝" + text);
		if (!TextUtils.isEmpty(text)) {
			setVoiceParam();
			mTts.startSpeaking(text, mTtsListener);
		}
	}

	public static void saveLogFile(Setting.LOG_LEVEL level, String path) {
		Log.d(TAG, path);
	}

	/**
	 * Any exception from InitPlugins is printed and swallowed, so plugin problems don't stop entry
	 * initialisation.
	 */
	@Override
	public void onEntryInited() {

		super.onEntryInited();
		Log.i(TAG, "onEntryInited");
		try {
			InitPlugins();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the plugins map from scratch for each entry plugin and returns true whether or not
	 * the entry lists any plugins. A failure on one plugin skips only that plugin.
	 */
	public boolean InitPlugins() throws JSONException, IOException {
		Log.i(TAG, "InitPlugins");
		if (getEntry() != null && getEntry().getPlugins() != null) {
			Log.d(TAG, "队列数量：" + getEntry().getPlugins().size());
			PluginItem item;
			File file;
			AssetUtils au = AssetUtils.getInstance(getBaseContext());
			// Clearing first means a plugin dropped from the entry also disappears from the map.
			plugins.clear();
			for (Plugins p : getEntry().getPlugins()) {
				boolean needUpdate = true;
				item = new PluginItem();
				file = new File(getExternalFilesDir(null), "plugins/"
						+ p.getFileName());
				item.pluginPath = file.getAbsolutePath();
				// An existing file is kept only when its package can be read and its versionCode
				// is at least the entry's version; for an installed versionCode of 3 and an entry
				// version of 4, needUpdate stays true.
				if (file.exists()) {

					item.packageInfo = DLUtils.getPackageInfo(this,
							file.getAbsolutePath());
					if (item.packageInfo == null
							|| item.packageInfo.versionCode < p.getVersion()) {
						Log.d(TAG, "插件需要升级" + file.getAbsolutePath());
					} else {
						needUpdate = false;
					}
				}
				if (needUpdate) {
					try {
						au.copyTo("plugins/" + p.getFileName(), "plugins",
								p.getFileName());
						item.packageInfo = DLUtils.getPackageInfo(this,
								item.pluginPath);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}

				// The first declared activity and service become the launcher names; a plugin with
				// neither is still added, with those names left unset.
				if (item.packageInfo != null) {
					if (item.packageInfo.activities != null
							&& item.packageInfo.activities.length > 0) {
						item.launcherActivityName = item.packageInfo.activities[0].name;
					}
					if (item.packageInfo.services != null
							&& item.packageInfo.services.length > 0) {
						item.launcherServiceName = item.packageInfo.services[0].name;
					}

					if (file.exists()) {
						item.setLoaded(false);
						// Entries are keyed by the plugin key, so a repeated key keeps the last
						// one processed.
						plugins.put(p.getKey(), item);
					} else {
						Log.e(TAG, "文件不存在 " + file.getAbsolutePath());
					}
				} else {
					Log.e(TAG, "packageInfo is null");
				}

			}
			Log.i(TAG, "插件数量：" + plugins.size());
			return true;
		} else {
			Log.d(TAG, "无本地插件数据");
			return true;
		}

	}

	/**
	 * For a signed-in user, re-registers the id, checks the cookie and, for the two lawyer package
	 * names, starts the periodic reload timers. Service types are then requested. After 4000 ms, a
	 * background service starts and the data load for the current package name runs.
	 */
	private void Init1() {
		Helper.Debug(TAG, "初始始化1.0");
		final String packageName = getPackageName();
		if (UserID > 0) {
			setUserID(UserID);
			if (packageName.equals("com.mellatra.lawyer")|| packageName.equals("com.mellatra.lawyer.law")) {
				ReInitData();
			}
			UserInfo.CheckCookie(this, UserID);
		}

		try {
			ServiceType.getInstance(this).getRemoteData();// 服务类型
		} catch (Exception e) {
			e.printStackTrace();
		}
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				new BackgroundInvokeService(MyApplication.this,getUpdateInfo());
				if (packageName.equals("com.mellatra.lawyer.law")) {
					loadLawData();
				} else if (packageName.equals("com.mellatra.lawyer")) {
					loadUserData();
				} else if (packageName.equals("com.mellatra.org")) {
					loadOrgData();
				}
			}
		}, 4000);
	}

	/**
	 * Sends the entrance request and, in the same call without waiting for a reply, builds the
	 * column table from raw data when no column items exist yet.
	 */
	public void UserAuth() {
		HttpUtils http = HttpUtils.getInstance(this);
		String url = http.getEntrance();
		http.get("enter", url, null, true, new ResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
			}

			@Override
			public void onNext(Next next) {
				String account = user_shp.getString("account", "");
				String password = user_shp.getString("password", "");
				// accountType defaults to 3 when none is stored.
				int accountType = user_shp.getInt("accountType", 3);
				UserInfo.getInstance(getApplicationContext()).Auth(next, account, password, accountType);
			}

			@Override
			public void onSuccess(Response response, String res) {
				// With code 200 and a non-empty api map, the stored credentials pick the api: a
				// non-empty account and password select "account", otherwise "anonymous" is used.
				// If the chosen key is absent, no auth call is made.
				if(response.getCode()==200 && response.getApis()!=null && response.getApis().size()>0){
					String account = user_shp.getString("account", "");
					String password = user_shp.getString("password", "");
					int accountType = user_shp.getInt("accountType", 3);
					Api api=null;
					if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)){						
						if(response.getApis().containsKey("account")){
							api = response.getApis().get("account");
						}
					}else{
						if(response.getApis().containsKey("anonymous")){
							api = response.getApis().get("anonymous");
						}
					}
					if(api!=null)
						UserInfo.getInstance(getApplicationContext()).Auth("enter", api, account, password, accountType);
				}
			}
			
		});
		Column col = Column.getInstance(this);
		if(col.getItems().size()<1){
			try {
				col.InitRawDB();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void Init2() {// New Version Init
		Helper.Debug(TAG, "开始初始化2.0");
		UserAuth();
	}

	private void loadUserData() {
		// The config request joins a fixed key and getConfigKey with a comma.
		com.mellatra.bll.Config.getInstance(this).getRemoteDataThread(
				"user_home_item_v12," + getConfigKey());
		Dictionary.getInstance(this).getRemoteDataThread("2");
		UserRank.getInstance(this).getRemoteDataThread(11);
	}
	private void loadLawData() {
		com.mellatra.bll.Config.getInstance(this).getRemoteDataThread("task_config,"+getConfigKey());
		Dictionary.getInstance(this).getRemoteDataThread("1");
	}
	private void loadOrgData() {

	}

	/**
	 * Cancels any earlier timers so that repeated calls don't stack ticks. timer1 ticks every 3000
	 * ms after a 2000 ms delay with what 1; timer2 ticks every 5000 ms after a 3000 ms delay with
	 * what 2. TimerTask runs on a Timer thread, so each tick is handed to PushHandler to reach the
	 * main thread.
	 */
	public void ReInitData() {
		if (timer1 != null)
			timer1.cancel();
		if (timer2 != null)
			timer2.cancel();
		timer1 = new Timer();
		timer1.schedule(new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				PushHandler.sendMessage(message);
			}
		}, 2000, 3000);
		timer2 = new Timer();
		timer2.schedule(new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = 2;
				PushHandler.sendMessage(message);
			}
		}, 3000, 5000);

	}

	/**
	 * In the background, loads base data, a first page of 10 current tasks (IsHistory -1), the
	 * user's record and head image when not cached, and the organisation. Does nothing for ids
	 * below 1 or while a load is already running.
	 */
	public void InitUserData(final int UserID) {
		if (UserID >= 1 && !Initing) {
			Initing = true;
			final Task task = new Task(this);
			final UserInfo userinfo = new UserInfo(this);
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					boolean result = false;
					try {
						userinfo.getBaseData(UserID);// 基本数据
						ERequest request = new ERequest();
						request.PageSize = 10;
						// Role 21 filters tasks by LawyerID; any other role filters by UserID.
						if (UserRole == 21)
							request.LawyerID = UserID;
						else
							request.UserID = UserID;
						request.IsHistory = -1;
						// Remote tasks are fetched only when no local ones match the request.
						if (task.getItems(request).size() < 1)
							task.getRemoteData(request);
						if (userinfo.getItem(UserID) == null) {
							userinfo.getRemoteItem(UserID);// 用户数据
							userinfo.getUserHead(UserID);// 头像
						}
						UserOrg.getInstance(getApplicationContext()).getRemoteItemThread(getUserid());// 单位
						result = true;

					} catch (Exception e) {
						e.printStackTrace();
						result = false;
					}

					return result;
				}

				// Runs whether or not the load succeeded. It clears the guard and stops timer2 so
				// the 5-second ticks no longer restart the load. It then notifies FriendHandler
				// with 10701 and all handlers under key 2 with Method 3003.
				@Override
				protected void onPostExecute(Boolean result) {
					Initing = false;
					timer2.cancel();
					if (FriendHandler != null)
						FriendHandler.sendEmptyMessage(10701);
					Bundle data = new Bundle();
					data.putInt("Method", 3003);
					SendMessage(2L, data);
					Helper.Debug(TAG, "获取用户数据完成");
				}

				@Override
				protected void onCancelled() {

				}
			}.execute();
		}

	}


	public void SendMessage(long key, int Method) {
		Bundle data = new Bundle();
		data.putInt("Method", Method);
		SendMessage(key, data);
	}

	/**
	 * Each handler gets its own clone of the Bundle, so a receiver that changes its data doesn't
	 * affect the others; delivery is delayed 100 ms. An unknown key gives an empty array and sends
	 * nothing.
	 */
	public void SendMessage(long key, Bundle data) {
		Helper.Debug(TAG, "方法" + data.getInt("Method"));
		for (Handler handler : getHandler(key)) {
			Message m = new Message();
			m.setData((Bundle) data.clone());
			handler.sendMessageDelayed(m, 100);
			Helper.Debug(TAG, "Fragment " + handler.hashCode());
		}
	}

	/**
	 * Unlike the Bundle overload, the same object is attached to every message, so all receivers
	 * share it.
	 */
	public void SendMessage(long key, Object obj) {
		Helper.Debug(TAG, "开始发消息");
		Handler[] h = getHandler(key);
		if (h != null && h.length >= 1) {
			for (Handler handler : getHandler(key)) {
				Message m = Message.obtain();
				m.obj = obj;
				handler.sendMessageDelayed(m, 100);
				Helper.Debug(TAG, "Fragment " + handler.hashCode());
			}
		} else {
			Helper.Debug(TAG, "无处可发");
		}

	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

	}

	/**
	 * Reloads id and role from preferences on every tick, picking up changes made elsewhere. Only
	 * what 2 starts a load; what 1 ticks only refresh the cached values.
	 */
	@SuppressLint("HandlerLeak")
	Handler PushHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			user_shp = getSharedPreferences("UserInfo", MODE_PRIVATE);
			UserID = user_shp.getInt("UserID", 0);
			UserRole = user_shp.getInt("UserRole", 11);
			switch (msg.what) {
			case 2:
				InitUserData(UserID);
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void setPushAgentEnable(boolean enabled) {
	}

	/**
	 * Runs only for a signed-in user. Clears cookies, the push alias and tags, including the
	 * lawyer's column tags, then records which id to offer at the next login.
	 */
	public void Logout(int MsgID) {
		if (getUserid() >= 1) {
			int userid = getUserID();
			if (HttpHelper.cookieStore != null) {
				HttpHelper.cookieStore.clear();
			}
			removeAlias(userid);
			removeTag("lawyer");
			removeTag("sandbox");
			String[] tags = Lawyer.getInstance(this).getColumnTags(getLawyerInfo());
			if(tags!=null)
				removeTag(tags);
			Helper.Debug(TAG, "开始登出"+ getUserID());
			EUserInfo model =UserInfo.getInstance(this).getItem(getUserID());
			int id=0;
			// With no cached record, the current id is saved; a record with BUserID above 0 saves
			// that value, for example 42; otherwise its UserID is saved.
			if(model ==null){
				id = getUserID();
			}else if(model.BUserID>0){
				id = model.BUserID;
			}else{
				id = model.UserID;
			}
			Helper.Debug(TAG, "保存ID " + id);
			spUtils.setLoginDefaultAccount(String.valueOf(id));
			
			// This writes to the default preferences file, not the "UserInfo" file that onCreate
			// reads.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("UserID", id).commit();
			 UserID = 0;
			// A positive MsgID is broadcast as a Method to handlers under key 1.
			if(MsgID>0)
				SendMessage(1, MsgID);
			setPushAgentEnable(false);
			spUtils.logout();
		}
	}

	/**
	 * A null array and null tags are skipped; each subscribe is wrapped so one failure doesn't
	 * stop the rest.
	 */
	public void AddTag(String... tags) {
		if (tags != null) {
			for (String tag : tags) {
				if (tag != null)
					try {
						MiPushClient.subscribe(this, tag, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
	}

	public void removeTag(String... tags) {
		if (tags != null) {
			for (String tag : tags) {
				if (tag != null)
					try {
						MiPushClient.unsubscribe(this, tag, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
	}

	/**
	 * Both overloads unset the alias and the user account using the same string form of the id.
	 */
	@Override
	public void removeAlias(Long UserID) {
		MiPushClient.unsetAlias(this, String.valueOf(UserID), null);
		MiPushClient.unsetUserAccount(this, String.valueOf(UserID), null);
	}
	public void removeAlias(int UserID) {
		MiPushClient.unsetAlias(this, String.valueOf(UserID), null);
		MiPushClient.unsetUserAccount(this, String.valueOf(UserID), null);
	}
	@Override
	public void addAlias(Long userid) {
		MiPushClient.setAlias(this, String.valueOf(userid), null);
		MiPushClient.setUserAccount(this, String.valueOf(userid), null);
		// A messageSetting of 0 or less leaves the push SDK's local notification type unchanged.
		int notify = user_shp.getInt("messageSetting", 0);
		if (notify > 0) {
			MiPushClient.setLocalNotificationType(this, notify);
		}
	}
	public void addAlias(int UserID) {
		MiPushClient.setAlias(this, String.valueOf(UserID), null);
		MiPushClient.setUserAccount(this, String.valueOf(UserID), null);
		int notify = user_shp.getInt("messageSetting", 0);
		if (notify > 0) {
			MiPushClient.setLocalNotificationType(this, notify);
		}
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public Handler getFriendHandler() {
		return FriendHandler;
	}

	public void setFriendHandler(Handler friendHandler) {
		FriendHandler = friendHandler;
	}

	/**
	 * Returns a snapshot array that is never null and is empty when nothing is registered under
	 * the key, so callers can loop without checks.
	 */
	public Handler[] getHandler(long key) {
		Helper.Debug("Handler", "Get Handler Key is " + key);
		LongSparseArray<Handler> tmp = Handlers.get(key);
		Handler[] result;
		if (tmp != null) {
			result = new Handler[tmp.size()];
			for (int i = 0; i < tmp.size(); i++) {
				result[i] = tmp.get(tmp.keyAt(i));
			}
			Helper.Debug("Handler",
					"Get Handler Key is " + key + " Length " + result.length);
		} else {
			result = new Handler[0];
		}
		return result;

	}

	/**
	 * The first Handler registered for a key/id pair stays; registering again under the same id is
	 * ignored until removeHandler is called.
	 */
	public void setHandler(long key, long id, Handler handler) {
		Helper.Debug("Handler", "Add Handler Key is " + key + " id is " + id);
		LongSparseArray<Handler> tmp;
		tmp = Handlers.get(key);
		if (tmp == null) {
			tmp = new LongSparseArray<Handler>();
			Handlers.put(key, tmp);
		}
		if (tmp.get(id) == null)
			tmp.put(id, handler);
		Helper.Debug(
				"Handler",
				String.format("Handlers Length %1$d Key Length %2$d",
						Handlers.size(), tmp.size()));
	}

	/**
	 * The group's inner map is kept even when it becomes empty; an unknown key does nothing.
	 */
	public void removeHandler(long key, long id) {
		Helper.Debug("Handler", "Remove Handler Key is " + key + " id is " + id);
		LongSparseArray<Handler> tmp;
		tmp = Handlers.get(key);
		if (tmp != null) {
			tmp.remove(id);
			Helper.Debug(
					"Handler",
					String.format("Handlers Length %1$d Key Length %2$d",
							Handlers.size(), tmp.size()));
		}
	}

	public int getCurrentTaskID() {
		return CurrentTaskID;
	}

	public void setCurrentTaskID(int CurrentTaskID) {
		this.CurrentTaskID = CurrentTaskID;
	}

	public boolean getReceiving() {
		return Receiving;
	}

	public void setReceiving(boolean receiving) {
		Receiving = receiving;
	}

	/**
	 * Processes one queued item and calls itself again from each outcome, so the queue drains
	 * until getUploadItem returns null or something throws.
	 */
	public void doUpload() {
		try {
			final EUploadItem model = upload.getUploadItem();

			if (model != null) {
				if (model.Kind != 1) {
					// Status 8: item is not uploadable, mark it and move on
					model.Status = 8;
					upload.Update(model, "", "Status", "");
					doUpload();
					return;
				}
				PutExtra extra = new PutExtra();
				extra.params = new HashMap<String, String>();
				List<String> _par = new ArrayList<String>();
				// Args such as "a=1&b=2" become params v:a=1 and v:b=2 plus callback text
				// "a=1&b=2". Segments that don't split into exactly two parts, such as "x" or
				// "a=b=c", are dropped.
				if (model.Args != null && !TextUtils.isEmpty(model.Args)) {
					String[] ss = TextUtils.split(model.Args, "&");
					for (String s : ss) {
						String[] arg = TextUtils.split(s, "=");
						if (arg.length == 2) {
							extra.params.put("v:" + arg[0], arg[1]);
							_par.add(String.format("%1$s=%2$s", arg[0], arg[1]));
						}
					}
				}
				extra.params.put("FileIndex",String.valueOf(model.FileIndex));
				// Example callback body:
				// "a=1&b=2&FileIndex=3&method=cloud_upload&bucket=$(bucket)&key=$(key)"; the
				// $(...) parts are sent literally.
				_par.add(String.format("%1$s=%2$s","FileIndex", model.FileIndex));
				_par.add("method=cloud_upload");
				_par.add("bucket=$(bucket)");
				_par.add("key=$(key)");
				Helper.Debug(TAG, "开始上传" + model.FilePath);
				PutPolicy putPolicy = new PutPolicy("your-bucket-name");
				putPolicy.callbackUrl = Config.getApiUrl() + "Article";
				putPolicy.callbackBody = TextUtils.join("&", _par);
				Helper.Debug(TAG, putPolicy.callbackBody);
				QiniuHelper.putFile(model.FilePath, putPolicy, new CallBack() {

					@Override
					public void onSuccess(UploadCallRet obj) {
						// Status 32: uploaded
						model.Status = 32;
						upload.Update(model, "", "Status", "");
						Helper.Debug(TAG, "上传成功");
						Helper.Debug(TAG, obj.getResponse());
						doUpload();
					}

					@Override
					public void onProcess(long current, long total) {

					}

					@Override
					public void onFailure(CallRet ret) {
						// A failure increments Retry and moves on to the next queued item rather
						// than retrying this one immediately.
						model.Retry++;
						upload.Update(model, "", "Retry", "");
						doUpload();
						Helper.Debug(TAG, "上传失败");
						Helper.Debug(TAG, ret.getResponse());
					}

				}, extra);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loaded lazily, once, for a signed-in user and then cached; Logout doesn't clear it, and only
	 * setLawyerInfo replaces it.
	 */
	public ELawyer getLawyerInfo() {
		if (LawyerInfo == null && getUserid() > 0)
			LawyerInfo = Lawyer.getInstance(this).getItem(getUserID());
		return LawyerInfo;
	}

	public void setLawyerInfo(ELawyer lawyerInfo) {
		LawyerInfo = lawyerInfo;
	}

	/**
	 * Missing keys and null values both give "".
	 */
	public String getHashData(String key) {
		Object obj = HashData.get(key);
		return obj == null ? "" : obj.toString();
	}

	public void setHashData(String key, Object obj) {
		HashData.put(key, obj);
	}

	public void removeHashData(String key) {
		if (HashData.containsKey(key))
			HashData.remove(key);
	}

	public void setHandler2(Handler handler) {
		handler2 = handler;
	}

	public Handler getHandler2() {
		return handler2;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(String updateInfo) {
		this.updateInfo = updateInfo;
	}

	/**
	 * Decides whether setUserID sends the push id to the server and which init path onCreate would
	 * take.
	 */
	public boolean isNewVersion() {
		return newVersion;
	}

	public void setNewVersion(boolean newVersion) {
		this.newVersion = newVersion;
	}

	/**
	 * The push registration id; setUserID contacts the server only when it is non-empty.
	 */
	public String getRegid() {
		return regid;
	}

	public void setRegid(String regid) {
		this.regid = regid;
	}

}
