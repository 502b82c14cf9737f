/*
 * Exposes the core MyListView under this package and passes the context and XML attributes
 * straight to it.
 */
package com.mellatra.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 全部展开的 ListView，用于 ScrollView 中（即 core.widget.MyListView）
 */
public class MyListView extends com.mellatra.core.widget.MyListView {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
