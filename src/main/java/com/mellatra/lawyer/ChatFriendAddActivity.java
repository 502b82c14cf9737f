/*
 * Searches for a user by the typed keyword and opens ChatUserDetailsActivity for the match.
 * doSearch tries the local UserInfo store first and only on a miss runs a remote search in the
 * background behind a progress dialog, caching and opening a remote hit. The phone-contact entry
 * opens PhoneContactActivity instead.
 */
package com.mellatra.lawyer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.bll.UserInfo;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;

import org.json.JSONObject;

public class ChatFriendAddActivity extends BaseActivity implements
		View.OnClickListener {
	private UserInfo userinfo;

	private ViewHolder viewHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_friend_add);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(getString(R.string.chat_friend_add));

		userinfo = new UserInfo(this);

		viewHolder = new ViewHolder();

		viewHolder.Button1.setOnClickListener(this);
	}

	final class ViewHolder {
		/**
		 * These initialisers run when ViewHolder is built, so it is created only after
		 * setContentView in onCreate.
		 */
		private View Button1 = findViewById(R.id.button1);
		private TextView Keyword = (TextView) findViewById(R.id.keyword);
		public String getKeyword() {
			return Keyword.getText().toString();
		}

		private View phone_contact = findViewById(R.id.phone_contact);

		public ViewHolder() {
			phone_contact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChatFriendAddActivity.this,
							PhoneContactActivity.class);
					startActivity(intent);
				}
			});
		}
	}

	private void doSearch() {
		if (TextUtils.isEmpty(viewHolder.getKeyword())) {
			showMessage("请输入要搜索的内容");
		} else {
			EUserInfo model = userinfo.Search(viewHolder.getKeyword());
			if (model != null) {
				Intent intent = new Intent(ChatFriendAddActivity.this,
						ChatUserDetailsActivity.class);
				intent.putExtra("UserID", model.UserID);
				startActivity(intent);
			} else {
				final Dialog dialog = ProgressDialog.show(
						ChatFriendAddActivity.this, null,
						getString(R.string.loading));
				new AsyncTask<Void, Void, Boolean>() {
					JSONObject json = null;
					EUserInfo model = null;

					@Override
					protected Boolean doInBackground(Void... params) {
						Boolean b;
						try {
							json = userinfo.SearchRemote(app.getUserID(),
									viewHolder.getKeyword());
							// The remote result is cached only when it is a match.
							model = new EUserInfo(json);
							EMessage check = new EMessage(json);
							// A match is a non-null reply whose Code is 0 or below and whose
							// Message is empty; e.g. Code 1 or a non-empty Message counts as no
							// match.
							if (json != null && check.Code <= 0
									&& TextUtils.isEmpty(check.Message)) {
								userinfo.Insert(model);
							}
							// Success here only means a reply arrived; onPostExecute repeats the
							// match test before opening the details.
							b = json != null ? true : false;
						} catch (Exception e) {
							b = false;
						}
						return b;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						// The dialog is closed first, whatever the outcome.
						dialog.cancel();

						EMessage msg = new EMessage(json);

						if (result && json != null && msg.Code <= 0
								&& TextUtils.isEmpty(msg.Message)) {
							Intent intent = new Intent(
									ChatFriendAddActivity.this,
									ChatUserDetailsActivity.class);
							intent.putExtra("UserID", model.UserID);
							startActivity(intent);
						} else {
							// A failure shows the server's Message when it has one, otherwise the
							// generic not-found text.
							if (!TextUtils.isEmpty(msg.Message)) {
								showMessage(msg.Message);
							} else {
								showMessage(getString(R.string.chat_user_not_find));
							}
						}
					}
				}.execute(null, null, null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the search button is handled; clicks from other views fall through.
		switch (v.getId()) {
		case R.id.button1:// 搜索
			doSearch();
			break;
		}
	}
}
