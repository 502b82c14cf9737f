/*
 * Order screen for a task held by its host AddActivity. init() copies the activity's result (tips,
 * privileges) and model (description, column, region, phone) into the views. Taps on the phone,
 * column and region rows open picker activities from the host activity with request codes 3945,
 * 4007 and 4003, so their results reach the activity rather than this fragment. Submitting writes
 * the typed description into the model, then hands off to the activity's checkData,
 * doSwitchPayPage or doMakeTask. init() needs the holder, so it can only run after onCreateView.
 */
package com.mellatra.lawyer.task;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.umeng.socialize.utils.Log;
import com.mellatra.account.RechargeActivity;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.stats.StatInterface;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.EditDialogActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.SelColumnActivity;
import com.mellatra.model.ETaskInfo;

public class CopyOfAddFragment extends BaseFragment implements View.OnClickListener {
	private String tag = CopyOfAddFragment.class.getSimpleName();

	private ViewHolder holder;
	private AddActivity context;
	private Apply_Setting_Dialog settingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be an AddActivity; any other host makes this cast throw
		// ClassCastException. Every later call goes through this cached reference, and
		// onCreateView reads the title from it.
		context = (AddActivity) getActivity();
		PageName = "下单页面";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.task_apply_lawyer, container,
				false);
		ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(context.getTitle());
		// The holder registers this fragment as the click listener, so the buttons respond only
		// after it is built.
		holder = new ViewHolder(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatInterface.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatInterface.onResume(context, PageName);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is closed only while it is showing; a dialog that was never created is
		// skipped by the null check.
		if (settingDialog != null && settingDialog.isVisible()) {
			settingDialog.dismiss();
		}
		// Asks the host activity to save its temporary state each time the fragment is destroyed.
		context.saveTemp();
	}

	public void init() {
		// result is dereferenced without a null check, so the activity must have a result before
		// init() is called.
		AddActivity.Result result = context.getResult();
		if (!TextUtils.isEmpty(result.getTips())) {
			holder.tv_tip.setText(result.getTips());
			holder.tv_tip.setVisibility(View.VISIBLE);
		} else {
			holder.tv_tip.setVisibility(View.GONE);
		}
		ETaskInfo model = context.getModel();
		Log.d(tag, JsonUtils.toJson(model));
		holder.vRemarks.setText(model.Descriptions);
		holder.tv_columnname.setText(model.ColumnName);
		holder.tv_area.setText(model.CompanyRegionName);
		// At least one privilege shows button1 (submit) and button2 (settings) and hides button3.
		// A null or empty list shows only button3. All of these submit through the same onClick
		// branch.
		if (result.getPrivileges() != null
				&& result.getPrivileges().size() >= 1) {
			holder.button1.setVisibility(View.VISIBLE);
			holder.button2.setVisibility(View.VISIBLE);
			holder.button3.setVisibility(View.GONE);
		} else {
			holder.button1.setVisibility(View.GONE);
			holder.button2.setVisibility(View.GONE);
			holder.button3.setVisibility(View.VISIBLE);
		}
		holder.tv_phone.setText(model.TelephoneAttach);
	}

	@Override
	public void onClick(View v) {
		ETaskInfo model = context.getModel();

		switch (v.getId()) {

		case R.id.ll_phone:
			Intent intent = new Intent(getActivity(), EditDialogActivity.class);
			intent.putExtra("Title", "编辑联系方式");
			intent.putExtra("Prompt", "增加联系方式，以便得到律师回访.");
			intent.putExtra("StrValue", model.TelephoneAttach);
			// Started on the host activity, so request code 3945 is delivered to
			// AddActivity.onActivityResult.
			context.startActivityForResult(intent, 3945);
			break;
		case R.id.button1:
		case R.id.button3:
			// Copied before checkData so that validation sees the text currently in the edit box.
			model.Descriptions = holder.getRemarks();
			if (context.checkData()) {

				// For example, Price 0 skips payment and creates the task at once, while any
				// positive Price, such as 0.5, opens the pay page.
				if (model.Price > 0) {
					context.doSwitchPayPage();
				} else {
					context.doMakeTask(null);
				}

			}
			break;

		case R.id.button2:
			showSetting();
			break;

		case R.id.ll_column:
			Intent intent1 = new Intent(context, SelColumnActivity.class);
			context.startActivityForResult(intent1, 4007);
			break;

		case R.id.ll_area:
			Intent intent2 = new Intent(getActivity(),
					SelectCityListActivity.class);
			intent2.putExtra("TableName", "vIFO_Region");
			context.startActivityForResult(intent2, 4003);
			break;
		}
	}

	/**
	 * The dialog is built once and reused. Each call refreshes its value from getParams_2() and,
	 * when present, its privileges before showing it. A selection in the dialog replaces the
	 * activity's params. Switch toggles are not acted on here.
	 */
	private void showSetting() {
		AddActivity.Result result = context.getResult();
		if (settingDialog == null) {
			settingDialog = new Apply_Setting_Dialog(getActivity(),
					new Apply_Setting_Dialog.OnListener() {

						@Override
						public void onSwitch(Apply_Setting_Dialog sender,
								String key, boolean isChecked) {

						}

						@Override
						public void onSelected(Apply_Setting_Dialog sender,
								RequestParams data) {
							Log.d(tag, "onSelected");
							context.setParams(data);
						}

						@Override
						public void onRecharge() {
							Log.d(tag, "onRecharge");
							Intent intent = new Intent(getActivity(),
									RechargeActivity.class);
							// Started from the fragment itself, unlike the pickers, so request
							// code 10901 is delivered to this fragment.
							startActivityForResult(intent, 10901);
						}
					});

		}

		settingDialog.setValue(context.getParams_2());

		// When the result has no privileges, setData is skipped and the dialog keeps whatever data
		// it was given before.
		if (result != null && result.getPrivileges() != null) {
			settingDialog.setData(result.getPrivileges());
		}

		FragmentManager fm = getActivity().getFragmentManager();
		settingDialog.show(fm, "applySettingDialog");

	}

	/**
	 * Looks up each view once and wires the phone row, column row, area row and the three buttons
	 * to the fragment's onClick.
	 */
	class ViewHolder {

		private TextView tv_tip;
		private LinearLayout ll_column;
		private int ColumnID;
		private String ColumnTitle;
		private View ll_area;
		private View ll_phone;
		private TextView tv_columnname;
		private TextView tv_setting;
		private TextView tv_phone;
		private Button button1;
		private View rl_st;
		private RadioGroup rg_st;
		private Button button2;
		private Button button3;
		private TextView tv_area;
		private EditText vRemarks;

		public ViewHolder(View v) {
			ll_phone = v.findViewById(R.id.ll_phone);
			ll_phone.setOnClickListener(CopyOfAddFragment.this);
			rl_st = v.findViewById(R.id.rl_st);

			rg_st = (RadioGroup) v.findViewById(R.id.rg_st);
			tv_tip = (TextView) v.findViewById(R.id.tv_tip);

			tv_area = (TextView) v.findViewById(R.id.tv_area);
			tv_phone = (TextView) v.findViewById(R.id.tv_phone);
			tv_columnname = (TextView) v.findViewById(R.id.tv_columnname);
			vRemarks = (EditText) v.findViewById(R.id.descriptions);

			ll_column = (LinearLayout) v.findViewById(R.id.ll_column);
			ll_area = (View) v.findViewById(R.id.ll_area);

			button1 = (Button) v.findViewById(R.id.button1);
			button2 = (Button) v.findViewById(R.id.button2);
			button3 = (Button) v.findViewById(R.id.button3);
			button1.setOnClickListener(CopyOfAddFragment.this);
			button3.setOnClickListener(CopyOfAddFragment.this);
			// Set in code, so it replaces any label the layout gives button1.
			button1.setText("立即提问");

			// Only button2 is null-checked. The other looked-up views are dereferenced directly,
			// so the layout must contain them.
			if (button2 != null) {
				button2.setOnClickListener(CopyOfAddFragment.this);
			}

			ll_column.setOnClickListener(CopyOfAddFragment.this);
			ll_area.setOnClickListener(CopyOfAddFragment.this);

		}

		public String getRemarks() {
			return vRemarks.getText().toString();
		}

	}

}
