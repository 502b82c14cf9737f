/*
 * Exposes the core MyGridView under this package and passes the context and XML attributes
 * straight to it.
 */
package com.mellatra.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 全部展开的 GridView，用于 ScrollView 中（即 core.widget.MyGridView）
 */
public class MyGridView extends com.mellatra.core.widget.MyGridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
