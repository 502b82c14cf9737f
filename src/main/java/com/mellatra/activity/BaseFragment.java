/*
 * Base fragment whose onCreate copies shared state from the host activity into protected fields:
 * the application object, the "UserInfo" and default preferences, the stored SessionID (empty when
 * absent) and a UserInfo instance. These fields stay null until onCreate has run. It also offers
 * an image-loading listener that uses each target view's tag as a loaded flag, and helpers that
 * open a URL in WebViewActivity.
 */
package com.mellatra.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.bll.UserInfo;

public class BaseFragment extends Fragment {
	protected SharedPreferences user_shp,default_shp;
	protected String SessionID;
	protected MyApplication app;
	protected UserInfo userinfo;
	protected DisplayImageOptions HeadOptions = Config.getHeadOption();
	protected DisplayImageOptions ImageOptions = Config.getImageOption();
	/**
	 * The tag becomes true only on completion, and start, failure and cancel set it to false, so a
	 * view reused for a new image reads as not loaded until that image finishes. setTag replaces
	 * any other tag the view held.
	 */
	public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			if (view!=null)
				view.setTag(false);
		}
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (view!=null) {
				view.setTag(true);
			}						
		}
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (view!=null)
				view.setTag(false);
		}
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			if (view!=null)
				view.setTag(false);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getActivity().getApplication();
		user_shp = getActivity().getSharedPreferences("UserInfo", 0);
		default_shp=PreferenceManager.getDefaultSharedPreferences(getActivity());
		SessionID = user_shp.getString("SessionID", "");
		userinfo = UserInfo.getInstance(getActivity());		
	}
	/**
	 * UseCache defaults to true.
	 */
	public void doOpenUrl(String Url){
		doOpenUrl(Url, true);
	}
	public void doOpenUrl(String Url,Boolean UseCache){
		Intent intent=new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("Url", Url);
		intent.putExtra("UseCache", UseCache);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
