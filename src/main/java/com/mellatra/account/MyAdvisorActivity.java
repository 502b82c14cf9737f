/*
 * Shows the signed-in user's service advisor and lets a user without one bind an advisor by
 * number. If an advisor is already bound, the entry form is hidden and the advisor's details come
 * from the local userinfo cache, or from the server when the cache has no row. Otherwise the user
 * types an advisor number and verifies it. getRemoteItem fetches the record, records the id in
 * currentAdvisorid and reveals the save button. Save then sends setadvisor for that recorded id
 * and persists the binding, so verifying must come before saving.
 */
package com.mellatra.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Fetch;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.BaseActivity;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.HttpHelper;
import com.mellatra.widget.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的服务专员
 */
public class MyAdvisorActivity extends BaseActivity implements View.OnClickListener {
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private LoadingDialog loading;
	ViewHolder holder;
	/**
	 * Id most recently requested through getRemoteItem; both the save button and setAdvisor's
	 * success handler read it, so a verification has to run before a save.
	 */
	private long currentAdvisorid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_myadvisor);
		this.loading = new LoadingDialog(this);
		this.loading.setlayoutId(R.layout.tips_loading_small);
		// ViewHolder looks up views and attaches click listeners, so it must be created after
		// setContentView and before any holder field is used below.
		holder = new ViewHolder();

		// A positive advisorid means the account is already bound: the join box is hidden and the
		// advisor is shown from the local userinfo cache, with a fallback to the server when the
		// cache returns null.
		if (this.UserModel.advisorid > 0) { // 已经绑定
			holder.ll_joinbox.setVisibility(View.GONE);
			holder.ll_infobox.setVisibility(View.VISIBLE);
			// The long id goes through its decimal string into an Integer for the cache lookup, so
			// the id has to fit in int range here.
			EUserInfo u = this.userinfo.getItem(Integer.valueOf(String.valueOf(this.UserModel.advisorid)));
			if (u == null) {
				this.getRemoteItem(this.UserModel.advisorid);
			} else {
				DataBind(u);
			}

		} else {
			holder.ll_joinbox.setVisibility(View.VISIBLE);
			holder.ll_infobox.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the loading dialog if a request is still showing it when the activity ends.
		if (this.loading != null && this.loading.isShowing()) {
			this.loading.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void DataBind(EUserInfo model) {
		if (model == null)
			return;
		// The save button appears only while the join box is visible, that is while no advisor is
		// bound; on the already-bound path from onCreate it stays hidden.
		if (holder.ll_joinbox.getVisibility() == View.VISIBLE)
			holder.btn_save.setVisibility(View.VISIBLE);
		holder.ll_infobox.setVisibility(View.VISIBLE);

		holder.tv_userid.setText(String.valueOf(this.userinfo.getUserID(model)));
		holder.tv_phone.setText(model.CellPhone);
		holder.tv_orgName.setText(model.organization);
		holder.tv_realName.setText(model.RealName);

		// The verify button is relabelled with the advisor's name; onSuccess resets it to the
		// default label just before calling here, so the name replaces that label.
		holder.btn_verify.setText(model.RealName);
	}

	public void getRemoteItem(long userid) {
		// Recorded before the request, so a later save binds whichever id was last looked up,
		// whether it came from onCreate or from doVerify.
		currentAdvisorid = userid;
		RequestParams params = new RequestParams();
		params.put("userid", userid);
		params.put("_fields", "UserID,RealName,organization,CellPhone");
		HttpHelper.invoke("account", "getadvisor", true, "", params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				loading.setText("正在加载中.");
				loading.show();
				// While the lookup runs, verify is disabled and save hidden, so an unverified id
				// cannot be saved; both result callbacks enable verify again.
				holder.btn_verify.setEnabled(false);
				holder.btn_verify.setText("正在校验中");
				holder.btn_save.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				loading.dismiss();
				error.printStackTrace();
				holder.btn_verify.setEnabled(true);
				holder.btn_verify.setText("校验");
				showTips(R.drawable.tips_error, "当前网络不可用，建议确认网络通畅后重试.");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				loading.dismiss();
				holder.btn_verify.setEnabled(true);
				holder.btn_verify.setText("校验");
				String res = new String(responseBody);
				Fetch.Debug(MyAdvisorActivity.this.TAG, res);
				try {
					JSONObject json = new JSONObject(res);
					EMessage msg = new EMessage(json);
					// A Code other than 200 in the body is shown as the server's message even
					// though the HTTP call itself succeeded.
					if (msg.Code != 200) {
						showTips(R.drawable.tips_error, msg.Message);
					} else {
						EUserInfo model = new EUserInfo(json.getJSONObject("result"));
						// Only a positive UserID counts as a found advisor; it is cached in
						// userinfo and bound, which also reveals save when the join box is
						// showing. Otherwise save stays hidden and no tip is shown.
						if (model.UserID > 0) {
							userinfo.Insert(model);
							DataBind(model);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setAdvisor(long advisorid) {
		RequestParams params = new RequestParams();
		// userid is the signed-in user and advisorid the one to bind, which onClick takes from the
		// last lookup.
		params.put("userid", app.getUserid());
		params.put("advisorid", advisorid);
		HttpHelper.invoke("account", "setadvisor", true, "", params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				loading.setText("正在提交请求.");
				loading.show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				showTips(R.drawable.tips_error, "当前网络不可用，建议确认网络通畅后重试.");
				loading.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				loading.dismiss();
				String res = new String(responseBody);
				Fetch.Debug(MyAdvisorActivity.this.TAG, res);
				try {
					JSONObject json = new JSONObject(res);
					EMessage msg = new EMessage(json);
					if (msg.Code != 200) {
						showTips(R.drawable.tips_error, msg.Message);
					} else {
						showTips(com.mellatra.core.R.drawable.tips_success, msg.Message);
						// On success the bound id is copied from currentAdvisorid into UserModel,
						// written to the userinfo store and saved to user_shp, then the join box
						// is hidden so the entry form disappears.
						UserModel.advisorid = currentAdvisorid;
						userinfo.Update(UserModel, "", "advisorid", "");
						holder.ll_joinbox.setVisibility(View.GONE);
						UserModel.Save(user_shp);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void doVerify() {
		String id = holder.et_userid.getText().toString();
		// Empty input and the user's own number are rejected with an inline error on the field;
		// otherwise the text is parsed as a long and looked up. For example, input 1024 from user
		// 1024 is refused.
		if (TextUtils.isEmpty(id)) {
			holder.et_userid.setError("请填写服务专员编号");
			holder.et_userid.requestFocus();
		} else if (id.equalsIgnoreCase(String.valueOf(app.getUserid()))) {
			holder.et_userid.setError("不能输入您自己的编号");
			holder.et_userid.requestFocus();
		} else {
			this.getRemoteItem(Long.valueOf(id));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_verify:
			doVerify();
			break;
		case R.id.btn_save:
			// Saves the id recorded by the last getRemoteItem call, not whatever the field
			// currently holds.
			setAdvisor(currentAdvisorid);
			break;
		case R.id.ll_phone:
			// Opens the dialer prefilled with the number shown in tv_phone; ACTION_DIAL leaves
			// placing the call to the user.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + holder.tv_phone.getText().toString()));
			startActivity(intent);
			break;
		}
	}

	class ViewHolder {
		private EditText et_userid;
		private TextView tv_realName;
		private TextView tv_orgName;
		private View ll_phone;
		private TextView tv_userid;
		private TextView tv_phone;
		private Button btn_verify;
		private Button btn_save;
		private View ll_joinbox;
		private View ll_infobox;

		/**
		 * Views are resolved against the activity's content view, so this must run after
		 * setContentView; clicks are routed to the activity's onClick.
		 */
		public ViewHolder() {
			btn_save = (Button) findViewById(R.id.btn_save);
			btn_verify = (Button) findViewById(R.id.btn_verify);
			btn_save.setOnClickListener(MyAdvisorActivity.this);
			btn_verify.setOnClickListener(MyAdvisorActivity.this);

			ll_joinbox = findViewById(R.id.ll_joinbox);
			ll_infobox = findViewById(R.id.ll_infobox);
			ll_phone = findViewById(R.id.ll_phone);
			tv_realName = (TextView) findViewById(R.id.tv_realName);
			tv_phone = (TextView) findViewById(R.id.tv_phone);
			tv_userid = (TextView) findViewById(R.id.tv_userid);
			tv_orgName = (TextView) findViewById(R.id.tv_orgName);
			et_userid = (EditText) findViewById(R.id.et_userid);
			ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
			actionBar.setTitle("我的服务专员");
			actionBar.setHomeAction(new BackAction());
			ll_phone.setOnClickListener(MyAdvisorActivity.this);
		}

	}
}
