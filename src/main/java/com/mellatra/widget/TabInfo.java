/*
 * Holds one tab's id, title and Fragment class, and creates that Fragment by reflection on first
 * request and reuses it afterwards. Creation failures are rethrown unchecked.
 */
package com.mellatra.widget;

import android.support.v4.app.Fragment;

/**
 * IndicatorFragmentActivity 的一个页签
 */
public class TabInfo {
	int id;
	String title;
	private Class<? extends Fragment> clazz;
	Fragment fragment;

	public TabInfo(int id, String title, Class<? extends Fragment> clazz) {
		this.id = id;
		this.title = title;
		this.clazz = clazz;
	}

	/**
	 * 页签的 Fragment：已挂到界面上的实例，尚无时新建；没有 Fragment 类的页签为 null
	 */
	public Fragment createFragment() {
		if (fragment == null && clazz != null) {
			try {
				fragment = clazz.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return fragment;
	}
}
