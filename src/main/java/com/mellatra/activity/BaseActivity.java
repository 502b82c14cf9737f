/*
 * Shared base for the app's screens. On creation it loads the UserInfo and default preferences,
 * obtains the HttpUtils instance and a loading dialog, and mirrors the auto-login setting.
 * Subclasses then use its helpers for toasts and icon tips, for opening pages in WebViewActivity,
 * and for sending Bundles to the handlers the application holds under a key. GoTo requests keep
 * the loading dialog up until their first result callback arrives. onDestroy dismisses that dialog
 * so it does not outlive the screen.
 */
package com.mellatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.Helper;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TipsToast;

import org.apache.http.Header;

public class BaseActivity extends Activity {
	protected String TAG = BaseActivity.class.getName();
	public String PageName = "BaseActivity";

	public DisplayImageOptions HeadOptions = Config.getHeadOption();
	public DisplayImageOptions ImageOptions = Config.getImageOption();

	/**
	 * Home action for the custom action bar; tapping it finishes the current screen.
	 */
	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			finish();
		}

	}

	public void closeInput() {
		InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (manager != null) {
			if (getCurrentFocus() != null) {
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
			}
		}
	}

	/**
	 * A view's tag is true only after a successful load; start, failure and cancel all set it to
	 * false, so code reading the tag can tell whether the image is in place.
	 */
	public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			if (view != null) {
				view.setTag(false);
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (view != null) {
				view.setTag(false);
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (view != null) {
				view.setTag(true);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			if (view != null) {
				view.setTag(false);
			}
		}
	};

	public void doOpenUrl(String Url) {
		doOpenUrl(Url, true);
	}

	/**
	 * UseCache travels as an intent extra for WebViewActivity to read; the one-argument form
	 * passes true.
	 */
	public void doOpenUrl(String Url, Boolean UseCache) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("Url", Url);
		intent.putExtra("UseCache", UseCache);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Copies AutoLogin from the default preferences into UserInfo, and when it is on also sets
	 * SavePassword to true; an off value leaves SavePassword untouched. Needs
	 * ReLoadSharedPreferences to have run first, since it reads both preference objects.
	 */
	private void InitSetting() {
		app = (MyApplication) getApplication();
		SharedPreferences.Editor editor = user_shp.edit();
		editor.putBoolean("AutoLogin", default_shp.getBoolean("AutoLogin", false));
		if (default_shp.getBoolean("AutoLogin", false)) {
			editor.putBoolean("SavePassword", true);
		}
		editor.commit();
	}

	public void ReLoadSharedPreferences() {
		user_shp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		default_shp = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to an empty string when no session has been stored.
		SessionID = user_shp.getString("SessionID", "");
	}

	public String SessionID;
	public SharedPreferences user_shp, default_shp;
	public MyApplication app;
	protected HttpUtils httpUtils;
	protected LoadingDialog loading;

	protected void showMessage(String message) {
		if (message != null)
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before InitSetting, which reads the two preference objects assigned here.
		ReLoadSharedPreferences();

		httpUtils = HttpUtils.getInstance(this);
		loading = new LoadingDialog(this);
		InitSetting();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideLoading();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 发送
	 * 
	 * @param key
	 * @param data
	 */
	public void SendMessage(long key, Bundle data) {
		// Each handler gets its own Message carrying the same Bundle, posted with a 100 ms delay.
		for (Handler handler : app.getHandler(key)) {
			Message msg = new Message();
			msg.setData(data);
			handler.sendMessageDelayed(msg, 100);
		}
	}

	/**
	 * Static, so one tips toast is reused by every screen; it is created with the first tips text,
	 * and each later call replaces its icon and text.
	 */
	private static TipsToast tipsToast;

	public void showTips(int iconResId, String tips) {
		if (tipsToast != null) {
			// Below API level 14 the existing toast is cancelled before it is shown again.
			if (Build.VERSION.SDK_INT < 14)
				tipsToast.cancel();
		} else {
			tipsToast = TipsToast.makeText_2(getApplication().getBaseContext(), tips, 1);
		}

		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}

	/**
	 * 错误提示
	 * 
	 * @param msg
	 */
	public void showError(String msg) {
		showTips(R.drawable.tips_error, msg);
	}

	public void showSuccess(String msg) {
		showTips(R.drawable.tips_smile, msg);
	}

	private void hideLoading() {
		try {
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * goto请求
	 * 
	 * @param hander
	 */
	public void GoTo(String uri, final ResponseHandler hander) {

		// An empty uri sends no request; it is only logged.
		if (TextUtils.isEmpty(uri)) {
			Helper.Debug(TAG, "Uri 为空");
		} else {
			try {
				// The wrapper shows the loading dialog on start, hides it on every result or
				// failure callback, and forwards each callback to hander when one is given;
				// failures also show the network error tip.
				httpUtils.get("goto", uri, null, true, new ResponseHandler() {

					@Override
					public void onStart() {
						if (loading != null) {
							loading.setText("请稍候...");
							loading.show();
						}
						if (hander != null) {
							hander.onStart();

						}
					}

					@Override
					public void onNext(Next next) {
						hideLoading();
						if (hander != null) {
							hander.onNext(next);
						}

					}

					@Override
					public void onSuccess(Response response, String responseBody) {
						hideLoading();
						if (hander != null) {
							hander.onSuccess(response, responseBody);
						}
					}

					@Override
					public void onSuccess(Response response, String responseBody, String uri) {
						hideLoading();
						if (hander != null) {
							hander.onSuccess(response, responseBody, uri);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						hideLoading();
						if (hander != null) {
							hander.onFailure(statusCode, headers, responseBody, error);
						}

						showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
