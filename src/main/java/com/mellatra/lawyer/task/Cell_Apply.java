/*
 * Builds the order form of a multi-page ordering flow hosted by CellActivity. It fills the form
 * from the activity's task model and offers priced service types as radio buttons. It shows the
 * price times Discount. doNext checks the form, asks for a callback number through a dialog when
 * one is needed, and writes the form into the model. It then either moves the activity to page 2
 * or, when the IsFree extra is set, submits at once through MakeTask. A draft of the form is kept
 * in the activity's task_sp preferences across fragment instances and cleared after a recorded
 * success.
 */
package com.mellatra.lawyer.task;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Fetch;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.SelColumnActivity;
import com.mellatra.model.EMessage;
import com.mellatra.model.EProduct;
import com.mellatra.model.EServiceType;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.ETelephone;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.RegExp;
import com.mellatra.widget.CustomDialog;

import java.text.DecimalFormat;
import java.util.List;

public class Cell_Apply extends BaseFragment implements
		View.OnClickListener {
	private String TAG = Apply_Ent.class.getSimpleName();
	private CellActivity context;
	private ViewHolder holder;
	private boolean IsFree;
	/**
	 * Multiplies only the displayed price, not model.Price; nothing in this class assigns it, so
	 * the tip shows the full price.
	 */
	private float Discount = 1.0f;
	private Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.ReLoadSharedPreferences();
		context = (CellActivity) getActivity();
		PageName = "下单页面";
	}

	/**
	 * 取得产品或服务类型的价格，并刷新价格提示
	 */
	public float getPrice(int ProductID, int TaskType) {
		float price = 0;
		if (ProductID > 0) {
			EProduct pro = context.product.getItem(ProductID);
			if (pro != null) {
				price = pro.Price;
			}
		} else if (TaskType > 0) {
			EServiceType st = context.serviceType.getItem(TaskType);
			if (st != null) {
				price = st.Price;
				Fetch.Debug(TAG, "价格" + TaskType + "=" + st.Price);
			}
		}
		// 显示折扣价
		if (price > 0) {
			holder.tv_tip.setVisibility(android.view.View.VISIBLE);
			DecimalFormat df = new DecimalFormat("###,###.00");
			holder.tv_tip.setText(String.format("仅需%1$s元", df.format(price
					* Discount)));
		} else {
			holder.tv_tip.setVisibility(android.view.View.GONE);
		}
		return price;
	}

	/**
	 * Runs from onCreateView once holder exists; with no model in the activity the form is left as
	 * inflated.
	 */
	private void Init() {
		final ETaskInfo model = context.getModel();
		if (model != null) {
			Intent intent = context.getIntent();
			IsFree = intent.getBooleanExtra("IsFree", false);
			// A price is looked up here when either id is set; when both are set, the product price
			// is the one used.
			if (!IsFree && (model.ProductID > 0 || model.TaskType > 0)) {
				float price = getPrice(model.ProductID, model.TaskType);
				model.Price = price;
			}
			// The column comes from the model first, then the ColumnTitle extra, then the draft
			// saved by onDestroy of an earlier instance.
			holder.ColumnID = model.ColumnID;
			if (intent.getBooleanExtra("ShowColumn", true)
					&& model.ColumnID <= 0) {
				holder.ll_column.setVisibility(android.view.View.VISIBLE);
				holder.ColumnTitle = intent.getStringExtra("ColumnTitle");
				if (TextUtils.isEmpty(holder.ColumnTitle)) {
					holder.ColumnTitle = context.task_sp.getString(
							"ColumnTitle", "");
				}
				if (holder.ColumnID < 1) {
					holder.ColumnID = context.task_sp.getInt("ColumnID", 0);
				}
			} else {
				holder.ll_column.setVisibility(android.view.View.GONE);
			}
			holder.ll_column.setVisibility(android.view.View.GONE);
			holder.tv_columnname.setText(holder.ColumnTitle);
			holder.vRemarks.setText(context.task_sp.getString("Remarks", ""));
			// Only when neither a product nor a task type is preset, a choice of up to the service
			// types returned by getItems(0, 8) is offered, skipping any with no price.
			if (model.TaskType < 1 && model.ProductID < 1) {
				holder.rl_st.setVisibility(android.view.View.VISIBLE);
				LayoutInflater inflater = LayoutInflater.from(context);
				int index = 0;
				for (EServiceType item : context.serviceType.getItems(0, 8)) {
					if (item.Price <= 0) {
						continue;
					}
					RadioButton rb = (RadioButton) inflater.inflate(
							R.layout.service_type_button, null);
					// Id and tag both carry TypeID; ViewHolder.getTaskType parses the tag back.
					rb.setId(item.TypeID);
					rb.setText(item.Name);
					rb.setTag(item.TypeID);
					Drawable drawable = null;
					// Only type ids 1, 2 and 3 get a top icon; any other type shows text alone.
					switch (item.TypeID) {
					case 1:
						drawable = getResources().getDrawable(
								R.drawable.btn_service_1);
						break;
					case 2:
						drawable = getResources().getDrawable(
								R.drawable.btn_service_2);
						break;
					case 3:
						drawable = getResources().getDrawable(
								R.drawable.btn_service_3);
						break;
					}
					rb.setCompoundDrawablesWithIntrinsicBounds(null, drawable,
							null, null);
					// Preselects the model's type if it is listed, else the first priced one,
					// since skipped items never reach index++. Example: prices 0, 50, 80 with
					// TaskType 0 check the second item and set model.Price to 50.
					if ((model.TaskType > 0 && model.TaskType == item.TypeID)
							|| (model.TaskType < 1 && index == 0)) {
						model.TaskType = item.TypeID;
						model.TaskName = item.Name;
						model.Price = getPrice(model.ProductID, model.TaskType);
						rb.setChecked(true);
					}
					index++;
					// 15dp of horizontal padding, converted to pixels for the current screen.
					int space = Fetch.dip2px(context, 15.0f);
					rb.setPadding(space, 0, space, 0);
					holder.rg_st.addView(rb);
				}
				// 添加事件监听
				if (holder.rg_st.getChildCount() > 0) {
					holder.rg_st
							.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										RadioGroup group, int checkedId) {
									// The type is read from the checked button's tag; an unknown
									// type leaves the model as it was.
									EServiceType item = context.serviceType
											.getItem(holder.getTaskType());
									if (item != null) {
										model.TaskType = item.TypeID;
										model.TaskName = item.Name;
										model.Price = getPrice(model.ProductID,
												model.TaskType);
										context.setModel(model);
									}
								}
							});
				}
			} else {
				holder.rl_st.setVisibility(android.view.View.GONE);
			}
			if (intent.getBooleanExtra("ShowLawyerArea", true)) {
				holder.ll_area.setVisibility(android.view.View.VISIBLE);
			} else {
				holder.ll_area.setVisibility(android.view.View.GONE);
			}
			holder.ll_area.setVisibility(android.view.View.GONE);
			// Stores the model back so the preselected type and price reach later pages.
			context.setModel(model);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Holder must be built before Init, because Init and getPrice write into its views.
		View view = inflater.inflate(R.layout.task_apply_ent, container, false);
		ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(context.getTitle());
		holder = new ViewHolder(view);
		Init();
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PageName);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PageName);
	}

	@Override
	public void onDestroy() {
		// If task_sp records Success, the whole draft store is emptied. Otherwise the description,
		// column and task type are saved so the next Init can restore them.
		if (holder != null && holder.vRemarks != null) {
			if (context.task_sp.getBoolean("Success", false)) {
				Fetch.Debug(TAG, "清空");
				context.task_sp.edit().clear().commit();
			} else {
				context.task_sp
						.edit()
						.putString("Remarks", holder.getRemarks())
						.putString("ColumnTitle", holder.ColumnTitle)
						.putInt("ColumnID", holder.ColumnID)
						.putInt("TaskType", holder.getTaskType()).commit();
			}
		}
		// Open dialogs are closed before the fragment goes.
		if (customDialog != null && customDialog.isShowing()) {
			customDialog.dismiss();
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 校验输入并进入下一步或直接提交订单
	 */
	public void doNext(String tel) {
		if (!context.CheckUserData()) {
			return;
		}
		ETaskInfo model = context.getModel();
		model.ColumnID = holder.ColumnID;
		if (TextUtils.isEmpty(holder.getRemarks())
				|| holder.getRemarks().length() < 10) {
			holder.vRemarks.setError("请至少输入10个字以上的问题描述");
			holder.vRemarks.requestFocus();
			return;
		}
		if (holder.ll_column.getVisibility() == View.VISIBLE
				&& holder.ColumnID < 1) {
			showMessage("请选择业务类型");
			return;
		}
		// Product orders and task type 3 need a callback number; with an empty tel the dialog
		// opens instead of going on.
		if ((model.ProductID > 0 || model.TaskType == 3)
				&& TextUtils.isEmpty(tel)) {
			showApplyDialog();
			return;
		}
		model.Descriptions = holder.getRemarks();
		// Status 2 is the normal value; free orders replace it below.
		model.Status = 2;
		model.Telephone = tel;
		// The radio choice is read only when the group was shown; otherwise the model keeps its
		// preset TaskType.
		if (holder.rl_st.getVisibility() == View.VISIBLE) {
			model.TaskType = holder.getTaskType();
		}
		context.setModel(model);
		// Free orders skip the next page and submit at once; dialog holds the progress dialog that
		// MakeTask dismisses.
		if (IsFree) {
			model.Status = 524288;
			dialog = ProgressDialog.show(context, null,
					getString(R.string.order_making));
			makeTask = new MakeTask();
			makeTask.execute();
		} else {
			context.SwitchPage(2);
		}
	}

	@Override
	public void onClick(View v) {
		// 4007 is the request code handled in onActivityResult; the area picker is started without
		// waiting for a result.
		switch (v.getId()) {
		case R.id.button1:
			doNext("");
			break;
		case R.id.ll_column:
			Intent intent = new Intent(context, SelColumnActivity.class);
			startActivityForResult(intent, 4007);
			break;
		case R.id.ll_area:
			intent = new Intent(getActivity(), SelectCityListActivity.class);
			intent.putExtra("TableName", "vIFO_Province");
			intent.putExtra("Sender", "FiendLawyer");
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null data leaves the chosen column unchanged.
		switch (requestCode) {
		case 4007:
			if (data != null) {
				holder.ColumnID = data.getIntExtra("ColumnID", 0);
				holder.ColumnTitle = data.getStringExtra("ColumnName");
				holder.tv_columnname.setText(holder.ColumnTitle);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private CustomDialog customDialog;

	/**
	 * The number field starts with the user's DefTelephone, or CellPhone when that is empty. Each
	 * saved non-empty number becomes a radio button whose choice replaces the field's text.
	 */
	private void showApplyDialog() {
		customDialog = CustomDialog.createDialog(context,
				R.layout.task_apply_dialog);
		customDialog.setTitile("订单确认");
		customDialog.setContent("请设置您的回电号码，以便律师能及时与您联系！");
		final TextView accept_telephone = (TextView) customDialog
				.findViewById(R.id.accept_telephone);
		final EUserInfo user = userinfo.getItem(app.getUserID());
		accept_telephone
				.setText(TextUtils.isEmpty(user.DefTelephone) ? user.CellPhone
						: user.DefTelephone);
		RadioGroup rg = (RadioGroup) customDialog
				.findViewById(R.id.radioGroup1);
		List<ETelephone> tl = context.userTelephone.getItems(app.getUserID());
		for (ETelephone item : tl) {
			if (TextUtils.isEmpty(item.Telephone)) {
				continue;
			}
			RadioButton rb = new RadioButton(context);
			rb.setText(item.Telephone);
			// Using TelID as the view id lets the listener look the number up by checkedId.
			rb.setId(item.TelID);
			rg.addView(rb);
		}
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				ETelephone item = context.userTelephone.getItem(checkedId);
				if (item != null) {
					accept_telephone.setText(item.Telephone);
				}
			}
		});
		customDialog.setOnClickListioner(new CustomDialog.OnClickListioner() {
			@Override
			public void onButton1Click(CustomDialog sender) {
				// A valid number is saved as the user's DefTelephone before doNext, so the next
				// dialog starts with it.
				if (TextUtils.isEmpty(accept_telephone.getText().toString())) {
					showMessage("请设置您的回电号码，以便律师能及时与您联系！");
					return;
				}
				String phone = accept_telephone.getText().toString();
				if (!RegExp.IsTelephone(phone)) {
					accept_telephone
							.setError(getString(R.string.error_telephone_fault));
					accept_telephone.requestFocus();
					return;
				}
				user.DefTelephone = phone;
				userinfo.Update(user, "", "DefTelephone", "");
				doNext(user.DefTelephone);
				// Dismissed only after doNext has run with the number.
				sender.dismiss();
			}

			@Override
			public void onButton2Click(CustomDialog sender) {
			}

			@Override
			public void onButton3Click(CustomDialog sender) {
			}
		});
		customDialog.show();
	}

	/**
	 * Besides the views, it holds the chosen column id and title, which onActivityResult updates
	 * and onDestroy saves.
	 */
	private class ViewHolder {
		private View rl_st;
		RadioGroup rg_st;
		TextView tv_tip;
		TextView tv_area;
		TextView tv_columnname;
		EditText vRemarks;
		LinearLayout ll_column;
		View ll_area;
		Button button1;
		private String ColumnTitle;
		private int ColumnID;

		public ViewHolder(View v) {
			rl_st = v.findViewById(R.id.rl_st);
			rg_st = (RadioGroup) v.findViewById(R.id.rg_st);
			tv_tip = (TextView) v.findViewById(R.id.tv_tip);
			tv_area = (TextView) v.findViewById(R.id.tv_area);
			tv_columnname = (TextView) v.findViewById(R.id.tv_columnname);
			vRemarks = (EditText) v.findViewById(R.id.descriptions);
			ll_column = (LinearLayout) v.findViewById(R.id.ll_column);
			ll_area = v.findViewById(R.id.ll_area);
			button1 = (Button) v.findViewById(R.id.button1);
			button1.setOnClickListener(Cell_Apply.this);
			ll_column.setOnClickListener(Cell_Apply.this);
			ll_area.setOnClickListener(Cell_Apply.this);
		}

		public String getRemarks() {
			return vRemarks.getText().toString();
		}

		/**
		 * Returns the checked button's tag as an int, or 0 when the group has no buttons or no
		 * child has the checked id.
		 */
		public int getTaskType() {
			if (rg_st == null || rg_st.getChildCount() < 1) {
				return 0;
			}
			int id = rg_st.getCheckedRadioButtonId();
			int taskType = 0;
			for (int index = 0; index < rg_st.getChildCount(); index++) {
				if (rg_st.getChildAt(index).getId() == id) {
					return Integer.valueOf(rg_st.getChildAt(index).getTag()
							.toString());
				}
			}
			return taskType;
		}
	}

	/**
	 * 返回事件
	 */
	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			// Moves the host activity back one page.
			context.SwitchPage(context.CurrentIndex - 1);
		}
	}

	private MakeTask makeTask = null;

	// 提交订单
	public class MakeTask extends AsyncTask<Void, Void, Boolean> {
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Any exception leaves msg null, which is reported as false.
				msg = context.doMake();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (msg == null)
				return false;
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// The task reference is cleared and the progress dialog closed before the result is
			// shown.
			makeTask = null;
			dialog.dismiss();

			// Code 200 is success; any other code shows the server's message. A false result shows
			// a failure message.
			if (result) {
				if (msg.Code != 200) {
					showMessage(msg.Message);
				} else {
					context.CallDetails();
				}
			} else {
				showMessage("订单提交失败，请稍后重试");
			}
		}

		@Override
		protected void onCancelled() {
			// Cancelling gets the same cleanup as completion but shows no message.
			makeTask = null;
			dialog.dismiss();
			super.onCancelled();
		}
	}
}
