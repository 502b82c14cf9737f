/*
 * Order screen with two checkable lists fed from AddActivity.Result: privileges (adapter1) and
 * price options (adapter2). Any selection change runs OnSelected. OnSelected copies the first
 * selected price option's price, balance and payment type into the model, and rebuilds request
 * params from the checked privileges. Submission from the action-bar SubmitAction or button1 goes
 * through doSubmit. When a privilege is rejected, an Alert appears whose buttons, with ids 1 to 3,
 * come back to the same onClick as view clicks. On destroy, the typed description is copied into
 * the model before the activity saves its state.
 */
package com.mellatra.lawyer.task;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.umeng.socialize.utils.Log;
import com.mellatra.Config;
import com.mellatra.account.RechargeActivity;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.core.adapter.CheckAdapter;
import com.mellatra.core.domain.Item;
import com.mellatra.core.interfaces.OnSelectedListener;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.stats.StatInterface;
import com.mellatra.core.widget.Alert;
import com.mellatra.core.widget.MyListView;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.EditDialogActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.SelColumnActivity;
import com.mellatra.model.ETaskInfo;
import com.mellatra.userinfo.FindLawyerActivity;

public class Copy_2_of_AddFragment extends BaseFragment implements
		View.OnClickListener, OnSelectedListener {
	/**
	 * Purchase URL taken from the result in init and opened by alert button 1.
	 */
	public String buyUrl;
	private String tag = Copy_2_of_AddFragment.class.getSimpleName();

	private ViewHolder holder;
	private AddActivity context;
	private Apply_Setting_Dialog settingDialog;
	private CheckAdapter adapter1;
	private CheckAdapter adapter2;
	/**
	 * Balance of the selected price option, read in OnSelected; doSubmit uses it to decide whether
	 * payment is needed.
	 */
	private int balance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (AddActivity) getActivity();
		PageName = "下单页面";
		// The fragment listens to both adapters, so a change in either list runs OnSelected.
		adapter1 = new CheckAdapter(context, 1, this);
		adapter2 = new CheckAdapter(context, 0, this);
		// Runs when a privilege cannot be selected. It shows that item's disable tips, parsed as
		// HTML, and offers three buttons whose ids 1, 2 and 3 are handled at the top of onClick.
		adapter1.setOnRejectListener(new OnSelectedListener() {

			@Override
			public void OnSelected(Object sender, int position) {

				alert = Alert.getInstance(context);
				alert.setTitle("会员特权");
				alert.setContent(Html.fromHtml(adapter1.getItem(position)
						.getDisableTips()));
				alert.addButton(1, "立即购买", Copy_2_of_AddFragment.this);
				alert.addButton(2, "查看特权", Copy_2_of_AddFragment.this);
				alert.addButton(3, "取消", Copy_2_of_AddFragment.this);
				alert.show();
			}
		});
	}

	/**
	 * sender and position are ignored, and the current state of both adapters is read instead.
	 * That lets init call it with (null, 0) to sync the model.
	 */
	@Override
	public void OnSelected(Object sender, int position) {

		// Only the first selected price option counts. If none is selected, the model's price,
		// payment type and balance keep their previous values.
		if (adapter2.getSelected().length > 0) {
			ETaskInfo model = context.getModel();
			Item item = adapter2.getSelected()[0];

			model.Price = item.getFloat("price", 0f);
			balance = item.getInt("balance", 0);
			model.PaymentType = item.getInt("PaymentType", 0);

		}
		// Params are rebuilt from scratch, so unchecked privileges drop out. Each key value is
		// parsed with Long.valueOf, which throws NumberFormatException on non-numeric text.
		RequestParams data = new RequestParams();
		for (Item item : adapter1.getSelected()) {
			data.put(item.getKey(), Long.valueOf(item.getKeyvalue()));
		}
		context.setParams(data);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.task_apply_lawyer2, container,
				false);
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
		if (settingDialog != null && settingDialog.isVisible()) {
			settingDialog.dismiss();
		}
		// Runs before saveTemp so the text in the edit box is part of what gets saved.
		DataBind();
		context.saveTemp();
	}

	private void DataBind() {
		ETaskInfo model = context.getModel();
		model.Descriptions = holder.getDescriptions();
	}

	/**
	 * Both result and getPrivileges() must be non-null, because the list is iterated directly.
	 * Copying each tip into the intro makes the adapter show it as item text.
	 */
	public void init() {
		AddActivity.Result result = context.getResult();

		buyUrl = result.getVipurl();
		holder.tv_tips.setTag(result.getVipurl());
		for (Item item : result.getPrivileges()) {
			item.setIntro(item.getTips());
		}
		adapter1.setData(result.getPrivileges());
		// The two rows around the privilege list are hidden when no privileges arrive.
		if (adapter1.getCount() < 1) {
			holder.line3.setVisibility(View.GONE);
			holder.line4.setVisibility(View.GONE);
		} else {
			holder.line3.setVisibility(View.VISIBLE);
			holder.line4.setVisibility(View.VISIBLE);
		}
		adapter2.setData(result.getPrices());

		ETaskInfo model = context.getModel();
		holder.tv_area.setText(model.CompanyRegionName);
		holder.tv_tips.setText(result.getViptips());
		holder.et_descriptions.setText(model.Descriptions);
		holder.tv_columnname.setText(model.ColumnName);
		holder.tv_lawyername.setText(model.FullName);
		// orderType 1 hides the lawyer name; every other value shows it.
		holder.tv_lawyername.setVisibility(model.orderType == 1 ? View.GONE
				: View.VISIBLE);

		// Only ever shown here. The holder hides it at creation, so it stays hidden when no attach
		// tips are given.
		if (!TextUtils.isEmpty(result.getAttachtips())) {
			holder.tv_tips_2.setVisibility(View.VISIBLE);
			holder.tv_tips_2.setText(result.getAttachtips());
		}

		// Syncs the model and params with whatever the freshly loaded adapters have selected.
		OnSelected(null, 0);

	}

	private void doSubmit() {
		ETaskInfo model = context.getModel();
		model.Descriptions = holder.getDescriptions();
		if (context.checkData()) {

			// Example: Price 30 with balance 0 opens the pay page. Price 30 with balance 2 creates
			// the task directly, as does Price 0 with any balance.
			if (model.Price > 0 && balance < 1) {
				context.doSwitchPayPage();
			} else {
				context.doMakeTask(null);
			}

		}
	}

	public class SubmitAction extends ActionBar.AbstractAction {

		public SubmitAction() {
			super(0, "提交");
		}

		@Override
		public void performAction(View view) {
			doSubmit();
		}
	}

	@Override
	public void onClick(View v) {
		ETaskInfo model = context.getModel();

		switch (v.getId()) {
		// Ids 1 to 3 are the Alert buttons added in onCreate, not layout views.
		case 1:
			hideAlert();
			doOpenUrl(buyUrl, false);
			break;

		case 2:// 查看特权
			hideAlert();
			// Opens the privilege page for the current user by appending the user id to the client
			// base URL.
			doOpenUrl(Config.getClientUrl() + "vip?userid=" + app.getUserID(),
					false);
			break;

		case 3:
			hideAlert();
			break;

		case R.id.ll_phone:
			Intent intent = new Intent(getActivity(), EditDialogActivity.class);
			intent.putExtra("Title", "编辑联系方式");
			intent.putExtra("Prompt", "增加联系方式，以便得到律师回访.");
			intent.putExtra("StrValue", model.TelephoneAttach);
			context.startActivityForResult(intent, 3945);
			break;

		case R.id.button1:
		case R.id.button3:
			doSubmit();
			break;

		case R.id.button2:
			showSetting();
			break;

		case R.id.tv_columnname:
		case R.id.ll_column:
			Intent intent1 = new Intent(context, SelColumnActivity.class);
			context.startActivityForResult(intent1, 4007);
			break;

		case R.id.tv_area:
		case R.id.ll_area:
			Intent intent2 = new Intent(getActivity(),
					SelectCityListActivity.class);
			intent2.putExtra("TableName", "vIFO_Region");
			context.startActivityForResult(intent2, 4003);
			break;

		// The tag holds the purchase URL set in init; a null or empty tag does nothing.
		case R.id.tv_tips:
			if (v.getTag() != null && !TextUtils.isEmpty(v.getTag().toString())) {

				doOpenUrl(v.getTag().toString());
			}
			break;

		case R.id.tv_lawyername:
			Intent intent3 = new Intent(getActivity(), FindLawyerActivity.class);
			intent3.putExtra("callback", true);
			// Request code 4011 is delivered to the host activity, and the picker is flagged to
			// return a selection.
			context.startActivityForResult(intent3, 4011);
			break;
		}
	}

	/**
	 * Same lazy, reusable dialog as the other order fragment: params from the dialog replace the
	 * activity's params, and recharge results come back to this fragment with code 10901.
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
							startActivityForResult(intent, 10901);
						}
					});

		}

		settingDialog.setValue(context.getParams_2());

		if (result != null && result.getPrivileges() != null) {
			settingDialog.setData(result.getPrivileges());
		}

		FragmentManager fm = getActivity().getFragmentManager();
		settingDialog.show(fm, "applySettingDialog");

	}

	class ViewHolder {
		private TextView tv_tips;
		private MyListView myListView1;
		private MyListView myListView2;
		private TextView tv_columnname;
		private TextView tv_area;
		private EditText et_descriptions;
		private Button button1;
		private ActionBar actionBar;
		private TextView tv_tips_2;
		private TextView tv_lawyername;
		private View line3;
		private View line4;

		public ViewHolder(View v) {
			line3 = v.findViewById(R.id.line3);
			line4 = v.findViewById(R.id.line4);
			actionBar = (ActionBar) v.findViewById(R.id.actionBar1);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new BackAction());
			// Title comes from the launching intent's "title" extra.
			actionBar.setTitle(getActivity().getIntent().getStringExtra("title"));
			// Gives the action bar a submit button that runs doSubmit, alongside button1.
			actionBar.addAction(new SubmitAction());

			et_descriptions = (EditText) v.findViewById(R.id.et_descriptions);

			myListView1 = (MyListView) v.findViewById(R.id.myListView1);
			// Lists are bound here, so the adapters from onCreate must already exist.
			myListView1.setAdapter(adapter1);

			myListView2 = (MyListView) v.findViewById(R.id.myListView2);
			myListView2.setAdapter(adapter2);

			tv_tips = (TextView) v.findViewById(R.id.tv_tips);
			tv_tips.setOnClickListener(Copy_2_of_AddFragment.this);

			button1 = (Button) v.findViewById(R.id.button1);

			button1.setOnClickListener(Copy_2_of_AddFragment.this);

			tv_columnname = (TextView) v.findViewById(R.id.tv_columnname);
			tv_area = (TextView) v.findViewById(R.id.tv_area);
			tv_lawyername = (TextView) v.findViewById(R.id.tv_lawyername);

			tv_columnname.setOnClickListener(Copy_2_of_AddFragment.this);
			tv_area.setOnClickListener(Copy_2_of_AddFragment.this);
			tv_lawyername.setOnClickListener(Copy_2_of_AddFragment.this);
			tv_tips_2 = (TextView) v.findViewById(R.id.tv_tips_2);
			// Hidden until init finds attach tips to show.
			tv_tips_2.setVisibility(View.GONE);

		}

		public String getDescriptions() {
			return et_descriptions.getText().toString();
		}

	}

}
