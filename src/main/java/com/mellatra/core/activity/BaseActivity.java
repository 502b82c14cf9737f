/*
 * Base screen that sets up the shared helpers in onCreate and routes network requests through
 * HttpUtils. Each request shows a loading dialog on start, hides it on any result and forwards
 * every callback to the caller's handler. On failure it offers a retry alert that sends the same
 * request again, but only while the screen is resumed, as tracked by isRunning between onResume
 * and onPause. It also shows icon toasts through one static TipsToast shared by all screens, holds
 * the image loader options from Config, and dismisses its dialogs on destroy.
 */
package com.mellatra.core.activity;

import android.support.v4.app.FragmentActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellatra.core.BaseApplication;
import com.mellatra.core.Config;
import com.mellatra.core.EntryUtils;
import com.mellatra.core.R;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.widget.Alert;
import com.mellatra.core.widget.LoadingDialog;
import com.mellatra.core.widget.TipsToast;

import org.apache.http.Header;

public class BaseActivity extends FragmentActivity {

	private String tag = BaseActivity.class.getSimpleName();
	private String pageName;
	protected Alert alert;
	protected LoadingDialog loading;

	/**
	 * Static, so all activities reuse one toast; it is created from the application's base
	 * context, not from an activity.
	 */
	private static TipsToast tipsToast;
	
	protected BaseApplication app;
	protected HttpUtils httpUtils;
	protected SpUtils  spUtils;
	public EntryUtils entryUtils;
	
	public ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * These initializers run when the object is built, before onCreate, and take Config's lazily
	 * built shared options.
	 */
	public DisplayImageOptions HeadOption = Config.getHeadOption();
	public DisplayImageOptions ImageOption = Config.getImageOption();
	private boolean isRunning;
	
	/**
	 * A view's tag reads true only after its image has finished loading; starting, failing or
	 * cancelling sets it to false.
	 */
	public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingCancelled(String arg0, View view) {
 			if(view!=null)
				view.setTag(false);
		}

		@Override
		public void onLoadingComplete(String arg0, View view, Bitmap arg2) {
			if(view!=null)
				view.setTag(true);
 		}

		@Override
		public void onLoadingFailed(String arg0, View view, FailReason arg2) {
			if(view!=null)
				view.setTag(false);
 		}

		@Override
		public void onLoadingStarted(String arg0, View view) {
 			if(view!=null)
				view.setTag(false);
 		}
	};

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses must call super.onCreate before using these helpers, since every one is null
		// until this runs.
		httpUtils = HttpUtils.getInstance(this);
		app=BaseApplication.getInstance(this);
		loading = new LoadingDialog(this);
		spUtils=SpUtils.getInstance(this);
		entryUtils = EntryUtils.getInstance(this);
 	}

	@Override
	protected void onResume() {
		super.onResume();
		// isRunning is true only between onResume and onPause; reGoTo checks it so a paused screen
		// shows no retry alert.
		isRunning=true;
 	}

	@Override
	 protected void onPause() {
		 super.onPause();
		 isRunning=false;
	 }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dialogs are dismissed here so their windows do not outlive the activity.
		hideLoading();
		if (alert != null && alert.isShowing())
			alert.dismiss();
	}

	protected void showLoading(String text) {
		// Any exception from setting the text or showing the dialog is printed and ignored.
		try {
			loading.setText(text);
			loading.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void hideLoading() {
		try {
			if (loading != null && loading.isShowing())
				loading.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void showTips(int iconResId,String tips){
		
		// Before Ice Cream Sandwich an existing toast is cancelled before it is shown again; on
		// first use it is created with the current text.
		if(tipsToast != null){
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				tipsToast.cancel();
			}
		}else{
			tipsToast = TipsToast.makeText_2(this.getApplication()
					.getBaseContext(), tips, 1);
		}
		// The icon and text are set after show, on the same toast object.
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}
	
	public void showError(String msg){
		showTips(R.drawable.tips_error, msg);
	}
	public void showSuccess(String msg){
		showTips(R.drawable.tips_smile, msg);
	}
	
	public void closeInput() {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// When no view has focus there is no window token to use, so nothing happens.
			if (inputMethodManager != null && getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void showMessage(String message) {
		if (message != null) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	public void GoTo(String uri, RequestParams data, ResponseHandler hander) {
		// Defaults to the "get" method.
		GoTo(new Api("get", uri), data, hander);
	}

	public void GoTo(String uri, RequestParams data, String method, ResponseHandler hander) {
		GoTo(new Api(method, uri), data, hander);
	}

	
	public void GoTo(Api api, RequestParams data, ResponseHandler hander) {
		 // Defaults to showing the loading dialog.
		 GoTo(api, data, true, hander);
	}
	
	public void GoTo(final Api api, final RequestParams data,final  boolean showLoading, final ResponseHandler hander) {

		// A null API or empty URI never reaches HttpUtils; the handler gets onFailure with status
		// 404 and a "api is null" exception.
		if (api == null || TextUtils.isEmpty(api.getUri())) {
			Log.e(tag,"api is null");
			if (hander != null)
				hander.onFailure(404, null, null, new Exception("api is null"));
			return;
		}
		
		try {
			httpUtils.get(api,
					data
 					, new ResponseHandler() {

						@Override
						public void onStart() {
							if(showLoading)
								showLoading("请稍候...");
							if(hander != null)
								hander.onStart();
 						}

						@Override
						public void onNext(Next next) {
							// Every result callback hides the loading dialog before it forwards,
							// so the dialog closes whichever way the request ends.
							hideLoading();
							if (hander != null)
								hander.onNext(next);

						}

						@Override
						public void onSuccess(Response response,
								String responseBody) {
							hideLoading();
							if (hander != null)
								hander.onSuccess(response, responseBody);
						}

						@Override
						public void onSuccess(Response response,String responseBody, String uri) {
							
							hideLoading();
							if (hander != null)
								hander.onSuccess(response, responseBody, uri);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

							// The caller's handler runs first, so it sees the failure even if the
							// user later declines the retry.
							if (hander != null)
								hander.onFailure(statusCode, headers,
										responseBody, error);

							hideLoading();
							// offer the user a retry dialog
							reGoTo(api, data, hander);
						}

					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
 	}

	private void reGoTo(final Api api,final RequestParams data, final ResponseHandler hander) {

		// Only one alert is shown at a time and only while resumed; a failure that arrives while
		// an alert is open, or while paused, gets no prompt.
		if ((alert == null || !alert.isShowing()) && isRunning) {

			alert = Alert.getInstance(this);
			alert.setTitle("网络异常");
			alert.setContent(getString(R.string.network_connection_failure));

			alert.setOnClickListener(new Alert.OnClickListener() {

				@Override
				public void onRightClick(Alert sender, View v) {
					// The right button closes the alert and reports onCancel to the handler.
					sender.dismiss();
					if (hander != null)
						hander.onCancel();

				}

				@Override
				public void onLeftClick(Alert sender, View v) {
					sender.dismiss();
					// The left button, labelled below, sends the request again through GoTo with
					// loading shown, and a new failure can bring the alert back.
					GoTo(api, data, hander);
				}

			});

			alert.setLeftText("重试");
			alert.show();
		}

	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

  
	/**
	 * Action bar back button that finishes the screen that owns it.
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


	protected void disableAutoScrollToBottom(ScrollView scrollView1) {
		// The ScrollView takes focus before its children, so a child gaining focus does not make
		// the view scroll down to it.
		scrollView1.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView1.setFocusable(true);
		scrollView1.setFocusableInTouchMode(true);
		
	 
	}
	
}
