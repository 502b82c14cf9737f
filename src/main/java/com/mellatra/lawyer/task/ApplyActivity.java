/*
 * Hosts the task application flow: it builds an ETaskInfo order from intent extras, sends users
 * who are not logged in to the logon page, and sets up a first tab (lawyer or enterprise form)
 * plus a pay tab. Fragments read and change the shared model and extra parameters through getModel
 * and setParams. doMakeTask posts both to the Task API. On success it stores the order locally
 * and, without a handler, calls CallDetails, which marks success in the "Task" preferences, saves
 * the telephone, opens the task details and finishes.
 */
package com.mellatra.lawyer.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.mellatra.Config;
import com.mellatra.bll.Product;
import com.mellatra.bll.ServiceType;
import com.mellatra.bll.Task;
import com.mellatra.bll.UserTelephone;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.lawyer.BaseFragmentActivity;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.UserInfoActivity;
import com.mellatra.model.EMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.IntentUtils;
import com.mellatra.widget.CustomDialog;
import com.mellatra.widget.LoadingDialog;

import java.util.List;

public class ApplyActivity extends BaseFragmentActivity {
	private LoadingDialog loading;
	public HttpUtils httpUtils;
	public SharedPreferences task_sp;

	private String tag = ApplyActivity.class.getSimpleName();
	public Task task;
	public Product product;
	public ServiceType serviceType;
	public UserTelephone userTelephone;

	/**
	 * Shared with the fragments through getModel and setModel.
	 */
	private ETaskInfo model;// 服务订单模型
	/**
	 * Replaced as a whole by setParams and added to the request in doMakeTask.
	 */
	private RequestParams extParams = new RequestParams();
	private String ApiUri;
	protected void onCreate(Bundle savedInstanceState) {
		httpUtils = HttpUtils.getInstance(this);

		Intent intent = getIntent();
		model = new ETaskInfo();
		model.OwnerLawyerID = intent.getIntExtra("OwnerLawyerID",0);
		// With no lawyer id the order goes to a generic recipient, so a fixed name is shown.
		if(model.OwnerLawyerID > 0){
			model.FullName = intent.getStringExtra("realName");
		}else{
			model.FullName = "律师";
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_apply);

		UserID = app.getUserID();
		model.UserID = UserID;
		model.ProductID = intent.getIntExtra("ProductID", 0);
		model.TaskType = intent.getIntExtra("TypeID", 0);
		model.ColumnID = intent.getIntExtra("ColumnID", 0);

		task_sp = getSharedPreferences("Task", Context.MODE_PRIVATE);

		// With no logged-in user the logon page opens with callback 1 and this activity finishes,
		// leaving loading and the helper objects unset.
		if (UserID < 1) {
			Intent it = new Intent(this, LogonActivity.class);
			it.putExtra("callback", 1);
			startActivity(it);
			finish();
		} else {
			loading = new LoadingDialog(this);

			userTelephone = new UserTelephone(this);
			task = new Task(this);

			serviceType = new ServiceType(this);
			product = new Product(this);
			setTitle(intent.getStringExtra("Title"));
			ApiUri = IntentUtils.getString(intent, "ApiUri");
			// Restores the last push region saved in the "Task" preferences, or 0 if none.
			model.PushRegionID = task_sp.getInt("PushRegionID", 0);
			SwitchPage(0);
		}
	}

	@Override
	protected int InitTabs(List<Fragment> list) {
		// OwnerLawyerID decides the first tab: the lawyer form for a named lawyer, otherwise the
		// enterprise form. The pay tab is always second.
		if(model.OwnerLawyerID > 0)
			list.add(0, new Apply_Lawyer());
		else
			list.add(new Apply_Ent());
		list.add(new Apply_Pay());
		return 0;
	}

	@Override
	public void showLoading(String text) {
		// An empty text keeps the dialog's previous text.
		if (!TextUtils.isEmpty(text))
			loading.setText(text);
		loading.show();
	}

