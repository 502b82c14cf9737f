/*
 * Collects a recharge card number and submits it through userinfo.doRecharge on a background
 * AsyncTask, with a progress dialog blocking the screen meanwhile. When the call returns it shows
 * the server's message. Only one request runs at a time, tracked by the rechargeTask field. A
 * reply with Code 200 sets result 10901 and closes the screen.
 */
package com.mellatra.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.lawyer.BaseActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.EMessage;

public class RechargeCardActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Non-null only while a request is running; doRecharge checks it so repeated taps on the
	 * button never start a second task.
	 */
	private RechargeTask rechargeTask;
	ViewHolder holder;
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_recharge_card);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("充值卡充值");
		actionBar.setHomeAction(new BackAction());

		// Built after setContentView because its constructor looks the views up; the constructor
		// also wires the next button to this activity's onClick.
		holder = new ViewHolder();
	}

	@Override
	protected void onDestroy() {
		if (rechargeTask != null) {
			rechargeTask.cancel(true);
			rechargeTask = null;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	public void doRecharge() {

		// An empty card number is never sent: the user gets a prompt and the field regains focus.
		if (TextUtils.isEmpty(holder.getSn())) {
			showMessage("请输入充值卡卡号");
			holder.et_sn.requestFocus();
		} else {

			if (rechargeTask == null) {
				dialog = ProgressDialog.show(this, null, "正在处理中，请稍候...");
				rechargeTask = new RechargeTask();
				rechargeTask.execute(holder.getSn());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			doRecharge();
			break;
		default:
			break;
		}

	}

	private class RechargeTask extends AsyncTask<String, Void, Boolean> {
		String SN;
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result;
			SN = params[0];
			try {
				msg = userinfo.doRecharge(app.getUserID(), SN);
				// True means only that some reply came back; onPostExecute still checks its Code
				// before leaving the screen.
				result = (msg != null) ? true : false;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so the user can submit again, for example after a non-200 reply that
			// leaves the screen open.
			rechargeTask = null;
			dialog.dismiss();
			if (success) {
				showMessage(msg.Message);
				if (msg.Code == 200) {
					setResult(10901);
					finish();
				}
			} else {
				showMessage("充值失败，请稍后重试");
			}
		}

		@Override
		protected void onCancelled() {
			rechargeTask = null;
			dialog.dismiss();
		}
	}

	class ViewHolder {
		public ViewHolder() {
			et_sn = (EditText) findViewById(R.id.et_sn);
			btn_next = (Button) findViewById(R.id.btn_next);
			btn_next.setOnClickListener(RechargeCardActivity.this);
		}

		public EditText et_sn;
		public Button btn_next;

		public String getSn() {
			return et_sn.getText().toString();
		}

	}
}
