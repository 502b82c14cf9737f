/*
 * Base activity for plugins loaded through the dynamic-load framework, adding shared helpers on
 * top of it. onCreate decides whether the plugin runs standalone by comparing its package with the
 * host activity's, and creates the loading dialog that showLoading, hideLoading and GoTo share.
 * GoTo wraps HttpUtils requests so the loading dialog follows the request, and on failure reGoTo
 * offers a retry dialog, but only while the activity is resumed. callPhone and reGoTo share the
 * single alert field, so only one of their dialogs shows at a time, and onDestroy dismisses it
 * along with the loading dialog.
 */
package com.mellatra.core.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ryg.dynamicload.DLBasePluginActivity;
import com.ryg.dynamicload.internal.DLIntent;
import com.mellatra.core.BaseApplication;
import com.mellatra.core.EntryUtils;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestHandler;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.widget.Alert;
import com.mellatra.core.widget.LoadingDialog;
import com.mellatra.core.widget.TipsToast;

import org.apache.http.Header;

public class BasePluginActivity extends DLBasePluginActivity {
	private String tag=BasePluginActivity.class.getSimpleName();
	
	/**
	 * True when this plugin's package equals the host's package; set in onCreate, it picks between
	 * broadcast launching and direct plugin starts in showLawyerDetail.
	 */
	private boolean Indie;
	protected BaseApplication app;
	private HttpUtils httpUtils;
	private LoadingDialog loading;

