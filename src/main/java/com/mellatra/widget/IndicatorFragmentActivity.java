/*
 * Builds, in code, a vertical layout with an action bar, a row of tab labels and a ViewPager whose
 * fragments come from the subclass's TabInfo list. onCreate calls supplyTabs, adds one equal-width
 * label per tab, attaches a FragmentPagerAdapter, opens the start tab and calls onCreated last.
 * Label colours follow the selected page, and tapping a label navigates by tab id.
 */
package com.mellatra.widget;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Fetch;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 标题栏(R.id.actionBar1)、页签指示条和 ViewPager 组成的多页签界面。
 * 子类在 supplyTabs 中加入页签并返回起始页签的 id；指示条在有两个以上页签时显示。
 */
public abstract class IndicatorFragmentActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener {
	private static final int COLOR_NORMAL = 0xFF666666, COLOR_SELECTED = 0xFF2A8CE0;
	/**
	 * Static, so one toast is reused by every instance of every subclass.
	 */
	private static TipsToast tipsToast;
	protected List<TabInfo> mTabs = new ArrayList<TabInfo>();
	private ViewPager mPager;
	private LinearLayout mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ActionBar actionBar = new ActionBar(this);
		// The fixed id lets subclasses find the bar with findViewById.
		actionBar.setId(R.id.actionBar1);
		root.addView(actionBar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mIndicator = new LinearLayout(this);
		root.addView(mIndicator, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mPager = new ViewPager(this);
		// FragmentPagerAdapter tags its fragments by container id, so the pager needs an id.
		mPager.setId(android.R.id.tabcontent);
		root.addView(mPager, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		// Runs after setContentView, so the views exist, and before the labels and the adapter are
		// built from the list.
		int start = supplyTabs(mTabs);
		int pad = Fetch.dip2px(this, 10);
		for (final TabInfo tab : mTabs) {
			TextView tv = new TextView(this);
			tv.setText(tab.title);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(0, pad, 0, pad);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					navigate(tab.id);
				}
			});
			mIndicator.addView(tv, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		mIndicator.setVisibility(mTabs.size() > 1 ? View.VISIBLE : View.GONE);
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Called only when no fragment for this position is already attached to the
				// FragmentManager.
				return mTabs.get(position).createFragment();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// 恢复时 FragmentManager 可能给出已有的实例，记下实际挂上的那个
				Fragment fragment = (Fragment) super.instantiateItem(container, position);
				mTabs.get(position).fragment = fragment;
				return fragment;
			}

			@Override
			public int getCount() {
				return mTabs.size();
			}
		});
		mPager.setOnPageChangeListener(this);
		// Colours the first label directly, because selecting page 0 while it is already current
		// fires no page-change callback.
		onPageSelected(0);
		// An id that is not in the list leaves the pager on the first tab.
		navigate(start);
		onCreated();
	}

	/**
	 * 加入页签，返回起始页签的 id
	 */
	protected abstract int supplyTabs(List<TabInfo> tabs);

	protected abstract void onCreated();

	/**
	 * 切换到 id 对应的页签；没有该页签时不动
	 */
	public void navigate(int id) {
		for (int i = 0; i < mTabs.size(); i++) {
			// If ids repeat, the first matching tab wins.
			if (mTabs.get(i).id == id) {
				mPager.setCurrentItem(i);
				return;
			}
		}
	}

	/**
	 * id 对应的页签；没有时返回一个无 Fragment 的页签(createFragment 为 null)
	 */
	public TabInfo getFragmentById(int id) {
		for (TabInfo tab : mTabs) {
			if (tab.id == id)
				return tab;
		}
		// The placeholder is not added to mTabs, so navigate still ignores that id.
		return new TabInfo(id, null, null);
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < mIndicator.getChildCount(); i++) {
			((TextView) mIndicator.getChildAt(i)).setTextColor(i == position ? COLOR_SELECTED
					: COLOR_NORMAL);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	protected void showMessage(String message) {
		if (message != null)
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void showTips(int iconResId, String tips) {
		if (tipsToast != null) {
			// Below API 14 the toast is cancelled before it is shown again; on newer versions the
			// same toast is simply shown again.
			if (Build.VERSION.SDK_INT < 14)
				tipsToast.cancel();
		} else {
			// Built from the application's base context, so it does not hold this activity; the
			// tips passed here only seed the first toast.
			tipsToast = TipsToast.makeText_2(getApplication().getBaseContext(), tips,
					Toast.LENGTH_LONG);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		// Icon and text are updated after every show, so each call replaces the content of the
		// shared toast.
		tipsToast.setText(tips);
	}

	/**
	 * GET 请求 uri，结果交给 handler
	 */
	public void GoTo(String uri, ResponseHandler handler) {
		// Sends a GET with no parameters; the method name is passed in lower case.
		HttpUtils.getInstance(this).get(new Api("get", uri), null, handler);
	}
}
