/*
 * Adds two shortcuts over the inherited showTips, pairing a message with the error icon or the
 * smile icon.
 */
package com.mellatra.core.activity;

import com.mellatra.core.R;

/**
 * Fragment 基类：lawyer.BaseFragment 加上 showError、showSuccess
 */
public class BaseFragment extends com.mellatra.lawyer.BaseFragment {

	public void showError(String msg) {
		showTips(R.drawable.tips_error, msg);
	}

	public void showSuccess(String msg) {
		showTips(R.drawable.tips_smile, msg);
	}
}
