package com.mellatra.im;

import android.os.Bundle;
import android.view.View;

import com.mellatra.lawyer.R;

/**
 * Chat with one user or group, opened from pushes, the message pop-up and EntryUtils.chat.
 */
public class DialogActivity extends AbstractDialog {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_dialog);
		findViewById(R.id.include1).setVisibility(View.VISIBLE);
		Init();
	}
}
