/*
 * Runs the order form page: builds the privilege and price lists, fills the form from the host
 * activity's Result and ETaskInfo model, and sends selections back to that activity. Each change
 * in either list goes to OnSelected, which writes the chosen price, balance and payment type into
 * the model and rebuilds the extra request parameters from the checked privileges. Tapping the
 * column, region, lawyer or phone rows opens pickers through the host activity, and init() redraws
 * the form when they return. The typed description is copied into the model on pause and on
 * destroy. Submitting either opens the pay page or makes the order right away.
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

public class AddFragment extends BaseFragment implements View.OnClickListener, OnSelectedListener {

	/**
	 * Set in onCreate by casting the host activity, so hosting this fragment in any other activity
	 * throws ClassCastException.
	 */
	private AddActivity context;
	private String tag = AddFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = (AddActivity) getActivity();
		PageName = "下单页面";

		// Both adapters report check changes to this fragment's OnSelected; adapter1 holds the
		// privileges from Result and adapter2 the prices.
		adapter1 = new CheckAdapter(context, 1, this);
		adapter2 = new CheckAdapter(context, 0, this);
		// Runs when a disabled privilege is tapped, with state as its position in adapter1; the
		// alert's button ids 1 to 3 are handled by the first three cases of onClick.
		adapter1.setOnRejectListener(new OnSelectedListener() {

			@Override
			public void OnSelected(Object sender, int state) {
				alert = Alert.getInstance(context);
				alert.setTitle("会员特权");
				alert.setContent(Html.fromHtml(adapter1.getItem(state)
						.getDisableTips()));
				alert.addButton(1, "立即购买", AddFragment.this);
				alert.addButton(2, "查看特权", AddFragment.this);
				alert.addButton(3, "取消", AddFragment.this);
				alert.show();
			}
		});
	}

	/**
	 * Ignores sender and state and reads the current selections. A selected price item with price
	 * 9.9, balance 0 and PaymentType 2 sets Price 9.9 and PaymentType 2, and leaves balance 0 so
	 * doSubmit goes to the pay page. With no price selected, the model and balance keep their
	 * earlier values.
	 */
	public void OnSelected(Object sender, int state) {
		if(adapter2.getSelected().length > 0){
			ETaskInfo model = context.getModel();
			Item item = adapter2.getSelected()[0];
			model.Price = item.getFloat("price", 0);
			balance = item.getInt("balance", 0);
			model.PaymentType = item.getInt("PaymentType", 0);
		}
		RequestParams data = new RequestParams();
		Item[] items = adapter1.getSelected();
		for(Item item : items){
			// Each checked privilege becomes key to a Long, so a keyvalue that is not a whole
			// number throws NumberFormatException here.
			data.put(item.getKey(), Long.valueOf(item.getKeyvalue()));
		}
		// Replaces the whole parameter set. The settings dialog's onSelected also calls setParams,
		// so whichever of the two runs last decides the parameters.
		context.setParams(data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The holder is built from this view, so DataBind, init and doSubmit need onCreateView to
		// have run first.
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
		// keeps the typed description when a picker opens (init() rewrites the field on return)
		DataBind();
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
		// The dialog is created lazily in showSetting and may still be null here.
		if (settingDialog != null && settingDialog.isVisible()) {
			settingDialog.dismiss();
		}
		// The holder still points at the last inflated view, so the typed description is copied
		// into the model and saved with saveTemp; when the order was just made (CallDetails
		// marks Success) the draft keeps column and region with an empty description.
		DataBind();
		if (context.task_sp.getBoolean("Success", false)) {
			context.task_sp.edit().remove("Success").commit();
			context.getModel().Descriptions = "";
		}
		context.saveTemp();
	}

	private void DataBind() {
		ETaskInfo model = context.getModel();

		model.Descriptions = holder.getDescriptions();
	}

	/*
	 * 绑定数据
	 */
	public void init(){
		AddActivity.Result result = context.getResult();
		// buyUrl is opened by alert button 1, and the tag on tv_tips is opened when the tips line
		// is tapped.
		buyUrl = result.getVipurl();
		holder.tv_tips.setTag(result.getVipurl());
		
		// Each privilege's tips are shown as its intro text in the list.
		for(Item item:result.getPrivileges()){
			item.setIntro(item.getTips());
		}
		
		adapter1.setData(result.getPrivileges());
		
		// The rows around the privilege list are hidden when the reply has no privileges.
		if (adapter1.getCount() < 1) {
			holder.line3.setVisibility(View.GONE);
			holder.line4.setVisibility(View.GONE);
		} else {
			holder.line3.setVisibility(View.VISIBLE);
			holder.line4.setVisibility(View.VISIBLE);
		}

		// A picker's return redraws the form too: the prices are bound once per entry reply, so
		// the price the user picked stays picked.
		if (pricesOf != result) {
			adapter2.setData(result.getPrices());
			// Compared by reference, so a new Result object rebinds the prices even if it holds
			// the same items.
			pricesOf = result;
		}
		
		ETaskInfo model = context.getModel();
		holder.tv_area.setText(model.CompanyRegionName);
		holder.tv_tips.setText(result.getViptips());
		holder.et_descriptions.setText(model.Descriptions);
		holder.tv_columnname.setText(model.ColumnName);
		holder.tv_lawyername.setText(model.FullName);
		// When orderType is 1 no lawyer is named, so the lawyer row is hidden.
		holder.tv_lawyername.setVisibility(model.orderType == 1 ? View.GONE : View.VISIBLE);
		
		// Only the constructor hides this line, so after it is shown it stays visible until a new
		// view is inflated.
		if(!TextUtils.isEmpty(result.getAttachtips())){
			holder.tv_tips_2.setVisibility(View.VISIBLE);
			holder.tv_tips_2.setText(result.getAttachtips());
		}
		
		// Reapplies the current selections after rebinding, so the model and parameters match what
		// the lists now show.
		OnSelected(null, 0);
	}
	
	/**
	 * The description is copied before checkData so the check sees what was typed. With Price 30
	 * and balance 0 the pay page opens. With Price 0, or any balance of 1 or more, the order is
	 * made directly.
	 */
	private void doSubmit(){
		ETaskInfo model = context.getModel();
		model.Descriptions = holder.getDescriptions();
		if(context.checkData()){
			if (model.Price > 0 && balance < 1) {
				context.doSwitchPayPage();
			} else {
				context.doMakeTask(null);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		ETaskInfo model = context.getModel();
		// Cases 1 to 3 are the alert buttons added in onCreate; the other cases are view ids from
		// the layout.
		switch (v.getId()) {
		case 1:
			hideAlert();
			doOpenUrl(buyUrl, false);
			break;
		case 2:
			hideAlert();
			doOpenUrl(Config.getClientUrl() + "vip?userid=" + app.getUserID(),
					false);
			break;
		case 3:
			hideAlert();
			break;
		case R.id.button1:// 提交
		case R.id.button3:
			doSubmit();
			break;
		case R.id.tv_tips:
			if(v.getTag() != null && !TextUtils.isEmpty(v.getTag().toString()))
				doOpenUrl(v.getTag().toString());
			break;
		case R.id.ll_phone:
			Intent intent = new Intent(getActivity(), EditDialogActivity.class);
			intent.putExtra("Title", "编辑联系方式");
			intent.putExtra("Prompt", "增加联系方式，以便得到律师回访.");
			intent.putExtra("StrValue", model.TelephoneAttach);
			// Pickers are started from the host activity, so their results (codes 3945, 4007, 4003
			// and 4011) reach the activity's onActivityResult, not this fragment's.
			context.startActivityForResult(intent, 3945);
			break;
		case R.id.ll_column:
		case R.id.tv_columnname:
			intent = new Intent(context, SelColumnActivity.class);
			context.startActivityForResult(intent, 4007);
			break;
		case R.id.tv_area:
		case R.id.ll_area:
			intent = new Intent(getActivity(), SelectCityListActivity.class);
			intent.putExtra("TableName", "vIFO_Region");
			context.startActivityForResult(intent, 4003);
			break;
		case R.id.button2:
			showSetting();
			break;
		case R.id.tv_lawyername:
			intent = new Intent(getActivity(), com.mellatra.userinfo.FindLawyerActivity.class);
			intent.putExtra("callback", true);
			context.startActivityForResult(intent, 4011);
			break;
		}
	}

	/**
	 * The dialog is built once and reused. Each time it opens it is refreshed with the current
	 * extra parameters and the privileges, and its onSelected replaces those parameters.
	 */
	private void showSetting() {
		AddActivity.Result result = context.getResult();
		if (settingDialog == null) {
			settingDialog = new Apply_Setting_Dialog(getActivity(),
					new Apply_Setting_Dialog.OnListener() {

						@Override
						public void onSwitch(Apply_Setting_Dialog sender,
								String tag, boolean checked) {

						}

						@Override
						public void onSelected(Apply_Setting_Dialog sender,
								RequestParams data) {
							Log.d(AddFragment.this.tag, "onSelected");
							context.setParams(data);
						}

						@Override
						public void onRecharge() {
							Log.d(AddFragment.this.tag, "onRecharge");
							Intent intent = new Intent(getActivity(),
									RechargeActivity.class);
							// Started from the fragment, so the recharge result with code 10901
							// comes back to this fragment.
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

	private Apply_Setting_Dialog settingDialog;

	/**
	 * Looks up the form views once per inflated layout, sets the action bar title from the
	 * intent's "title" extra, and adds a submit action. It binds both adapters, so onCreate must
	 * already have created them.
	 */
	class ViewHolder {
		private View line4, line3;

		private ActionBar actionBar;
		private EditText et_descriptions;// 描述
		private MyListView myListView1,myListView2;
		private Button button1;
		private TextView tv_tips,tv_tips_2,tv_area,tv_lawyername,tv_columnname;

		public ViewHolder(View v) {

			line3 = v.findViewById(R.id.line3);
			line4 = v.findViewById(R.id.line4);

			actionBar = (ActionBar) v.findViewById(R.id.actionBar1);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new BackAction());
			actionBar.setTitle(getActivity().getIntent().getStringExtra("title"));
			actionBar.addAction(new SubmitAction());

			et_descriptions = (EditText) v
					.findViewById(R.id.et_descriptions);
			
			myListView1 = (MyListView) v
					.findViewById(R.id.myListView1);
			myListView1.setAdapter(adapter1);
			
			myListView2 = (MyListView) v
					.findViewById(R.id.myListView2);
			myListView2.setAdapter(adapter2);
			
			tv_tips = (TextView) v.findViewById(R.id.tv_tips);
			tv_tips.setOnClickListener(AddFragment.this);
			
			button1 = (Button) v
					.findViewById(R.id.button1);
			button1.setOnClickListener(AddFragment.this);
			
			tv_columnname = (TextView) v.findViewById(R.id.tv_columnname);
			tv_area = (TextView) v.findViewById(R.id.tv_area);
			tv_lawyername = (TextView) v.findViewById(R.id.tv_lawyername);
			tv_columnname.setOnClickListener(AddFragment.this);
			tv_area.setOnClickListener(AddFragment.this);
			tv_lawyername.setOnClickListener(AddFragment.this);
			
			tv_tips_2 = (TextView) v.findViewById(R.id.tv_tips_2);
			tv_tips_2.setVisibility(View.GONE);
		}

		public String getDescriptions() {
			return et_descriptions.getText().toString();
		}
	}

	private ViewHolder holder;
	public String buyUrl;

	/**
	 * Action bar button that submits through the same doSubmit as button1 and button3.
	 */
	public class SubmitAction extends ActionBar.AbstractAction {

		public SubmitAction() {
			super(0, "提交");
		}

		@Override
		public void performAction(View view) {
			doSubmit();
		}
	}

	/**
	 * Copied from the selected price item in OnSelected; doSubmit treats any value below 1 with a
	 * positive price as needing payment.
	 */
	private int balance;
	/**
	 * The Result whose prices were last bound into adapter2.
	 */
	private AddActivity.Result pricesOf;
	private CheckAdapter adapter1,adapter2;
}
