/*
 * Support-library counterpart of BaseActivity for fragments. onCreate takes the application, the
 * HttpUtils singleton, a new UserInfo and a loading dialog from the hosting activity, so it needs
 * the fragment attached. GoTo wraps a request with an optional loading dialog. On failure it
 * passes the error on and then offers a retry Alert that sends the same request again, but only
 * while the fragment is resumed. onResume and onPause keep that flag, and onDestroy dismisses both
 * the dialog and the alert.
 */
package com.mellatra.lawyer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.MyApplication;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.widget.Alert;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TipsToast;

import org.apache.http.Header;

public class BaseFragment extends Fragment {

	/**
	 * Finishes the whole hosting activity, not just this fragment.
	 */
	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			getActivity().finish();
		}
	}
	/**
	 * Opens AboutActivity with a plain intent, without the CLEAR_TOP flag that
	 * AboutActivity.createIntent adds.
	 */
	public class HomeAction extends ActionBar.AbstractAction {

		public HomeAction() {
			super(R.drawable.icon_logo3);
		}

		@Override
		public void performAction(View view) {
			Intent intent = new Intent(getActivity(),AboutActivity.class);
			startActivity(intent);
		}
	}
	
	public class ShareAction extends ActionBar.AbstractAction{
		public ShareAction() {
			 super(R.drawable.icon_share72);
		}
		@Override
		public void performAction(View view) {
			Fetch.getUMSocialService(getActivity(), getString(R.string.app_name), "", "", 0).openShare(getActivity(), false);
		}
	}
	
	/**
	 * Static and separate from BaseActivity's toast. It is first created with the application
	 * context.
	 */
	private static TipsToast tipsToast;
	
	public MyApplication app;
	public String SessionID;
	public String PageName = "默认Fragment";
	public SharedPreferences default_shp;
	public SharedPreferences user_shp;
	public UserInfo userinfo;
	public LoadingDialog loading;
	public HttpUtils httpUtils;
	public DisplayImageOptions HeadOptions = Config.getHeadOption();
	public DisplayImageOptions ImageOptions =  Config.getImageOption();
	protected Alert alert;
	public Object DialogLockObject = new Object();
	/**
	 * True between onResume and onPause; reGoTo reads it so that no retry alert appears while the
	 * fragment is not in the foreground.
	 */
	private boolean isRunning;
	
	public void closeInput() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && getActivity().getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each fragment builds its own UserInfo, while BaseActivity uses the shared instance.
		userinfo = new UserInfo(getActivity());
		app = (MyApplication) getActivity().getApplication();
		httpUtils = HttpUtils.getInstance(getActivity());
		loading = new LoadingDialog(getActivity());
		// Unlike the activity version, this reload does not build a UserModel.
		ReLoadSharedPreferences();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideLoading();
		hideAlert();
	}

	public void hideAlert() {
		try {
			if (alert != null && alert.isShowing()) {
				alert.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isRunning = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isRunning = false;
	}

	public void ReLoadSharedPreferences() {
		user_shp = getActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		default_shp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionID = user_shp.getString("SessionID", "");
	}

	protected void showMessage(String message) {
		// Skips the toast when the fragment is detached and getActivity returns null.
		if (message != null && getActivity() != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	public void SendMessage(long key, Bundle data) {
		app.SendMessage(key, data);
	}

	public void doOpenUrl(String Url) {
		doOpenUrl(Url, true);
	}

	public void doOpenUrl(String Url, Boolean UseCache) {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("Url", Url);
		intent.putExtra("UseCache", UseCache);
		// NEW_TASK is set here but not in the activity version of this method.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void doSelectItems(String title, String[] items, int selectIndex,
			DialogInterface.OnClickListener ClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setSingleChoiceItems(items, selectIndex, ClickListener);
		builder.show();
	}
	public void showTips(int iconResId, String tips) {
		if (tipsToast != null) {
            if (Build.VERSION.SDK_INT < 14) {
                tipsToast.cancel();
            }
        } else {
        	tipsToast = TipsToast.makeText_2(getActivity().getApplicationContext(), tips, Toast.LENGTH_LONG);
        }
        tipsToast.show();
        tipsToast.setIcon(iconResId);
        tipsToast.setText(tips);
	}

	/**
	 * Errors while showing, such as a window that cannot be added, are only printed.
	 */
	protected void showLoading(String text) {
		try {
			loading.setText(text);
			loading.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void hideLoading() {
		try {
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows the loading dialog by default.
	 */
	public void GoTo(Api api, RequestParams data, ResponseHandler hander) {
		GoTo(api, data,true,hander);
	}

	public void GoTo(final Api api,final RequestParams data,
			final boolean showLoading,final ResponseHandler hander) {
		// A null api and an empty uri both report a 404 failure with an "uri is empty" exception.
		// With a null handler, nothing happens at all.
		if (api == null) {
			if(hander!=null){
				hander.onFailure(404, null, null, new Exception("uri is empty"));
			}
			return;
		}
		if (TextUtils.isEmpty(api.getUri())) {
			if(hander!=null){
				hander.onFailure(404, null, null, new Exception("uri is empty"));
			}
		}else {
			try {
				httpUtils.get(api, data,new ResponseHandler() {
					
					@Override
					public void onNext(Next next) {
						// showLoading only controls the dialog; the handler receives the callbacks
						// either way.
						if(showLoading) {
							hideLoading();
						}
						if(hander!=null){
							hander.onNext(next);
						}
					}
					
					@Override
					public void onStart() {
						if(showLoading) {
							showLoading("请稍候...");
						}
						if(hander!=null){
							hander.onStart();
						}
					}
					
					@Override
					public void onSuccess(Response response, String content) {
						if(showLoading) {
							hideLoading();
						}
						if(hander!=null){
							hander.onSuccess(response,content);
						}
					}
					
					@Override
					public void onSuccess(Response response, String content, String url) {
						if(showLoading) {
							hideLoading();
						}
						if(hander!=null){
							hander.onSuccess(response,content, url);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if(showLoading) {
							hideLoading();
						}
						if(hander!=null){
							hander.onFailure(statusCode, headers, responseBody, error);
						}
						// The caller's onFailure runs before the retry prompt, so a retry later
						// brings a fresh onStart and new ending callbacks to the same handler.
						reGoTo(api, data, hander);
					}
				});
			}  catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * If an alert is already showing, nothing is done, so failures that happen together produce
	 * one prompt. If the fragment is paused, there is no prompt and no retry.
	 */
	private void reGoTo(final Api api,final RequestParams data,final ResponseHandler hander) {
		if(alert != null && alert.isShowing()){
 		}else if (isRunning){
 			alert = Alert.getInstance(getActivity());
 			alert.setTitle("网络异常");
			alert.setContent(getString(R.string.network_connection_failure));
 			alert.setOnClickListener(new Alert.OnClickListener() {
 				
 				@Override
 				public void onRightClick(Alert sender, View v) {
 					// The right button dismisses the prompt and ends the exchange with the
 					// handler's onCancel.
 					sender.dismiss();
 					if(hander!=null){
 						hander.onCancel();
					}
 				}
 				
 				@Override
 				public void onLeftClick(Alert sender, View v) {
 					sender.dismiss();
 					// Retry goes through the three-argument GoTo, so the loading dialog is shown
 					// even if the first call passed showLoading false. A further failure can open
 					// a new prompt.
 					GoTo(api, data, hander);
 				}

 			});
 			alert.setLeftText("重试");
 			alert.show();
 		}
	}

}
