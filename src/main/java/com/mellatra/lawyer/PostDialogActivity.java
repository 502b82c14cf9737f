/*
 * Shows a text box titled by the "title" extra, defaulting to "评论", and returns what the user
 * typed to the caller. The submit action rejects empty input with a prompt and refocuses the box;
 * otherwise it finishes with result code 4005 and the text in the "Content" extra.
 */
package com.mellatra.lawyer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.markupartist.android.widget.ActionBar;

/**
 * 评论对话框
 */
public class PostDialogActivity extends BaseActivity {
	private EditText post_body;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_dialog);
		String title = getIntent().getStringExtra("title");
		if (TextUtils.isEmpty(title)) {
			title = "评论";
		}
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(title);
		actionBar.addAction(new doPostBar());
		post_body = (EditText) findViewById(R.id.post_body);
		
	}
	
	
	private class doPostBar extends ActionBar.AbstractAction {
		public doPostBar() {
			super(0, R.string.btn_submit);
		}

		@Override
		public void performAction(View view) {
			String Content = post_body.getText().toString();
			if (TextUtils.isEmpty(Content)) {
				showMessage("请输入内容");
				post_body.requestFocus();
			} else {
				Intent data = new Intent();
				data.putExtra("Content", Content);
				// Callers must test for 4005 rather than RESULT_OK to read the "Content" extra.
				setResult(4005, data);
				finish();
			}
		}
	}

}
