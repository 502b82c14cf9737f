/*
 * Handler that keeps the context given at construction and adds no message handling.
 */
package com.mellatra.core.ad;

import android.content.Context;
import android.os.Handler;

public class AdViewPagerHandler extends Handler {
	Context context;
	public AdViewPagerHandler(Context context){
		this.context=context;
	}
}
