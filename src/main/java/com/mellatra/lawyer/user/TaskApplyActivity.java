/*
 * Lets a signed-in user place a legal-service order, or sends a signed-out user to the logon
 * screen with the chosen column passed along. onCreate reads the service type or product from the
 * intent to show a price hint, and restores the unsent description saved by onDestroy. A submit
 * click validates the description and column, then calls attemptSubmit directly or after a
 * callback-phone dialog. attemptSubmit runs ApplyTask, whose result opens the new task's details,
 * offers a balance top-up, or shows an error. doOk runs an Alipay PayTask on a worker thread and
 * reports its result through PayHandler.
 */
package com.mellatra.lawyer.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Product;
import com.mellatra.bll.ServiceType;
import com.mellatra.bll.Task;
import com.mellatra.bll.UserInfo;
import com.mellatra.bll.UserTelephone;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.UserInfoActivity;
import com.mellatra.lawyer.task.TaskDetailsActivity;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EMessage;
import com.mellatra.model.EProduct;
import com.mellatra.model.EServiceType;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.ETelephone;
import com.mellatra.model.EUserInfo;
import com.mellatra.pay.Rsa;
import com.mellatra.pay.alipay_result;
import com.mellatra.utils.RegExp;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.CustomDialog;
import com.mellatra.widget.CustomProgressDialog;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;

public class TaskApplyActivity extends BaseActivity implements View.OnClickListener {

	private static final int RQF_PAY = 1;
	private static final int RQF_LOGIN = 2;
	private ViewHolder holder;
	private CustomDialog customDialog;
	private UserTelephone userTelephone;
	private Task task;
	private SharedPreferences task_sp;
	/**
	 * Service type id from the intent; 0 means none was given, and 3 makes the submit button ask
	 * for a callback phone first.
	 */
	private int TypeID;
	private int ProductID;
	/**
	 * Non-null only while a submission is running; attemptSubmit refuses to start another until
	 * onPostExecute sets it back to null.
	 */
	private ApplyTask applyTask;

	private Product product;

	private ServiceType serviceType;

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageStart(PageName);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageEnd(PageName);
		MobclickAgent.onResume(this);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.ReLoadSharedPreferences();
		PageName = "下单页面";
		task_sp = getSharedPreferences("Task", 0);
		userinfo = new UserInfo(this);
		Intent intent = this.getIntent();
		// A user id below 1 means not signed in: the column extras are forwarded so the logon
		// screen can return to this choice, and this screen finishes at once.
		if (app.getUserID() < 1) {
			Intent _intent = new Intent(TaskApplyActivity.this,
					LogonActivity.class);
			_intent.putExtra("callback", RQF_LOGIN);
			_intent.putExtra("ColumnID", intent.getIntExtra("ColumnID", 0));
			_intent.putExtra("ColumnTitle", intent.getStringExtra("ColumnTitle"));
			startActivity(_intent);
			finish();
		} else {
			userTelephone = new UserTelephone(this);
			task = new Task(this);
			setContentView(R.layout.activity_task_apply);
			String title = intent.getStringExtra("Title");
			final ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
			actionBar.setTitle(title);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new com.mellatra.lawyer.BaseActivity.BackAction());
			// ViewHolder looks its views up with findViewById, so it has to be built after
			// setContentView.
			holder = new ViewHolder();
			TypeID = intent.getIntExtra("TypeID", 0);
			ProductID = intent.getIntExtra("ProductID",0);
			float price = 0;
			serviceType = new ServiceType(this);
			product = new Product(this);
			// A service type takes precedence over a product; only the product branch hides the
			// column picker, since columns are only required for typed orders.
			if (TypeID > 0) {

				EServiceType st = serviceType.getItem(TypeID);
				if (st != null) {
					price = st.Price;
					Fetch.Debug(TAG, "类型" + TypeID);
					Fetch.Debug(TAG, "价格" + st.Price);
				}

			}
			else if(ProductID>0)
			{
				product = new Product(this);
				EProduct pro = product.getItem(ProductID);
				if(pro!=null)
               	price = pro.Price;
				holder.ll_column.setVisibility(View.GONE); 
				
			}
			if (price > 0) {
				holder.tv_tip.setVisibility(View.VISIBLE);
				// The price is cut to a whole number for display, so 88.5 shows as 88.
				holder.tv_tip.setText(String.format("仅需%1$s元", (int)price));
			} else {
				holder.tv_tip.setVisibility(View.GONE);
			}

