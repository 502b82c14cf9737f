package com.mellatra.lawyer.user;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.mellatra.Fetch;
import com.mellatra.HeartbeatService;
import com.mellatra.MyApplication;
import com.mellatra.Socialize;
import com.mellatra.SystemInfo;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.adapter.FragmentTabAdapter;
import com.mellatra.bll.AppInfo;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.ChatSession;
import com.mellatra.bll.Task;
import com.mellatra.core.stats.StatInterface;
import com.mellatra.im.PollingService;
import com.mellatra.lawyer.LaunchActivity;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.EAppInfo;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Gps;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.NetworkHelper;
import com.mellatra.utils.PollingUtils;
import com.mellatra.utils.UpdateManager;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity
{
	public List<Fragment> fragments = new ArrayList<Fragment>();
	public static final String TAG = MainActivity.class.getSimpleName();

	private MyApplication app;

	private FragmentIndex fragmentIndex;
	private FragmentDiscover fragmentDiscover;
	public FragmentTabAdapter tabAdapter;
	private EUserInfo UserModel;

	private ViewHolder holder;
	private RadioGroup rgs;
	public SharedPreferences user_shp;
	public SharedPreferences default_shp;

	private ChatSession session;
	protected void showMessage(String message)
	{
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	private LoadingDialog loading;

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		StatInterface.onPause();

	    // PollingService runs only while this screen is in the foreground. It is restarted in
	    // onResume with the current user id, so a new login is picked up.
	    PollingUtils.stopPollingService(this, PollingService.class, PollingService.class.getName());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		StatInterface.onResume(this,"主页");
		PollingUtils.startPollingService(this, app.getUserID(), 20, PollingService.class,PollingService.class.getName());
	}

	public void CheckUserToken() throws JSONException
	{
		// Ids below 1 mean no signed-in user, so no request is sent.
		if (app.getUserID() < 1) return;
		RequestParams pars = new RequestParams();
		//获取用户唯一ID
		pars.put("userid", app.getUserID());
		pars.put("token", SystemInfo.getInstance(this).getIMEI());
		pars.put("version",Fetch.getPackageInfo(this).versionCode);
		HttpHelper.invoke("account", "checktoken", true, "", pars, new JsonHttpResponseHandler()
		{
			@Override
			public void onStart() //开始调用HTTP请求的时候
			{
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Fetch.Debug(TAG, "JSON" + response.toString());
				EMessage msg = new EMessage(response);
				// Any code other than 200 logs the user out with 1007, the same method value
				// HomeHandler routes to ShowLogout. Network failures are only logged, and the user
				// stays signed in.
				if (msg.Code != 200) //返回错误代码
				{
					app.Logout(1007);
				}
			}

			@Override
			public void onRetry(int retryNo)
			{
				Fetch.Debug(TAG, String.format("onRetry %1$s", retryNo));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				Fetch.Debug(TAG, String.format("onFailure %1$s", responseString));
			}
		});
	}

	private Alert alert;
	private Alert LogoutAlert;
	private boolean logoutPrompt;

	private HomeHandler homeHandler;
	private MessageHandler messageHandler;
	private TaskHandler taskHandler;

	private void ShowLogout(long MessageID)
	{
		if (LogoutAlert != null && LogoutAlert.isShowing())
		{
			//正在提示用户下线
			if (logoutPrompt) return;
			LogoutAlert.dismiss();
		}

		// Stored login data is cleared before the message lookup, so the user is signed out even
		// when no dialog follows.
		user_shp.edit()
				.clear()
				.commit(); //清除用户登录信息

		EChatMessage msg = ChatMessage.getInstance(this).getItem(MessageID);
		// Without a message body there is no dialog; the clear above is the only effect.
		if (msg == null || TextUtils.isEmpty(msg.Body))
		{
			Helper.Debug(TAG, "没有消息直接退出" + MessageID);
		} else
		{
			LogoutAlert = Alert.create(this, "下线通知", "", true);
			logoutPrompt = true;
			LogoutAlert.setContent(Html.fromHtml(msg.Body));
			LogoutAlert.setLeftButtonText("退出");
			LogoutAlert.setLeftButtonOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					LogoutAlert.dismiss();
					finish();
				}
			});
			LogoutAlert.setRightButtonText("重新登录");
			LogoutAlert.setRightButtonOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					LogoutAlert.dismiss();
					Intent intent = new Intent(MainActivity.this, LogonActivity.class);
					intent.putExtra("callback", 1); //回调启动
					startActivityForResult(intent, 1005);
				}
			});
			// The user must pick exit or re-login; back cannot dismiss the notice.
			LogoutAlert.setCancelable(false);
			LogoutAlert.show();
		}
	}

	public void ImmersiveStatusbar()
	{
		Window window = getWindow();

		Class clazz = window.getClass();
		try
		{
			int tranceFlag = 0;
			int darkModeFlag = 0;
			// Vendor-specific flags are read by reflection. On devices without this class, forName
			// throws, the trace is printed and the window is left untouched.
			Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
			Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_TRANSPARENT");
			tranceFlag = field.getInt(layoutParams);
			field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
			darkModeFlag = field.getInt(layoutParams);
			Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);

			// The three calls run in sequence, so the last one decides whether the dark-text bit
			// ends up set.
			extraFlagField.invoke(window, tranceFlag, tranceFlag);//只需要状态栏透明

			extraFlagField.invoke(window, tranceFlag | darkModeFlag, tranceFlag | darkModeFlag);//状态栏透明且黑色字体

			extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体

		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 设置或清除透明状态栏
	 */
	@TargetApi(19)
	protected void setTranslucentStatus(boolean on)
	{
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on)
		{
			// Only the translucent bit changes; other window flags are kept.
			winParams.flags |= bits;
		} else
		{
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		session = ChatSession.getInstance(this);
		loading = new LoadingDialog(this, getString(R.string.loading));
		loading.setlayoutId(R.layout.tips_loading_small);
		app = (MyApplication) getApplication();
		messageHandler = new MessageHandler(this);

		// Each handler holds the activity only weakly, so registering it with the application does
		// not keep a destroyed activity alive.
		homeHandler = new HomeHandler(this); //实例化Home广播类型处理器
		taskHandler = new TaskHandler(this); //实例化TaskHandler处理器

		app.setHandler(2L, 0L, taskHandler);
		app.setHandler(1L, 1L, homeHandler);
		app.setHandler(8L, -1L, messageHandler);

		// 设置友盟分享的全局配置
		UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL).setGlobalConfig(Socialize.getSocialConfig(this));

		MobclickAgent.setDebugMode(false);

		//禁止默认的页面统计方式，这样将不会再自动统计Activity。
		MobclickAgent.openActivityDurationTrack(false);

		MobclickAgent.updateOnlineConfig(this);

		default_shp = PreferenceManager.getDefaultSharedPreferences(this);
		default_shp.edit().putInt("AppType", 0).commit();

		boolean isFirst = default_shp.getBoolean("ShowLaunch", true);

		if (isFirst )
		{
			if(!getIntent().getBooleanExtra("NoLaunch",false))
			{
				Intent intent = new Intent(this, LaunchActivity.class);
				startActivity(intent);
			}
		}


		user_shp = getSharedPreferences("UserInfo", MODE_PRIVATE);

		try
		{
			CheckUserToken();

		} catch (JSONException e)
		{
			e.printStackTrace();
		}


		InitUser();

		app.AddTag("user");

		// The heartbeat service lives from onCreate until onDestroy, unlike the polling service
		// that follows pause and resume.
		PollingUtils.startPollingService(this, app.getUserID(), 600, HeartbeatService.class,HeartbeatService.class.getName());

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// This registration is paired with unregisterReceiver in onDestroy. Skipping either one
		// leaks or throws.
		registerReceiver(connectionReceiver, intentFilter);

		//检测升级
		showUpdate(0L);

		// A tapped push (lawyer.MessageReceiver) starts this screen with the Method and MsgID that
		// its key-1 broadcast carried before this screen's handler was there.
		if (getIntent().hasExtra("Method"))
		{
			Message push = homeHandler.obtainMessage();
			push.getData().putInt("Method", getIntent().getIntExtra("Method", 0));
			push.getData().putLong("MessageID", getIntent().getLongExtra("MsgID", 0L));
			homeHandler.sendMessage(push);
		}
	}

	public void showUpdate(long MessageID)
	{
		Helper.Debug(TAG,"升级提示");
		EAppInfo appinfo = AppInfo.getInstance(this).getItem();
		String InstallChannel = app.getMetaData("InstallChannel");
		int versionCode = Fetch.getPackageInfo(this).versionCode;
		// A version at or below DeprecatedVer gets the deprecation prompt, e.g. versionCode 12
		// with DeprecatedVer 12. Any newer version gets the normal update check, except channels
		// whose name contains the marker below.
		if(versionCode <=appinfo.DeprecatedVer)
		{
			Helper.Debug(TAG, "版本过期");
			UpdateManager.getInstance(this).showDeprecated(appinfo, app.getUpdateInfo());
		} else if (!InstallChannel.contains("XiaoMi"))
		{
			Helper.Debug(TAG, "检查更新");
			UpdateManager.getInstance(this).checkUpdate(app.getUpdateInfo(), false, false);
		}
	}

	BroadcastReceiver connectionReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Helper.Debug(TAG, "收到广播");
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				Helper.Debug(TAG, "收到网络状态消息广播");
				NetworkHelper.isNetworkConnected(context);
			}
		}
	};

	private String actionName;
	private String method;



	private void ShowNotice(long MsgID)
	{
		Fetch.Debug(TAG, "显示通知");

		final ChatMessage _chatmsg = ChatMessage.getInstance(this);
		EChatMessage model = _chatmsg.getItem(MsgID);
		// Notices reuse the LogoutAlert field, so while a logout or another notice dialog is
		// showing, a new notice is dropped and only one prompt is ever visible.
		if (model == null || (LogoutAlert != null && LogoutAlert.isShowing()))
		{
			return;//只能同时弹出一个提示
		}
		boolean _yes_call = false;
		boolean _no_call = false;

		String _yes_text = "";
		String _no_text = "";

		try
		{
			_yes_text = JsonUtils.getString(model.Data, "yes_text");
			_no_text = JsonUtils.getString(model.Data, "no_text");

			// These go into fields, not locals, because the button listeners read them at click
			// time.
			actionName = JsonUtils.getString(model.Data, "controller");
			method = JsonUtils.getString(model.Data, "method");
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}

		// Missing or empty values fall back to the "message" controller and the "callback" method.
		actionName = TextUtils.isEmpty(actionName) ? "message" : actionName;
		method = TextUtils.isEmpty(method) ? "callback" : method;

		try
		{
			if (model.Data != null)
			{
				// An absent or null key counts as false.
				_yes_call = model.Data.isNull("yes_call") ? false : model.Data.getBoolean("yes_call");
				_no_call = model.Data.isNull("no_call") ? false : model.Data.getBoolean("no_call");
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		LogoutAlert = Alert.create(this, model.Title, "", false);
		logoutPrompt = false;
		LogoutAlert.setContent(Html.fromHtml(model.Body));

		// Two buttons appear only when both yes_call and no_call are true. Otherwise a single
		// acknowledge button is shown, and it sends no callback.
		if (_yes_call && _no_call)
		{
			LogoutAlert.setLeftButtonText(TextUtils.isEmpty(_yes_text) ? "确定" :  _yes_text);
			LogoutAlert.setLeftButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogoutAlert.dismiss();
					_chatmsg.CallBackThread(actionName, method, app.getUserID(), MsgID, "yes");
				}
			});
			LogoutAlert.setRightButtonText(TextUtils.isEmpty(_no_text) ? "取消" :  _no_text);
			LogoutAlert.setRightButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogoutAlert.dismiss();
					_chatmsg.CallBackThread(actionName, method, app.getUserID(), MsgID, "no");
				}
			});
		} else
		{
			LogoutAlert.setLeftButtonText(TextUtils.isEmpty(_yes_text) ? "我知道了" : _yes_text);
			LogoutAlert.setLeftButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogoutAlert.dismiss();
				}
			});
		}

		LogoutAlert.show();

	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}


	@Override
	protected void onDestroy()
	{
		// The heartbeat is stopped before super.onDestroy, matching its start in onCreate.
		PollingUtils.stopPollingService(this,HeartbeatService.class,HeartbeatService.class.getName());
		super.onDestroy();
		Helper.Debug(TAG, "onDestroy");
		if (loading != null && loading.isShowing())
		{
			loading.dismiss();
		}
		if (alert != null && alert.isShowing()) alert.dismiss();

		if (LogoutAlert != null && LogoutAlert.isShowing()) LogoutAlert.dismiss();

		unregisterReceiver(connectionReceiver);
		app.removeHandler(2L, 0L);
		app.removeHandler(1L, 1L);
		app.removeHandler(8L, -1L);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any returning activity closes the loading dialog. Result code 5102 also refreshes the
		// badges.
		if (loading != null && loading.isShowing()) loading.dismiss();

		if (resultCode == 5102)
		{
			//重新加载消息状态
			LoadMessageStatus();
		}
	}

	public void ShowLoading(boolean isShow, String message)
	{
		// The dialog is rebuilt lazily in case it was never created.
		if (loading == null)
		{
			loading = new LoadingDialog(this, getString(R.string.loading));
			loading.setlayoutId(R.layout.tips_loading_small);
		}
		if (isShow)
		{
			// An empty message keeps the dialog's previous text.
			if (!TextUtils.isEmpty(message))
			{
				loading.setText(message);
			}
			loading.show();
		} else
		{
			loading.dismiss();
		}
	}

	private int getUserType()
	{
		int dut = default_shp.getInt("UserType", 0);
		int UserType = user_shp.getInt("UserType", 0);
		if (UserType == 0)
		{
			UserType = UserModel.UserType;
		}
		if (UserType < 1)
		{
			UserType = dut;
		}
		return UserType;
	}

	private void InitUser()
	{
		// setContentView must run before the ViewHolder is built, because its lookups go through
		// findViewById on this layout.
		setContentView(R.layout.user_main);
		fragmentIndex = new FragmentIndex();
		// The order of this list sets the tab indices that SetIndex uses elsewhere: index 0 is
		// FragmentIndex.
		fragments.add(fragmentIndex);
		fragments.add(new FragmentOrderList());
		fragments.add(new FragmentOrderListFree());
		fragments.add(new FragmentProfile());

		rgs = (RadioGroup) findViewById(R.id.main_tab_group);
		tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content, rgs);

		holder = new ViewHolder();
		//读取消息阅读数量
		LoadMessageStatus();
	}

	/**
	 * 加载消息状态
	 */
	private void LoadMessageStatus()
	{
		long count = Task.getInstance(this).getNewMsgCount(app.getUserid(), 0, 2);
		long count5 = Task.getInstance(this).getNewMsgCount(app.getUserid(), 0, 1);
		// Only dots 1, 3 and 5 are set here, all among the buttons ViewHolder binds.
		holder.setDot(1, count > 0);
		holder.setDot(5, count5 > 0);

		holder.setDot(3, session.getNewCount(app.getUserID(), 5) > 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bool;

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed here without calling super, so the default handling that would
			// close the activity never runs; every path returns false.
			if (tabAdapter.getCurrentTab() <= 0)
			{

				// 两次返回键间隔小于2秒则移到后台
				long currentTime = System.currentTimeMillis();
				// touchTime starts at 0, so the first press always shows the toast. A second press
				// within waitTime moves the task back, e.g. presses at 10000 and 11500 ms differ
				// by 1500 < 2000.
				if ((currentTime - touchTime) >= waitTime)
				{
					//如果没有点过退出键。
					Toast.makeText(this, "再按一次返回桌面", Toast.LENGTH_SHORT).show();
					touchTime = currentTime;

				} else
				{
					// 直接移到后台
					moveTaskToBack(true);
				}

				bool = false;
			} else
			{
				//返回上一个标签页
				tabAdapter.SetIndex(tabAdapter.prevId == tabAdapter.getCurrentTab() ? 0 : tabAdapter.prevId);
				bool = false;
			}
		} else
		{
			bool = super.onKeyDown(keyCode, event);
		}
		return bool;
	}


	long waitTime = 2000;
	long touchTime = 0;


	/**
	 * Only foot_btn0, 1, 3 and 5 are looked up. setDot for 2 or 4 refers to fields this
	 * constructor leaves unset.
	 */
	class ViewHolder
	{
		RadioButton foot_btn0;
		RadioButton foot_btn1;
		RadioButton foot_btn2;
		RadioButton foot_btn3;
		RadioButton foot_btn4;
		RadioButton foot_btn5;


		public ViewHolder()
		{
			foot_btn0 = (RadioButton) findViewById(R.id.foot_btn0);
			foot_btn1 = (RadioButton) findViewById(R.id.foot_btn1);
			foot_btn3 = (RadioButton) findViewById(R.id.foot_btn3);
			foot_btn5 = (RadioButton) findViewById(R.id.foot_btn5);
		}

		public void setDot(int id, boolean val)
		{
			switch (id)
			{
				case 0:
					foot_btn0.setCompoundDrawablesWithIntrinsicBounds(0, val ? R.drawable.foot_btn_dot_0 : R.drawable.foot_btn_0, 0, 0);
					break;

				case 1:
					foot_btn1.setCompoundDrawablesWithIntrinsicBounds(0, val ? R.drawable.foot_btn_dot_1 : R.drawable.foot_btn_1, 0, 0);
					break;
				case 2:
					foot_btn2.setCompoundDrawablesWithIntrinsicBounds(0, val ? R.drawable.foot_btn_dot_2 : R.drawable.foot_btn_2, 0, 0);
					break;
				case 3:
					foot_btn3.setCompoundDrawablesWithIntrinsicBounds(0, val ? R.drawable.foot_btn_dot_3 : R.drawable.foot_btn_3, 0, 0);
					break;
				case 4:
					foot_btn4.setCompoundDrawablesWithIntrinsicBounds(0, val ? R.drawable.foot_btn_dot_4 : R.drawable.foot_btn_4, 0, 0);
					break;
				case 5:
					foot_btn5.setCompoundDrawablesWithIntrinsicBounds(0, val ? R.drawable.foot_btn_dot_5 : R.drawable.foot_btn_5, 0, 0);
					break;
			}

		}
	}


	/**
	 * 设置主页消息接收器
	 */
	static class MessageHandler extends Handler
	{

		WeakReference<MainActivity> mActivity;

		MessageHandler(MainActivity activity)
		{
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			MainActivity activity = mActivity.get();
			activity.LoadMessageStatus();
		}
	}


	/**
	 * 设置主页广播消息接收器
	 */
	static class HomeHandler extends Handler
	{
		WeakReference<MainActivity> mActivity;

		HomeHandler(MainActivity activity)
		{
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Helper.Debug(TAG, "收到Home广播消息");
			MainActivity activity = mActivity.get();
			Bundle bun = msg.getData();
			if (bun.get("Method") != null) //是否包含变量Method
			{
				int Method = bun.getInt("Method");
				long MessageID = bun.getLong("MessageID",0);
				// The loop body runs exactly once; the break after the switch leaves it.
				while (true)
				{
					switch (Method)
					{
						case 1005:
							activity.app.ReInitData();
							break;
						case 1007: //退出
							activity.ShowLogout(MessageID);
							break;
						case 2201:
							activity.ShowNotice(MessageID);
							break;
						case 1009:
							activity.showUpdate(MessageID);
							break;
						case 2001:
							activity.tabAdapter.SetIndex(bun.getInt("index"));
							break;
						case 2005:
							activity.finish();
							break;
						default:
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * 设置任务管理器的消息事件
	 */
	static class TaskHandler extends Handler
	{
		WeakReference<MainActivity> mActivity;

		TaskHandler(MainActivity activity)
		{
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			MainActivity activity = mActivity.get();
			Bundle bun = msg.getData();
			if (bun.get("Method") != null) //是否包含变量Method
			{
				int Method = bun.getInt("Method");
				int PageID = -1;
				while (true)
				{
					switch (Method)
					{
						case 2001: //设置首页索引
						{
							PageID = bun.getInt("PageID");
							// PageID is compared with layout resource ids. user_main selects tab
							// 0, find_lawyer_step1 selects tab 2, and any other id is ignored.
							switch (PageID)
							{
								case R.layout.user_main:
									activity.tabAdapter.SetIndex(0);
								break;
								case R.layout.find_lawyer_step1:
									activity.tabAdapter.SetIndex(2);
									break;
								default:

									break;
							}
						}
						break;
						case 2005:
							activity.finish();
							break;
						case 2004: //打开网页
						{
							Intent intent = new Intent(activity, WebViewActivity.class);
							intent.putExtra("Url", bun.getString("Url"));
							// UseCache defaults to true when the bundle has no such key.
							intent.putExtra("UseCache",bun.get("UseCache")==null?true:bun.getBoolean("UseCache"));
							activity.startActivity(intent);
						}
						break;
						default:
							break;
					}
					break;
				}
			}
		}
	}

	private class GpsLocationListener implements Gps.OnGpsLocationListener
	{
		@Override
		public void onLocationChanged(final Location location)
		{
			if (location != null)
			{
				// Geocoding runs off the main thread. The city name is only logged.
				new AsyncTask<Void, Void, String>()
				{
					@Override
					protected String doInBackground(Void... params)
					{
						String cityName = Gps.getLocation(location);
						return cityName;
					}

					@Override
					protected void onPostExecute(String result)
					{
						Fetch.Debug(TAG, result);
					}

					@Override
					protected void onCancelled()
					{
					}
				}.execute();
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			Fetch.Debug("onProviderDisabled", provider);
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			Fetch.Debug("onProviderEnabled", provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			Fetch.Debug("onStatusChanged", provider + ";" + status);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		Fetch.Debug(TAG, "保存状态");
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		Fetch.Debug(TAG, "恢复状态");
	}
}