	private DisplayImageOptions m_HeadOption;
	private DisplayImageOptions m_ImageOption;
	/**
	 * Records the outcome on the view's tag: true only after a completed load, false on start,
	 * failure or cancel, so the tag tells whether the view holds its loaded image.
	 */
	public ImageLoadingListener imageLoadingListener=new ImageLoadingListener() {			
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			if(view!=null)
				view.setTag(false);
		}
		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			if(view!=null)
				view.setTag(false);
		}
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if(view!=null)
				view.setTag(true);
		}
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			if(view!=null)
				view.setTag(false);
		}
	};
	public DisplayImageOptions getHeadOption()
	{
		// Built once and cached; the same avatar placeholder drawable is used while loading, for
		// an empty URI and on failure.
		if(m_HeadOption==null)
		{
			int resid=getResid("mini_avatar_shadow","drawable");
			m_HeadOption=new DisplayImageOptions.Builder()
			.showImageOnLoading(resid)
			.showImageForEmptyUri(resid)
			.showImageOnFail(resid)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();			
		}
		return m_HeadOption;
	}
	public DisplayImageOptions getImageOption()
	{
		if(m_ImageOption==null)
		{
			// Unlike the head option, it sets no placeholder images, only caching, EXIF
			// orientation and RGB_565 decoding.
			m_ImageOption=new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		}
		return m_ImageOption;
	}

	public int getResid(String name,String defType){
		int resid=0;
		try{
			// Resolves against the host's resources and package through that; getIdentifier gives
			// 0 for a missing name, and 0 is also returned if the lookup throws.
			resid=that.getApplicationContext().getResources().getIdentifier(name,defType,that.getPackageName());;
			Log.d(tag, name+"="+resid);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return resid;
	}
	public String getString(String name){
		return that.getApplicationContext().getString(getResid(name,"string"));
	}
	public int getMyResid(String name,String defType){
		// Unlike getResid, resolves against this plugin's own resources and package rather than
		// the host's.
		int resid=this.getResources().getIdentifier(name,defType,this.getPackageName());;
		return resid;
	}
	public String getMyString(String name){
		return getString(getMyResid(name, "string"));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When standalone and app.getTodo() is empty, the plugin entries are set up here.
		this.setIndie(this.getPackageName().equals(that.getPackageName()));
		app=BaseApplication.getInstance(that);
		if(this.isIndie()&&TextUtils.isEmpty(app.getTodo()))
		{
			app.initPluginsEntry();
		}

		// Created here, so showLoading must not run before onCreate; hideLoading checks for null
		// and can.
		loading=new LoadingDialog(that);
		entryUtils=EntryUtils.getInstance(that);
	}
	@Override
	public void onResume() {
		super.onResume();
		// isRunning gates reGoTo so the retry dialog is not shown while paused.
		isRunning=true;
	}
	@Override
	public void onPause() {
		super.onPause();
		isRunning=false;
	}
	private boolean isRunning;
	@Override
	public void onDestroy() {
		super.onDestroy();
		hideLoading();
		if(alert!=null &&alert.isShowing())
			alert.dismiss();
	}


	/**
	 * Action bar item using the host's arrow_left drawable that finishes the activity when
	 * pressed.
	 */
	public class BackAction extends ActionBar.AbstractAction {
		public BackAction() {
            super(getResid("arrow_left","drawable"));
        }
        
        @Override
        public void performAction(View view) {
        	finish();
        }
    }

	/**
	 * Sets the text even when the dialog is already visible, so repeated calls change the message
	 * without reopening it; exceptions are printed and ignored.
	 */
	public void showLoading(String text) {
		try {
			loading.setText(text);
			if(!loading.isShowing())
			{
				loading.show();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	public void hideLoading() {
		try {
			if (loading!=null && loading.isShowing()) {
				// Resets the text to the host's loading string before dismissing.
				loading.setText(getResid("loading","string"));
				loading.dismiss();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public HttpUtils getHttpUtils() {
		if(httpUtils==null)
			httpUtils=HttpUtils.getInstance(that);
		return httpUtils;
	}
	public void setHttpUtils(HttpUtils httpUtils) {
		this.httpUtils = httpUtils;
	}

	public boolean isIndie() {
		return Indie;
	}
	public void setIndie(boolean indie) {
		Indie = indie;
	}
	
	/**
	 * Static, so one toast is shared by every instance of this class and reused across calls.
	 */
	private static TipsToast tipsToast;
	public void showTips(int iconResId,String tips)
	{
		if(tipsToast!=null)
		{
			// On API levels below 14 the previous toast is cancelled before being shown again; on
			// newer levels it is shown without cancelling.
			if(Build.VERSION.SDK_INT < 14)
			{
				tipsToast.cancel();
			}
		}else
		{
			tipsToast=TipsToast.makeText_2(that.getApplication()
					.getBaseContext(), tips,Toast.LENGTH_LONG);
		}
		tipsToast.show();
		// Icon and text are applied after show, updating the reused toast with this call's values.
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}
	public void showError(String msg)
	{
		showTips(getResid("tips_error","drawable"),msg);
	}
	public void showSuccess(String msg)
	{
		showTips(getResid("tips_smile","drawable"),msg);
	}
	protected void showMessage(String message) {
		if (message != null) {
			Log.d(tag, message);
			Toast.makeText(that, message, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Asks a receiver of the BASE_RECEIVE broadcast to launch plugin key; extras are merged after
	 * the fixed _action, key and _kind entries, so an extras entry with the same name replaces
	 * them.
	 */
	public void RunPlugin(int kind,String key,Bundle extras)
	{
		Intent intent=new Intent();
		intent.setAction("com.mellatra.BASE_RECEIVE");
		intent.putExtra("_action",1);
		intent.putExtra("key", key);
		intent.putExtra("_kind", kind);
		if(extras!=null)
			intent.putExtras(extras);
		that.sendBroadcast(intent);
	}
	/**
	 * When standalone, the launch goes through RunPlugin with the class name in the bundle; inside
	 * the host, the detail activity starts through DLIntent. The id travels as a string under
	 * PrimaryKey.
	 */
	public void showLawyerDetail(Long id, String entry) {
		if(this.isIndie())
		{
			Bundle data=new Bundle();
			data.putString("entry", entry);
			data.putString("PrimaryKey", String.valueOf(id));
			data.putString("className", "com.mellatra.plugin.lawyer.DetailActivity");
			RunPlugin(1, "com.mellatra.plugin.lawyer", data);
		}else
		{
			DLIntent intent=new DLIntent("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.DetailActivity");
			intent.putExtra("entry", entry);
			intent.putExtra("PrimaryKey", String.valueOf(id));
			startPluginActivityForResult(intent, 0);
		}
	}
	public Alert alert;
	public void callPhone(final String phone,final RequestHandler handler)
	{
		// Returns while any alert is showing, including a network retry dialog, so taps do not
		// stack dialogs.
		if(alert!=null && alert.isShowing())
		{
			return;
		}
		alert=Alert.getInstance(that);
		alert.setTitle("拨打电话");
		alert.setContent("是否立即呼叫 "+phone);
		alert.setOnClickListener(new Alert.OnClickListener() {
			@Override
			public void onRightClick(Alert sender, View v) {
				sender.dismiss();
			}
			@Override
			public void onLeftClick(Alert sender, View v) {
				sender.dismiss();
				try {
					// ACTION_CALL dials at once and needs the call permission; without it the
					// SecurityException is caught and a toast shown. handler.onStart runs only
					// after the call activity starts.
					Intent phoneIntent = new Intent("android.intent.action.CALL",Uri.parse("tel:"+phone));
					that.startActivity(phoneIntent);
					if(handler!=null)
					{
						handler.onStart();
					}
				}catch(SecurityException e) {
					showMessage("没有拨打电话的权限");
				}
			}
		});
		alert.show();
	}
	public EntryUtils entryUtils;
	
	/*         功能链接转向          */
	public void GoTo(Api api,RequestParams data, ResponseHandler hander)
	{
		GoTo(api, data, true,hander);
	}
	public void GoTo(final Api api,final RequestParams data,final boolean showloading, ResponseHandler hander)
	{
		// A null api or empty URI fails at once with status 404, sends no request and offers no
		// retry dialog.
		if(api==null||TextUtils.isEmpty(api.getUri())){
			Log.d(tag, "api is null");
			if(hander!=null){
				hander.onFailure(404, null, null, new Exception("api is null"));
			}
			return;
		}
		try{
			getHttpUtils().get(api,data,new ResponseHandler(){
				@Override
				public void onStart() {
					if(showloading)
						showLoading("请稍候...");
					if(hander!=null){
						hander.onStart();
					}
				}
				@Override
				public void onNext(Next next) {
					// Each terminal callback hides the loading dialog before forwarding to the
					// caller's handler.
					hideLoading();
					if(hander!=null){
						hander.onNext(next);
					}
				}
				@Override
				public void onSuccess(Response response,String responseBody) {
					hideLoading();
					if(hander!=null){
						hander.onSuccess(response,responseBody);
					}
				}
				@Override
				public void onSuccess(Response response, String responseBody,String uri) {
					hideLoading();
					if(hander!=null){
						hander.onSuccess(response,responseBody,uri);
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
					hideLoading();
					if(hander!=null){
						hander.onFailure(statusCode, headers, responseBody, error);
					}
					// After the caller's onFailure, offers a retry; pressing retry calls GoTo
					// again with the same arguments, so each failed attempt reports onFailure and
					// can prompt again.
					reGoTo(api, data, hander);
				}});
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	//网络异常
	private void reGoTo(final Api api,final RequestParams data, final ResponseHandler hander) {
		// Skips the prompt when another alert is showing or the activity is not resumed, leaving
		// the failure reported only through onFailure.
		if(alert!=null && alert.isShowing()||!isRunning)
		{
			return ;
		}
		alert=Alert.getInstance(that);
		alert.setTitle("网络异常");
		alert.setContent(getString("network_connection_failure"));
		alert.setOnClickListener(new Alert.OnClickListener() {
			@Override
			public void onRightClick(Alert sender, View v) {
				sender.dismiss();
				// The right button cancels, and the caller learns of it through onCancel.
				if(hander!=null)
					hander.onCancel();
			}
			@Override
			public void onLeftClick(Alert sender, View v) {
				sender.dismiss();
				// Retries through the three-argument GoTo, so the loading dialog shows on retry
				// even if the first call passed showloading false.
				GoTo(api,data,hander);
			}
		});
		alert.setLeftText("重试");
		alert.show();
	}
	public void doOpenUrl(String Url) {
		doOpenUrl(Url,true);
	}
	/**
	 * Opens the URL in the host web view activity through app.RunActivity, passing the URL and
	 * cache flag in the bundle.
	 */
	public void doOpenUrl(String Url,Boolean UseCache) {
		Bundle data=new Bundle();
		data.putString("Url", Url);
		data.putBoolean("UseCache", UseCache);
		app.RunActivity("com.mellatra.activity.WebViewActivity", data);
	}
	
	public void closeInput() {
		try {
			InputMethodManager input = (InputMethodManager) that
					.getApplicationContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard only when some view has focus, since the window token comes from
			// the focused view.
			if (input != null&&that.getCurrentFocus()!=null) {
				input.hideSoftInputFromWindow(that.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
}
