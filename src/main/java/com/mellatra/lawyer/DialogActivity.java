/*
 * Plain activity that only shows the my_dialog layout and holds no state or logic of its own.
 */
package com.mellatra.lawyer;

import android.app.Activity;
import android.os.Bundle;

/**
 * 对话框Activity
 */

public class DialogActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_dialog);
	}
}