	@Override
	public void hideLoading() {
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, but only when the app reports a new version.
		if(app.isNewVersion()){
			InitApi();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
	}

	/**
	 * 初始化网络参数
	 */
	private void InitApi() {
		httpUtils.get("ApplyTask", ApiUri, null, true, null);
	}

	public SharedPreferences getSp() {
		return task_sp;
	}

	public ETaskInfo getModel() {
		return model;
	}

	public void setModel(ETaskInfo model) {
		this.model = model;
	}

	/**
	 * 提交订单
	 */
	public void doMakeTask(final ResponseHandler handler){
		ETaskInfo model = getModel();
		// The order telephone prefers the user's DefTelephone and falls back to CellPhone. Without
		// a stored user the model keeps its own value.
		EUserInfo user = userinfo.getItem(app.getUserID());
		if (user != null)
			model.Telephone = TextUtils.isEmpty(user.DefTelephone)?user.CellPhone:user.DefTelephone;
		RequestParams data = null;
		try {
			data = RequestParams.fromObject(model, "");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		data.putAll(getParams_2());
		// Model fields go in first and the extra parameters are added after, then method doMake
		// names the server action.
		data.put("method", "doMake");
		GoTo(new Api("POST", Config.getApiUrl() + "Task"), data, new ResponseHandler() {
			public void onSuccess(Response response, String responseBody) {
				Log.d(ApplyActivity.this.tag, responseBody);
				
				try {
					EMessage msg = JsonUtils.fromJson(responseBody, EMessage.class);
					if(msg != null){
						// Only Code 200 counts as success, and the order is stored locally only
						// when ItemID is positive. A null message is dropped without feedback.
						if (msg.Code == 200) {
							if (msg.ItemID > 0) {
								model.TaskID = msg.ItemID;
								model.Status = msg.SubCode;
								model.OrderNum = msg.Data;
								task.Insert(model);
							}
							// A handler passed in takes the raw body. With no handler, CallDetails
							// opens the details page.
							if (handler != null) {
								handler.onSuccess(responseBody);
							} else {
								CallDetails("");
							}
						}else {
							showError(msg.Message);
						}
					}
				} catch (Exception e) {
					// Any parse or local storage error shows a generic network failure message.
					e.printStackTrace();
					showError("连接网络失败，请稍候再试.");
				}
			};
		});
	}
	
	public RequestParams getParams_2() {
		return extParams;
	}
	

	public void setParams(RequestParams data) {
		extParams = data;
	}

	/**
	 * Sets the Success flag that the form fragment reads on destroy to clear the saved
	 * description, and clears Remarks. The order's telephone becomes the user's default, the
	 * details dialog opens for the new TaskID, message 3003 with that TaskID is sent app-wide, and
	 * this activity finishes.
	 */
	public void CallDetails(String apiUri) {
		task_sp.edit().putBoolean("Success", true)
				.putString("Remarks", "").commit();
		EUserInfo user = userinfo.getItem(UserID);
		if(user != null){
			user.DefTelephone = model.Telephone;
			userinfo.Update(user, "", "DefTelephone", "");
			user.Save(user_shp);
		}
		Intent it = new Intent(this, TaskDialogActivity.class);
		it.putExtra("TaskID", model.TaskID);
		it.putExtra("isNew", true);
		it.putExtra("PageIndex", 1);
		it.putExtra("ApiUri", apiUri);
		startActivity(it);
		Bundle data = new Bundle();
		data.putInt("Method", 3003);
		data.putInt("TaskID", model.TaskID);
		app.SendMessage(3003L, data);
		finish();
	}

	/*
	 * 检查用户信息是否完整
	 */
	public boolean CheckUserData(){
		// Returns false only when a stored user has neither RealName nor NickName. In that case it
		// shows a prompt whose first button opens the profile editor with code 10801. A missing
		// user counts as complete.
		EUserInfo user = userinfo.getItem(app.getUserID());
		if(user != null && TextUtils.isEmpty(user.RealName)&& TextUtils.isEmpty(user.NickName)){
			final String title = getString(R.string.prompt_title);
			final String msg = getString(R.string.user_is_not_complete);
			CustomDialog.show(this, title, msg, false,
					new CustomDialog.OnClickListioner() {
						public void onButton3Click(CustomDialog sender) {
						}
						public void onButton2Click(CustomDialog sender) {
						}
						public void onButton1Click(CustomDialog sender) {
							Intent it = new Intent(ApplyActivity.this,
									UserInfoActivity.class);
							startActivityForResult(it,
									10801);
							sender.dismiss();
				}
			});
			return false;
		}
		return true;
	}
}
