/*
 * Signs the user in with account and password. attemptLogon checks both fields and starts at most
 * one LogonTask. That task posts the login with account type 3 and the device IMEI as MTToken,
 * then fetches and stores the profile. onPostExecute saves the credentials and session in
 * user_shp, sets the user id in SpUtils and the app, sends message (1, 1005) and calls back. back
 * may open a follow-up screen and then finishes with RESULT_OK. A registration from JoinAction
 * that returns RESULT_OK ends through back as well.
 */
package com.mellatra.lawyer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.SystemInfo;
import com.mellatra.core.util.SpUtils;
import com.mellatra.lawyer.user.TaskApplyActivity;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录. Account and password go to Account Login; the user, session and push alias are
 * stored, then the caller gets RESULT_OK, or for callback 2, 3 and a "className" the screen that
 * asked for the login is opened again with the same extras.
 */
public class LogonActivity extends BaseActivity {
	private EditText mAccountView;
	private EditText mPasswordView;
	private LogonTask mLogonTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logon);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("登录");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.addAction(new JoinAction());

		mAccountView = (EditText) findViewById(R.id.cellphone);
		// Prefills the account saved by the last successful login; the password is not prefilled.
		mAccountView.setText(user_shp.getString("account", ""));
		mPasswordView = (EditText) findViewById(R.id.userpassword);
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogon();
			}
		});
	}

	private void attemptLogon() {
		// A login still in flight makes further taps do nothing, because mLogonTask is cleared
		// only in onPostExecute.
		if (mLogonTask != null) {
			return;
		}
		// The account is trimmed but the password is not, so spaces in the password are sent as
		// typed.
		String account = mAccountView.getText().toString().trim();
		String password = mPasswordView.getText().toString();
		// The account is checked before the password, so only one field error is shown at a time.
		if (TextUtils.isEmpty(account)) {
			mAccountView.setError(getString(R.string.error_cellphone_required));
			mAccountView.requestFocus();
		} else if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(getString(R.string.error_password_required));
			mPasswordView.requestFocus();
		} else {
			closeInput();
			loading.setText("正在登录...");
			loading.show();
			mLogonTask = new LogonTask();
			mLogonTask.execute(account, password);
		}
	}

	/**
	 * Account Login answers Code 200 with ItemID = UserID and Data = session id; the user's
	 * profile (Account GetInfo) is then stored locally.
	 */
	private class LogonTask extends AsyncTask<String, Void, EMessage> {
		/**
		 * Kept from the params so that onPostExecute stores exactly the values that were sent.
		 */
		private String account, password;

		@Override
		protected EMessage doInBackground(String... params) {
			account = params[0];
			password = params[1];
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("account", account));
			data.add(new BasicNameValuePair("password", password));
			data.add(new BasicNameValuePair("accountType", "3"));
			data.add(new BasicNameValuePair("MTToken",
					SystemInfo.getInstance(LogonActivity.this).getIMEI()));
			try {
				EMessage msg = new EMessage(new JSONObject(HttpHelper.invoke("Account", "Login",
						true, data)));
				// The profile is fetched only after a successful login with a positive id. It is
				// stored only when the returned UserID matches, so a failed profile fetch still
				// lets the login itself succeed.
				if (msg.Code == 200 && msg.ItemID > 0) {
					EUserInfo user = userinfo.getRemoteItem(msg.ItemID);
					if (user != null && user.UserID == msg.ItemID) {
						userinfo.Insert(user);
						user.Save(user_shp);
					}
				}
				return msg;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(EMessage msg) {
			mLogonTask = null;
			loading.dismiss();
			if (msg == null) {
				showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
			} else if (msg.Code != 200 || msg.ItemID < 1) {
				showTips(R.drawable.tips_error, msg.Message);
			} else {
				// commit writes synchronously, so the stored session is in place before SpUtils,
				// the app and any screen opened by back read it.
				user_shp.edit().putString("account", account).putString("password", password)
						.putInt("accountType", 3).putInt("UserID", msg.ItemID)
						.putString("SessionID", msg.Data).commit();
				SpUtils.getInstance(LogonActivity.this).setUserid(msg.ItemID);
				app.setUserID(msg.ItemID);
				SendMessage(1, 1005);
				showTips(R.drawable.tips_success,
						TextUtils.isEmpty(msg.Message) ? "登录成功" : msg.Message);
				back();
			}
		}
	}

	/**
	 * Callback 2 reopens the order form (ColumnID, ColumnTitle), 3 the profile (AppType), and a
	 * "className" extra that screen (with TaskID, ApiUri …); the caller always gets RESULT_OK.
	 */
	private void back() {
		Intent intent = getIntent();
		int callback = intent.getIntExtra("callback", 0);
		// For example, callback 2 opens TaskApplyActivity even if className is set; callback 0
		// with no className only finishes.
		String className = callback == 2 ? TaskApplyActivity.class.getName()
				: callback == 3 ? UserInfoActivity.class.getName()
						: intent.getStringExtra("className");
		if (!TextUtils.isEmpty(className)) {
			// All incoming extras are copied, but callback and className are removed so the
			// reopened screen does not receive them.
			Intent next = new Intent().setClassName(this, className).putExtras(intent);
			next.removeExtra("callback");
			next.removeExtra("className");
			startActivity(next);
		}
		// RESULT_OK is set whether or not a follow-up screen was opened.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A finished registration has logged the new user in.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			back();
		}
	}

	private class JoinAction extends ActionBar.AbstractAction {
		public JoinAction() {
			super(0, R.string.text_user_join);
		}

		@Override
		public void performAction(View view) {
			// Request code 1 is matched in onActivityResult.
			startActivityForResult(new Intent(LogonActivity.this, JoinActivity.class), 1);
		}
	}
}
