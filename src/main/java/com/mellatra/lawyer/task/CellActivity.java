/*
 * Hosts a task application flow as three tab fragments, a cell list, an apply form and a pay page,
 * and holds the ETaskInfo model and helpers those fragments reach through public fields and
 * getters. onCreate sends users without a valid UserID to login and fills the model from intent
 * extras. onActivityResult closes the activity if that login is not confirmed and reloads the cell
 * list when a region result arrives. After a task is made, CallDetails records it locally, opens
 * the task details screen and finishes this activity.
 */
package com.mellatra.lawyer.task;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Product;
import com.mellatra.bll.ServiceType;
import com.mellatra.bll.Task;
import com.mellatra.bll.UserTelephone;
import com.mellatra.lawyer.BaseFragmentActivity;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.UserInfoActivity;
import com.mellatra.model.ECell;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.CustomDialog;
import com.mellatra.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class CellActivity extends BaseFragmentActivity {
	private Cell_List cell_List;
	/**
	 * Last region loaded through a 4003 result; it starts at 0 and Init never sets it, so the
	 * first such result with a non-zero region always reloads.
	 */
	private int RegionID;
	private LoadingDialog loading;
	/**
	 * Private "Task" preferences; CallDetails writes the success flag and remarks here.
	 */
	public SharedPreferences task_sp;
	/**
	 * Task being built; fragments read and replace it through getModel and setModel.
	 */
	private ETaskInfo model;
	public Product product;
	public ERequest request;
	public UserTelephone userTelephone;
	public ServiceType serviceType;
	public Task task;
	public String ServiceTypeName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_apply);
		Intent intent = this.getIntent();

		// The fields below are still initialised while login runs. Login returns through
		// request 1005.
		if (UserID < 1) {
			Intent logonIntent = new Intent(this, LogonActivity.class);
			logonIntent.putExtra("callback", 1);
			this.startActivityForResult(logonIntent, 1005);
		}
		loading = new LoadingDialog(this);
		this.setTitle(intent.getStringExtra("Title"));
		serviceType = ServiceType.getInstance(this);
		request = new ERequest();
		// Paging starts at page 1 with 10 per page; a region change resets CurrentPage to 1.
		request.PageSize = 10;
		request.CurrentPage = 1;
		task_sp = getSharedPreferences("Task", MODE_PRIVATE);
		model = new ETaskInfo();
		// Missing extras default to 0.
		model.ProductID = intent.getIntExtra("ProductID", 0);
		model.TaskType = intent.getIntExtra("TypeID", 0);
		model.ColumnID = intent.getIntExtra("ColumnID", 0);
		model.OwnerLawyerID = intent.getIntExtra("OwnerLawyerID", 0);
		model.Kind = 2;
		userTelephone = new UserTelephone(this);
		task = Task.getInstance(this);
		serviceType = new ServiceType(this);
		product = new Product(this);
		this.setTitle(intent.getStringExtra("Title"));
		Init();
	}

	/**
	 * Copies UserID from the base class into the model and, when a stored user exists, takes its
	 * region; it runs again after login returns.
	 */
	private void Init() {
		model.UserID = UserID;
		if (UserID > 0) {
			EUserInfo _user = userinfo.getItem(UserID);
			if (_user != null) {
				request.RegionID = _user.RegionID;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super so the loading window does not outlive the activity.
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected int InitTabs(List<Fragment> fragments) {
		// Kept in a field because getItems feeds this first tab; SwitchPage(0) below opens it.
		cell_List = new Cell_List();

		fragments.add(cell_List);
		fragments.add(new Cell_Apply());
		fragments.add(new Cell_Apply_Pay());
		SwitchPage(0);
		return 0;
	}

	/**
	 * 重新加载数据
	 */
	public void getItems() {
		// Builds a fixed list of cells and passes it to the list tab twice, first with two
		// entries, then again after a third is added to the same list object.
		List<ECell> listObject = new ArrayList<ECell>();
		ECell item = new ECell();
		item.CellName = "梅林一村";
		item.CellID = 9900001;
		item.RegionID = 234;
		item.Address = "景田路21号";
		item.RegionName = "深圳福田区";
		listObject.add(item);

		item = new ECell();
		item.CellName = "国泰豪园";
		item.CellID = 9900002;
		item.RegionID = 234;
		item.Address = "景田南路2号";
		item.RegionName = "深圳福田区";
		listObject.add(item);

		cell_List.setData(listObject);

		item = new ECell();
		item.CellName = "天御香山花园";
		item.CellID = 9900003;
		item.RegionID = 234;
		item.Address = "红荔西路与农轩路交汇处";
		item.RegionName = "深圳福田区";
		listObject.add(item);

		cell_List.setData(listObject);
	}

	/**
	 * Only a non-empty label replaces the text, so ShowLoading(true, null) keeps the previous one;
	 * show is skipped when already visible.
	 */
	public void ShowLoading(boolean show, String label) {
		if (show) {
			if (!TextUtils.isEmpty(label)) {
				loading.setText(label);
			}
			if (!loading.isShowing()) {
				loading.show();
			}
		} else {
			loading.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login result: success reloads UserID from the user preferences (0 when missing) and
		// reruns Init; any other result for 1005 finishes the activity.
		if (requestCode == 1005 && resultCode == RESULT_OK) {
			UserID = user_shp.getInt("UserID", 0);
			Init();
		} else if (requestCode == 1005) {
			this.finish();
		}
		// Checked for every request code; -1 is RESULT_OK and does nothing. Example: stored
		// RegionID 0 and an extra of 234 reload from page 1, a second 234 changes nothing; a
		// missing extra sets request.RegionID to 0.
		switch (resultCode) {
		case -1:
			break;
		case 4003:
			if (data != null) {
				request.RegionID = data.getIntExtra("RegionID", 0);
				if (RegionID != request.RegionID) {
					RegionID = request.RegionID;
					request.CurrentPage = 1;
					getItems();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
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
	 * 创建任务
	 */
	public EMessage doMake() {
		// Passes the whole model and an empty second argument to Task.doMake and returns its
		// message unchanged.
		return task.doMake(model, "");
	}

	/**
	 * 转入详情
	 */
	public void CallDetails() {
		// model.TaskID is read for the chat group, the details screen and the broadcast, so it has
		// to be set before this call; commit writes the preferences synchronously before the
		// screen is left.
		task_sp.edit().putBoolean("Success", true).putString("Remarks", "").commit();

		/** 更新用户信息,重新保存到 本地 */
		EUserInfo user = userinfo.getItem(UserID);
		if (user != null) {
			user.DefTelephone = model.Telephone;
			userinfo.Update(user, "", "DefTelephone", "");
			user.Save(user_shp);
		}

		// Local chat entry from this user with the task description as body, grouped under the
		// task id; the current time in milliseconds serves as its message id.
		EChatMessage chat = new EChatMessage();
		chat.MessageID = System.currentTimeMillis();
		chat.Body = model.Descriptions;
		chat.MsgType = 1;
		chat.ToUserID = 0;
		chat.FromUserID = UserID;
		chat.Created = TimeHelper.getDate();
		chat.GroupID = model.TaskID;
		new ChatMessage(this).Add(chat);

		Intent intent2 = new Intent(this, TaskDetailsActivity.class);
		intent2.putExtra("TaskID", model.TaskID);
		intent2.putExtra("isNew", true);
		startActivity(intent2);

		// Broadcast 3003 carries the new TaskID through the app object, then this activity
		// finishes.
		Bundle bun = new Bundle();
		bun.putInt("Method", 3003);
		bun.putInt("TaskID", model.TaskID);
		app.SendMessage(3003L, bun);
		finish();
	}

	public boolean CheckUserData() {
		EUserInfo user = userinfo.getItem(UserID);
		// Either a real name or a nickname is enough. When both are empty, the prompt's first
		// button opens UserInfoActivity with request 10801, the others do nothing, and the method
		// returns false at once without waiting.
		if (TextUtils.isEmpty(user.RealName) && TextUtils.isEmpty(user.NickName)) {
			CustomDialog.show(this, getString(R.string.prompt_title), getString(R.string.user_is_not_complete),
					false, new CustomDialog.OnClickListioner() {

						@Override
						public void onButton1Click(CustomDialog sender) {
							/** 用户资料不完整,转入用户设置页面 */
							Intent intent1 = new Intent(CellActivity.this, UserInfoActivity.class);
							startActivityForResult(intent1, 10801);
							sender.dismiss();
						}

						@Override
						public void onButton2Click(CustomDialog sender) {
						}

						@Override
						public void onButton3Click(CustomDialog sender) {
						}
					});
			return false;
		}
		return true;
	}
}
