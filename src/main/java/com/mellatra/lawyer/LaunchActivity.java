/*
 * Shows a splash screen and then either closes or opens the first-run guide. onCreate reads
 * isFirstIn (default true) and init picks the branch: on later runs with ShowLaunch on (default
 * true), the layout and any custom launch.png are shown and the screen finishes after three
 * seconds; with ShowLaunch off it finishes at once; on the first run, myHandler is handed to app
 * and GuideActivity opens after three seconds. MyHandler turns those delayed messages into goHome
 * or goGuide, and onDestroy removes any that are still waiting.
 */
package com.mellatra.lawyer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.mellatra.Fetch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/** 
 * 应用总入口(默认界面)
 */
public class LaunchActivity extends BaseActivity {
	private static final String TAG = "Launch";
	/** 延迟3秒 */
	private static final long SPLASH_DELAY_MILLIS = 3000;
	/**
	 * Holds the activity only through a WeakReference, so a pending delayed message does not keep
	 * a closed activity in memory.
	 */
	private MyHandler myHandler;
	boolean isFirstIn = false;
	/** 进入主程序 */
	private static final int GO_HOME_COMPLETE = 5000;
	
	/** 首次引导 */
	private static final int GO_GUIDE_COMPLETE = 5001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myHandler = new MyHandler(LaunchActivity.this);
		isFirstIn = default_shp.getBoolean("isFirstIn", true);
		init();
	}

	/**
	 * 加载自定义图片
	 */
	@TargetApi(16) private void loadcustomimage()
	{
		setContentView(R.layout.activity_launch);

		// Without launch.png in the data folder the layout's own image stays; a failed read leaves
		// d null and is ignored.
		String path= Fetch.getDataPath(this,null);

		File welcome_file=new File(path,"launch.png");
		if(welcome_file.exists())
		{
			Fetch.Debug(TAG, "有自定义欢迎页");
			Drawable d=null;
			try{
				InputStream is=new FileInputStream(welcome_file);
				if(is!=null)
				{
					d=Drawable.createFromStream(is, "welcome.png");
				}
				is.close();
			}
			catch(IOException e){}
			if(d!=null)
			{
				try{
					ImageView img = (ImageView) findViewById(R.id.launch_image);
					img.setBackground(d);
				}
				catch(Exception e){Fetch.Debug(TAG, "装载失败"+e.getMessage());}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removing the pending messages before teardown stops goHome or goGuide from running on an
		// activity that is already destroyed.
		myHandler.removeMessages(GO_HOME_COMPLETE);
		myHandler.removeMessages(GO_GUIDE_COMPLETE);
		super.onDestroy();
	}

	private void init() {
		
		if (!isFirstIn) {
			if(default_shp.getBoolean("ShowLaunch", true))
		 {
			 loadcustomimage();
			 myHandler.sendEmptyMessageDelayed(GO_HOME_COMPLETE, SPLASH_DELAY_MILLIS);
		 } else {
			 goHome();
		 }
		} else {
			//首次引导页
			app.setHandler2(myHandler);
			loadcustomimage();
			myHandler.sendEmptyMessageDelayed(GO_GUIDE_COMPLETE, SPLASH_DELAY_MILLIS);
		}
	}

	/** 进入到软件主程序 */
	private void goHome() {
		this.finish();
	}

	/** 第一次引导页 */
	private void goGuide() {
		Intent intent = new Intent(LaunchActivity.this, GuideActivity.class);
		startActivity(intent);
	}
	
	static class MyHandler extends Handler {
		WeakReference<LaunchActivity> mActivity;

		MyHandler(LaunchActivity activity) {
			mActivity = new WeakReference<LaunchActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME_COMPLETE:
				mActivity.get().goHome();
				break;
				
			case GO_GUIDE_COMPLETE:
				mActivity.get().goGuide();
				break;
			default:
				break;
			}

		}
	}
}
