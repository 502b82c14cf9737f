/*
 * Base for the app's activities. onCreate wires up the application object, the shared helper
 * singletons and a loading dialog, then reloads preferences into the session fields that
 * subclasses read. Subclasses then use the helpers for web pages, toasts, dialogs and GoTo, which
 * shows the loading dialog while a request runs and passes the callbacks on to the caller's
 * handler. MyAlertDialogFragment sends its buttons back to the doOk and doCancel hooks. The tips
 * toast is static, so one instance is reused across all activities of this class.
 */
package com.mellatra.lawyer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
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
import com.mellatra.activity.WebViewActivity;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.EntryUtils;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Helper;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TipsToast;

import org.apache.http.Header;

public class BaseActivity extends Activity {
	/**
	 * Title and message go in the arguments bundle, so they survive if the system recreates the
	 * fragment. Both buttons cast the host to BaseActivity, so the fragment must only be shown
	 * from a BaseActivity subclass.
	 */
	@SuppressLint("NewApi")
	public static class MyAlertDialogFragment extends DialogFragment {

		public static MyAlertDialogFragment newInstance(String title,
				String message) {
			MyAlertDialogFragment frag = new MyAlertDialogFragment();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle saveInstanceState) {
			String title = getArguments().getString("title");
			String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity()).setMessage(message)
					.setTitle(title)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((BaseActivity) getActivity()).doOk();
						}
					})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									((BaseActivity) getActivity()).doCancel();
								}
							}).create();
		}

	}

	/**
	 * Action bar icon that finishes the hosting activity, so the user returns to the screen below
	 * it in the task.
	 */
	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			BaseActivity.this.finish();
		}
	}
	
	/**
	 * Shared by every BaseActivity instance and created once with the application's base context,
	 * so it does not hold on to a single activity.
	 */
	private static TipsToast tipsToast;
	
	public MyApplication app;
	public String SessionID;
	public DisplayImageOptions HeadOptions = Config.getHeadOption();
	public DisplayImageOptions ImageOptions = Config.getImageOption();

	public SharedPreferences default_shp;
	public SharedPreferences user_shp;
	public EUserInfo UserModel;
	public UserInfo userinfo;
	public LoadingDialog loading;
	public HttpUtils httpUtils;
	public EntryUtils entryUtils;
	protected String TAG = BaseActivity.class.getSimpleName();
	public String PageName = "默认Activity";
	
	 /**
	  * Records in the view's tag whether its image finished loading. The tag is true only after
	  * onLoadingComplete and false while loading starts, fails or is cancelled. Any other tag set
	  * on the same view is overwritten.
	  */
	 public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		 @Override
         public void onLoadingCancelled(String imageUri, View view) {
			 if (view!=null) {
				 view.setTag(false);
			}
         }

		 @Override
         public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			 if (view!=null) {
				 view.setTag(true);
			}
         }

		 @Override
         public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			 if (view!=null) {
				 view.setTag(false);
			}
         }

		 @Override
         public void onLoadingStarted(String imageUri, View view) {
			 if (view!=null) {
				 view.setTag(false);
			}
         }
     };
     
	
	/**
	 * Hides the keyboard for the focused view. If nothing has focus it does nothing, and any
	 * exception is only printed.
	 */
	public void closeInput() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void ShowWelcome() {
		Intent intent = new Intent(getApplicationContext(), LaunchActivity.class);
		startActivity(intent);
	}

	public void SendMessage(long key, int Method) {
		app.SendMessage(key, Method);
	}

	public void SendMessage(long key, Bundle data) {
		app.SendMessage(key, data);
	}

	public void doOpenUrl(String Url) {
		doOpenUrl(Url, true);
	}

	public void doOpenUrl(String Url, Boolean UseCache) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("Url", Url);
		intent.putExtra("UseCache", UseCache);
		startActivity(intent);
	}

	/**
	 * Copies AutoLogin from the default preferences into the UserInfo file. When AutoLogin is on,
	 * SavePassword is also forced to true; when it is off, SavePassword is left unchanged. commit
	 * writes synchronously before onCreate continues.
	 */
	private void InitSetting() {
		this.ReLoadSharedPreferences();
		SharedPreferences.Editor editor = user_shp.edit();
		editor.putBoolean("AutoLogin", default_shp.getBoolean("AutoLogin", false));
		if (default_shp.getBoolean("AutoLogin", false)) {
			editor.putBoolean("SavePassword", true);
		}
		editor.commit();
	}

	/**
	 * Rereads both preference files. SessionID falls back to an empty string when none is stored,
	 * and UserModel is rebuilt from the UserInfo file, so call this again after those preferences
	 * change.
	 */
	public void ReLoadSharedPreferences() {
		user_shp = this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		default_shp = PreferenceManager.getDefaultSharedPreferences(this);
		SessionID = user_shp.getString("SessionID", "");
		UserModel = new EUserInfo(user_shp);
	}

	public EUserInfo getUserInfo(int userid) {
		return userinfo.getItem(userid);
	}

	public void Logout() {
		this.app.Logout(1006);
	}

	/**
	 * A null message is ignored. The application context lets the toast outlive this activity.
	 */
	protected void showMessage(String message) {
		if (message != null) {
			Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Helper.Debug(TAG, "onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		Helper.Debug(TAG, "onRestoreInstanceState");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application and helpers are set before InitSetting, and InitSetting loads the
		// preference fields that subclasses use after super.onCreate returns.
		app = (MyApplication) this.getApplication();
		userinfo = UserInfo.getInstance(this);
		httpUtils = HttpUtils.getInstance(this);
		loading = new LoadingDialog(this);
		InitSetting();
		
		entryUtils = EntryUtils.getInstance(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every start, including a return from the background. When the app reports a
		// new version and the launching intent carries an ApiKey extra, that key is requested with
		// the shared response handler of HttpUtils.
		if (app.isNewVersion()) {
			String ApiKey = getIntent().getStringExtra("ApiKey");
			if (!TextUtils.isEmpty(ApiKey)) {
				httpUtils.get(ApiKey, null, httpUtils.responseHandler);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed here.
		if (loading!=null&&loading.isShowing()) {
			loading.dismiss();
		}
	}

	/**
	 * Shown with the tag "dialog"; its buttons call doOk and doCancel on this activity.
	 */
	@SuppressLint("NewApi")
	void showMessage(String title, String message) {
		DialogFragment newFragment = MyAlertDialogFragment.newInstance(title,
				message);
		newFragment.show(getFragmentManager(), "dialog");
	}

	/**
	 * Empty hooks that subclasses override to react to MyAlertDialogFragment's buttons.
	 */
	public void doOk() {
		
	}

	public void doCancel() {
		
	}

	/**
	 * selectIndex is the item checked at first. A single-choice list does not dismiss on
	 * selection, so ClickListener must close the dialog itself.
	 */
	public void doSelectItems(String title, String[] items, int selectIndex,
			DialogInterface.OnClickListener ClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setSingleChoiceItems(items, selectIndex, ClickListener);
		builder.show();
	}

	/**
	 * Reuses the static toast. Below API 14 the previous one is cancelled first. The text given at
	 * creation applies only to the first call, so icon and text are set again on every call.
	 */
	public void showTips(int iconResId, String tips) {
		if (tipsToast != null) {
            if (Build.VERSION.SDK_INT < 14) {
                tipsToast.cancel();
            }
        } else {
        	tipsToast = TipsToast.makeText_2(getApplication().getBaseContext(), tips, Toast.LENGTH_LONG);
        }
        tipsToast.show();
        tipsToast.setIcon(iconResId);
        tipsToast.setText(tips);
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
	 * An empty uri is only logged, and the handler gets no callback. Otherwise the request is sent
	 * as "goto" with the wrapper below.
	 */
	public void GoTo(String uri,final ResponseHandler hander ) {
		if (TextUtils.isEmpty(uri)) {
			Helper.Debug(TAG, "Uri 为空");
		}else {
			try {
				httpUtils.get("goto", uri, null,true,new ResponseHandler() {
					
					@Override
					public void onNext(Next next) {
						hideLoading();
						if(hander!=null){
							hander.onNext(next);
						}
					}
					@Override
					public void onStart() {
						// The loading dialog opens with "Please wait..." before the caller's
						// onStart runs. Each ending callback below hides it before passing the
						// call on.
						if (loading != null) {
							loading.setText("请稍候...");
							loading.show();
						}
						if(hander!=null){
							hander.onStart();
						}
					}
					
					@Override
					public void onSuccess(Response response, String content) {
						hideLoading();
						if(hander!=null){
							hander.onSuccess(response,content);
						}
					}
					
					@Override
					public void onSuccess(Response response, String content, String url) {
						hideLoading();
						if(hander!=null){
							hander.onSuccess(response,content,url);
						}
					}

					@Override
					public void onFailure(int statusCode,Header[] headers, byte[] responseBody, Throwable error) {
						hideLoading();
						if(hander!=null){
							hander.onFailure(statusCode,headers,responseBody,error);
						}
						// The network-failure tip is shown after the caller's onFailure, whether
						// or not a handler was given.
						showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
					}
				});

			} catch (Exception e) {
				// An exception thrown while starting the request is only printed, and the handler
				// is not told.
				e.printStackTrace();
			}
		}
	
	}

}