			holder.ColumnID = intent.getIntExtra("ColumnID", 0);
			holder.ColumnTitle = intent.getStringExtra("ColumnTitle");
			holder.tv_columnname.setText(holder.ColumnTitle);
			// Restores the draft description that onDestroy stored in the "Task" preferences.
			holder.vRemarks.setText(task_sp.getString("Remarks", ""));
			if (!TextUtils.isEmpty(holder.Remarks)) {
				holder.vRemarks.setText(holder.Remarks);
			}

			CheckUserData();
		}

	}

	/**
	 * Shows the order-confirmation dialog used for type 3. The phone field starts with
	 * DefTelephone, or CellPhone when that is empty, and one radio button is added for each stored
	 * non-empty number.
	 */
	private void showApplyDialog() {
		customDialog = CustomDialog.createDialog(TaskApplyActivity.this,
				R.layout.task_apply_dialog);
		customDialog.setTitile("订单确认");
		customDialog.setContent("请设置您的回电号码，以便律师能及时与您联系！");
		final TextView accept_telephone = (TextView) customDialog
				.findViewById(R.id.accept_telephone);
		if (UserModel != null) {
			accept_telephone
					.setText(TextUtils.isEmpty(UserModel.DefTelephone) ? UserModel.CellPhone
							: UserModel.DefTelephone);
		}
		final RadioGroup rg = (RadioGroup) customDialog
				.findViewById(R.id.radioGroup1);

		List<ETelephone> tl = userTelephone.getItems(app.getUserID());
		for (ETelephone item : tl) {
			if (!TextUtils.isEmpty(item.Telephone)) {
				RadioButton rb = new RadioButton(TaskApplyActivity.this);
				rb.setText(item.Telephone);
				// The radio id is the TelID, so the change listener can look the number up again
				// from checkedId.
				rb.setId(item.TelID);
				rg.addView(rb);
			}
		}

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				ETelephone item = userTelephone.getItem(checkedId);
				if (item != null) {
					accept_telephone.setText(item.Telephone);
				}
			}
		});

		customDialog.setOnClickListioner(new CustomDialog.OnClickListioner() {

			@Override
			public void onButton3Click(CustomDialog sender) {
				
			}

			@Override
			public void onButton2Click(CustomDialog sender) {
				
			}

			@Override
			public void onButton1Click(CustomDialog sender) {
				if (TextUtils.isEmpty(accept_telephone.getText().toString())) {
					TaskApplyActivity.this.showMessage("请设置您的回电号码，以便律师能及时与您联系！");
				} else {
					UserModel.DefTelephone = accept_telephone.getText()
							.toString();
					// The entered number must pass RegExp.IsTelephone before submission; otherwise
					// the dialog stays open with an error on the field.
					if (!RegExp.IsTelephone(UserModel.DefTelephone)) {
						accept_telephone
								.setError(getString(R.string.error_telephone_fault));
						accept_telephone.requestFocus();
					} else {
						attemptSubmit(UserModel.DefTelephone);
						sender.dismiss();
					}
				}
			}
		});
		customDialog.show();

	}

	/**
	 * Returns true only when a user model exists and its reloaded profile has a real name or a
	 * nickname. Otherwise it asks the user to complete the profile in UserInfoActivity under
	 * request 10801, and onActivityResult reloads UserModel when that screen returns. With a null
	 * UserModel it returns false and shows nothing.
	 */
	private boolean CheckUserData() {

		boolean result = false;

		if (UserModel != null) {
			UserModel = userinfo.getItem(app.getUserID());

			if (TextUtils.isEmpty(UserModel.RealName)
					&& TextUtils.isEmpty(UserModel.NickName)) {

				CustomDialog.show(this, getString(R.string.prompt_title),
						getString(R.string.user_is_not_complete), false,
						new CustomDialog.OnClickListioner() {

							@Override
							public void onButton3Click(CustomDialog sender) {

							}

							@Override
							public void onButton2Click(CustomDialog sender) {

							}

							@Override
							public void onButton1Click(CustomDialog sender) {
								Intent phoneIntent = new Intent(
										TaskApplyActivity.this,
										UserInfoActivity.class);
								startActivityForResult(phoneIntent, 10801);
								sender.dismiss();
							}
						});

			} else {
				result = true;
			}
		}

		return result;
	}

	@Override
	protected void onDestroy() {

		// Keeps a non-empty description as a draft for the next visit. After a successful order
		// the field has been cleared, so the draft is not written back.
		if (holder != null && holder.vRemarks != null) {
			String tmp = holder.vRemarks.getText().toString();
			if (!TextUtils.isEmpty(tmp)) {
				task_sp.edit().putString("Remarks", tmp).commit();
			}
		}

		if (applyTask != null) {
			// Cancelling the pending submission stops onPostExecute from touching this finished
			// screen's views.
			applyTask.cancel(true);
		}

		if (customDialog != null && customDialog.isShowing()) {
			customDialog.dismiss();
		}
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Result of the column picker started from onClick. When data is null, as when the user
		// backs out, the earlier column stays.
		case 4007:
			if (data != null) {
				holder.ColumnID = data.getIntExtra("ColumnID", 0);
				holder.tv_columnname.setText(data.getStringExtra("ColumnName"));
			}
			break;
		case 10801:
			UserModel = userinfo.getItem(app.getUserID());
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Tel is an empty string for orders that are not type 3. Status 2 is the status every new task
	 * is sent with here.
	 */
	private void attemptSubmit(String Tel) {
		if (applyTask == null && CheckUserData()) {
			ETaskInfo model = new ETaskInfo();
			model.ColumnID = holder.ColumnID;
			model.TaskType = TypeID;
			model.Descriptions = holder.getRemarks();
			model.UserID = app.getUserID();
			model.Status = 2;
			model.Telephone = Tel;
			model.ProductID = ProductID;
			// The number is kept on UserModel so onPostExecute can compare it with the saved
			// profile and store it if it is new.
			UserModel.DefTelephone = Tel;
			CustomProgressDialog.show(this, "", false);
			// The button stays disabled until onPostExecute runs, which blocks repeated taps
			// during the request.
			holder.button1.setEnabled(false);
			applyTask = new ApplyTask();
			applyTask.execute(model);
		}
	}

	/**
	 * Reached when the server answers 201 with sub-code 1; confirming opens the account balance
	 * page in a browser view.
	 */
	private void doPay() {
		CustomDialog.show(TaskApplyActivity.this,
				getString(R.string.prompt_title),
				getString(R.string.pay_tip_nomoney), false,
				new CustomDialog.OnClickListioner() {

					@Override
					public void onButton3Click(CustomDialog sender) {

					}

					@Override
					public void onButton2Click(CustomDialog sender) {

					}

					@Override
					public void onButton1Click(CustomDialog sender) {
						doOpenUrl(Config.HomeUrl + "account/Banlance", false);
						sender.dismiss();
					}
				});
	}

	/**
	 * Receives pay results from doOk's worker thread so the Toast is shown on the main thread;
	 * doOk always sends what 1.
	 */
	@SuppressLint("HandlerLeak")
	Handler PayHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			alipay_result result = new alipay_result((String) msg.obj);
			switch (msg.what) {
			case 1:
			case 2:
				Toast.makeText(TaskApplyActivity.this, result.getResult(),
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void doOk() {
		// 订单
		EProduct product = new EProduct();
		product.Price=88f;
		String orderInfo = "";
		// 对订单做RSA 签名
		String sign = Rsa.sign(orderInfo, "YOUR_RSA_PRIVATE_KEY");
		showMessage(sign);
		System.out.printf("Sign: %s$1", sign);
		String sign_url = URLEncoder.encode(sign);
		// 完整的符合支付宝参数规范的订单信息
		orderInfo += "&sign=\"" + sign_url + "\"" + "&"
				+ "sign_type=\"RSA\"";

		Log.i("ExternalPartner", "start pay");
		Log.i(TAG, "info = " + orderInfo);
		final String info = orderInfo;

		try {
			final Activity activity = this;
			// PayTask.pay blocks until the Alipay flow ends, so it runs off the main thread and
			// hands its result string to PayHandler.
			new Thread() {

				public void run() {
					PayTask alipay = new PayTask(activity);
					String result = alipay.pay(info);
					Log.i(TAG, "result = " + result);
					Message msg = new Message();
					msg.what=1;
					msg.obj = result;
					PayHandler.sendMessage(msg);
				}
			}.start();

		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(this, "remote_call_failed", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_column:

			Intent intent = new Intent(getBaseContext(), SelColumnActivity.class);
			startActivityForResult(intent, 4007);

			break;
		case R.id.button1:

			// The description must be at least 10 characters. When a service type is set, a column
			// must also be chosen.
			if (TextUtils.isEmpty(holder.getRemarks())
					|| holder.getRemarks().length() < 10) {
				holder.vRemarks.setError("请于少输入10个字以上的简短说明");
				holder.vRemarks.requestFocus();
			} else {
				if (TypeID > 0 && holder.ColumnID < 1) {
					showMessage("请选择业务类型");

				} else {
					// Type 3 needs a confirmed callback number first, so it opens the dialog;
					// every other case submits at once with no phone.
					if (TypeID == 3) {
						showApplyDialog();
					} else {
						attemptSubmit("");
					}
				}
			}
			break;
		}

	}

	/**
	 * Holds the views of the order form, wires the submit button and the column row to onClick,
	 * and keeps the chosen column id and title.
	 */
	private class ViewHolder {
		private int ColumnID;
		private String ColumnTitle;
		private String Remarks;
		private TextView tv_tip;
		private TextView tv_columnname;
		private EditText vRemarks;
		private LinearLayout ll_column;
		private Button button1;

		public String getRemarks() {
			return vRemarks.getText().toString();
		}

		public ViewHolder() {
			this.tv_tip = (TextView) findViewById(R.id.tv_tip);
			this.tv_columnname = (TextView) findViewById(R.id.tv_columnname);
			this.vRemarks = (EditText) findViewById(R.id.descriptions);
			this.ll_column = (LinearLayout) findViewById(R.id.ll_column);
			button1 = (Button) findViewById(R.id.button1);
			button1.setOnClickListener(TaskApplyActivity.this);
			ll_column.setOnClickListener(TaskApplyActivity.this);

		}
	}

	private class ApplyTask extends AsyncTask<ETaskInfo, Void, Boolean> {

		EMessage msg = null;

		@Override
		protected Boolean doInBackground(ETaskInfo... params) {
			boolean result = false;
			try {
				// A JSONException becomes a 500 message and result stays false; onPostExecute
				// closes the progress dialog and shows the message.
				msg = task.doAdd(params[0], SessionID);
				result = true;
			} catch (JSONException e) {
				msg = new EMessage();
				msg.Code = 500;
				msg.Message = "提交失败";
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Cleared before anything else, so the user can submit again after any outcome except
			// code 200, which finishes the screen.
			applyTask = null;
			holder.button1.setEnabled(true);
			if (result) {
				CustomProgressDialog.close();
				showMessage(msg.Message);
				if (msg.Code == 200) {
					EUserInfo user = userinfo.getItem(app.getUserID());
					// The profile, the user info store and the phone list are updated only when
					// the number just used is not already part of the stored default, so a
					// repeated order adds no duplicate entry.
					if (!TextUtils.isEmpty(UserModel.DefTelephone)) {
						if (TextUtils.isEmpty(user.DefTelephone)
								|| !user.DefTelephone
										.contains(UserModel.DefTelephone)) {
							user.DefTelephone = UserModel.DefTelephone;
							userinfo.Update(user, "", "DefTelephone", "");
							user.Save(user_shp);
							userTelephone.Insert(app.getUserID(),
									user.DefTelephone);
						}

					}

					holder.vRemarks.setText("");
					// Clearing the field and the "Task" preferences makes sure the submitted text
					// does not come back as a draft.
					task_sp.edit().clear().commit();
					// Adds a local "order created" chat entry; its GroupID is the new task id, so
					// it belongs to that task's conversation.
					EChatMessage chat = new EChatMessage();
					chat.MessageID = System.currentTimeMillis();
					chat.Body = "创建订单";
					chat.MsgType = 0;
					chat.Created = TimeHelper.getDate();
					chat.GroupID = msg.ItemID;

					new ChatMessage(getBaseContext()).Add(chat);

					Intent intent = new Intent(getBaseContext(),
							TaskDetailsActivity.class);
					intent.putExtra("TaskID", msg.ItemID);
					intent.putExtra("isNew", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(intent);

					// Sends Method 3003 with the new TaskID through SendMessage on channel 2
					// before this screen finishes.
					Bundle bun = new Bundle();
					bun.putInt("Method", 3003);
					bun.putInt("TaskID", msg.ItemID);

					SendMessage(2L, bun);
					finish();
				} else if (msg.Code == 201 && msg.SubCode == 1) {
					doPay();
				}

			} else {
				CustomProgressDialog.close();
				showMessage(msg.Message);
			}
		}
	}
}
