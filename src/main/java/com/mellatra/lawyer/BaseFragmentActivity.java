/*
 * Base for tabbed screens that keep a list of fragments in one container and switch between them
 * with slide animations. onCreate asks the subclass's InitTabs to fill fragments and pick the
 * starting index, then loads the UserInfo preferences, the default preferences and the stored
 * UserID. SwitchPage adds a fragment to R.id.content_frame the first time it is chosen, then
 * showTab shows it and hides the rest. CurrentIndex records the visible tab and drives both the
 * animation direction and the back button.
 */
package com.mellatra.lawyer;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.bll.UserInfo;
import com.mellatra.widget.TipsToast;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragmentActivity extends
		com.mellatra.core.activity.BaseFragmentActivity {
	public List<Fragment> fragments = new ArrayList<Fragment>();
	public SharedPreferences user_shp;
	public SharedPreferences default_shp;
	public MyApplication app;
	public int UserID;
	public int CurrentIndex;
	public String SessionID;
	public UserInfo userinfo;

	public String PageName = "默认FragmentActivity";

	public Object DialogLockObject = new Object();
	/** 用户头像 */
	public DisplayImageOptions HeadOptions = Config.getHeadOption();
	/**
	 * 默认图片
	 */
	public DisplayImageOptions ImageOptions = Config.getImageOption();

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// InitTabs runs before user_shp, UserID and app are set, so a subclass must not read them
		// inside it; its return value becomes CurrentIndex.
		CurrentIndex = InitTabs(fragments);
		user_shp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		default_shp = PreferenceManager.getDefaultSharedPreferences(this);
		UserID = user_shp.getInt("UserID", 0);
		userinfo = UserInfo.getInstance(this);

		app = (MyApplication) getApplication();
	}

	@Override
	protected void onDestroy() {
		fragments.clear();
		super.onDestroy();
	}

	/**
	 * 初始化所有Fragment,并返回默认页<br>
	 * fragments.add(Fragment);<br>
	 * return 0;
	 * 
	 * @param fragments
	 * 
	 */
	protected abstract int InitTabs(List<Fragment> fragments);

	/**
	 * 切换Tab
	 * 
	 * @param idx
	 */
	public void SwitchPage(int idx) {
		// A negative index closes the activity; any other index must be below fragments.size() or
		// get throws.
		if (idx < 0) {
			finish();
		} else {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			Fragment fragment = fragments.get(idx);
			// An already added fragment is only given onResume again, because adding the same
			// fragment twice is rejected by the fragment manager.
			if (fragment.isAdded()) {
				fragment.onResume();
			} else {
				ft.add(R.id.content_frame, fragment);
			}

			ft.commit();
			showTab(idx);
		}
	}

	public void showTab(int idx) {
		// Each fragment gets its own transaction, all animated by comparing idx with the old
		// CurrentIndex, which is updated only after the loop; e.g. going from tab 1 to tab 2
		// slides every fragment left.
		for (int i = 0; i < fragments.size(); i++) {
			FragmentTransaction ft = obtainFragmentTransaction(idx);
			Fragment fragment = fragments.get(i);
			if (idx == i) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
			ft.commit();
		}

		CurrentIndex = idx;
	}

	/**
	 * 切换动画
	 * 
	 * @param index
	 * @return
	 */
	private FragmentTransaction obtainFragmentTransaction(int index) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		// 设置切换动画
		if (index > CurrentIndex) {
			ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
		} else {
			ft.setCustomAnimations(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}
		return ft;
	}

	@Override
	public void onBackPressed() {
		// Back steps one tab down, e.g. from tab 2 to tab 1, and closes the screen only on tab 0.
		if (CurrentIndex > 0) {
			SwitchPage(CurrentIndex - 1);
		} else {
			finish();
		}
	}

	@Override
	protected void showMessage(String message) {
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	private static TipsToast tipsToast;

	/**
	 * 重写Activity已获得TIPS功能
	 * 
	 * @param iconResId
	 * @param text
	 */
	@Override
	public void showTips(int iconResId, String text) {

		// One toast is shared by all instances through the static field and built once from the
		// application context; below API level 14 it is cancelled before being shown again, and
		// icon and text are replaced on each call.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < 14) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(getApplication().getBaseContext(),
					text, Toast.LENGTH_LONG);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(text);
	}
}
