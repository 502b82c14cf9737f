/*
 * Runs a first-launch guide of four swipeable welcome pages with a dot indicator; only the last
 * page shows the go-now button, and the back key does nothing. The pager adapter receives a
 * handler. When that handler gets message 5000, the activity records in default shared preferences
 * that the guide was seen, sends 5000 on to the application's second handler and finishes.
 */
package com.mellatra.lawyer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mellatra.adapter.GuideAdapter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private ViewPager vp;
	private GuideAdapter vpAdapter;
	private List<View> views;

	// 底部小点图片
	private ImageView[] dots;

	// 记录当前选中位置
	private int currentIndex;

	private Boolean TOUCH_F = false;

	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initViews, which passes it to GuideAdapter; initDots then runs last
		// because it sizes the dot array from the views list.
		mHandler = new GuideHandler(this);
		setContentView(R.layout.activity_guide);

		// 初始化页面
		initViews(4);

		// 初始化底部小点
		initDots();

	}

	private void setGuided() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Holds commit's success result, not the stored preference value, so the message appears
		// only when the save fails.
		boolean isFirstIn = sp.edit().putBoolean("isFirstIn", false).commit();
		if (!isFirstIn) {
			showMessage("保存失败");
		}
	}

	private void initViews(int viewCount) {
		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		for (int i = 0; i < viewCount; i++) {
			RelativeLayout tmp = (RelativeLayout) inflater.inflate(
					R.layout.welcome, null);
			ImageView img = (ImageView) tmp.getChildAt(0);
			// Page i uses drawable welcome_i, e.g. welcome_0 for the first page; a missing name
			// falls back to the launcher icon.
			int _id = getImage("welcome_" + i);
			img.setBackgroundResource(_id);
			if (i == viewCount - 1) {
				Button btn = (Button) tmp.findViewById(R.id.go_now);
				btn.setVisibility(View.VISIBLE);
			}
			views.add(tmp);
		}

		vpAdapter = new GuideAdapter(views, this, mHandler);
		vp = (ViewPager) findViewById(R.id.viewpager);
		vp.setAdapter(vpAdapter);
		vp.setOnPageChangeListener(this);

	}

	@Override
	public void onBackPressed() {
		// back键不退出activity
	}

	/**
	 * Looks up a drawable id by field name on R.drawable through reflection; null, blank or
	 * unknown names return ic_launcher. The argument to getInt is ignored because the field is
	 * static.
	 */
	public static int getImage(String pic) {
		if (pic == null || pic.trim().equals("")) {
			return R.drawable.ic_launcher;
		}
		@SuppressWarnings("rawtypes")
		Class drawable = R.drawable.class;
		try {
			Field field = drawable.getDeclaredField(pic);
			return field.getInt(pic);
		} catch (SecurityException | NoSuchFieldException | IllegalArgumentException
				| IllegalAccessException e) {
		}
		return R.drawable.ic_launcher;
	}

	/**
	 * 初始化底部小点
	 */
	private void initDots() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);

		dots = new ImageView[views.size()];

		// 循环取得小点图片
		for (int i = 0; i < views.size(); i++) {
			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.dot);
			iv.setPadding(15, 15, 15, 15);
			// A disabled dot marks the current page; the first starts disabled to match page 0.
			iv.setEnabled(i == 0 ? false : true);// 除第一个外都设为灰色
			ll.addView(iv);
			dots[i] = iv;
		}
	}

	/**
	 * 设置当前view
	 */
	private void setCurrentDot(int position) {
		// Ignores out-of-range and repeated positions. Example: with currentIndex 0 and position
		// 2, dot 2 is disabled, dot 0 re-enabled and 2 stored.
		if (position < 0 || position > (views.size() - 1)
				|| currentIndex == position) {
			return;
		}

		dots[position].setEnabled(false);
		dots[currentIndex].setEnabled(true);

		currentIndex = position;
	}

	// 当滑动状态改变时调用
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	// 当前页面被滑动时调用
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	// 当新的页面被选中时调用
	@Override
	public void onPageSelected(int position) {
		// 设置底部小点选中状态
		setCurrentDot(position);
	}
	/**
	 * 静态Handler
	 * 
	 */
	static class GuideHandler extends Handler{
		/**
		 * Held weakly so a pending message does not keep a finished activity in memory.
		 */
		WeakReference<GuideActivity> mActivity;
		
		GuideHandler(GuideActivity activity){
			mActivity = new WeakReference<GuideActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 5000) {   
				mActivity.get().setGuided();
				mActivity.get().app.getHandler2().sendEmptyMessage(5000);
				mActivity.get().finish();
			}
		}
		
	}
}
