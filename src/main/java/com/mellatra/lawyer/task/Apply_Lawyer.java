/*
 * Builds the order form for a task whose ETaskInfo model is held by the hosting ApplyActivity.
 * When the view is created, it restores draft values from the activity's task_sp preferences and
 * shows a price tip; if the model has neither a product nor a task type, it adds one radio button
 * per priced service type. The column and region pickers return through onActivityResult into the
 * ViewHolder and the model. doNext validates the form and then either creates a free consultation
 * (doMakeTask, then getTask) or switches the activity to its payment page. onDestroy writes the
 * draft back to task_sp, or clears it once a stored Success flag is set.
 */
package com.mellatra.lawyer.task;

import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.SelColumnActivity;
import com.mellatra.model.EProduct;
import com.mellatra.model.EServiceType;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.ETelephone;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.RegExp;
import com.mellatra.widget.CustomDialog;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.http.Header;

public class Apply_Lawyer extends BaseFragment implements View.OnClickListener {

	/**
	 * Host activity, cast in onCreate. It owns the shared model, the product and service-type
	 * caches, task_sp and the HTTP client, so every method here works through it.
	 */
	private ApplyActivity context;
	private ViewHolder holder;
	/**
	 * Multiplies only the amount shown in the tip, not the price getPrice returns; it stays 1
	 * here, so the tip shows the full price.
	 */
	private float Discount=1;
	private CustomDialog customDialog;
	/**
	 * Read from the "IsFree" intent extra in Init; when true, Init does not price the model up
	 * front.
	 */
	private boolean IsFree;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.ReLoadSharedPreferences();
		// getActivity() is cast, so this fragment only works inside an ApplyActivity, and
		// onCreateView and the methods after it rely on context being set here.
		context = (ApplyActivity) getActivity();
		PageName="下单页面";

	}

	private String TAG = Apply_Lawyer.class.getSimpleName();

	/**
	 * Uses the product price when ProductID is positive, otherwise the service-type price when
	 * TaskType is positive, else 0, so a product wins over a task type. As a side effect it shows
	 * or hides the tip line, so holder must already exist. Example: a price of 200 with Discount 1
	 * shows 200.00.
	 */
	public float getPrice(int ProductID,int TaskType) {
		float price = 0.0f;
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
		if (price > 0) {
			holder.tv_tip.setVisibility(View.VISIBLE);
			// Gives two decimals and thousands grouping, so 1234.5 becomes "1,234.50". The integer
			// part is optional, so 0.5 formats as ".50".
			DecimalFormat df = new DecimalFormat("###,###.00");
			holder.tv_tip.setText(String.format("给%1$s送心意%2$s元", context.getModel().FullName,df.format(Discount * price)));
		} else {
			holder.tv_tip.setVisibility(View.GONE);
		}
		return price;
	}

	/**
	 * Called once from onCreateView after holder is built. It does nothing when the activity has
	 * no model.
	 */
	private void Init() {
		ETaskInfo model = context.getModel();
		if (model != null) {
			Intent intent = context.getIntent();			
			IsFree = intent.getBooleanExtra("IsFree", false);
			// A task already tied to a product or type is priced here; a free request keeps the
			// price the model already had.
			if (!IsFree && (model.ProductID > 0 || model.TaskType > 0)) {
				float price=getPrice(model.ProductID, model.TaskType);
				model.Price = price;
			}

			holder.ColumnID = model.ColumnID;
			// The column row shows only when the caller allows it (default true) and the model has
			// no column. The title falls back from the intent extra to the saved draft, and the ID
			// from the model to the draft.
			if (intent.getBooleanExtra("ShowColumn", true)
					&& model.ColumnID <= 0) {
				// 业务类型
				holder.ll_column.setVisibility(View.VISIBLE);
				holder.ColumnTitle = intent.getStringExtra("ColumnTitle");
				if (TextUtils.isEmpty(holder.ColumnTitle)) {
					holder.ColumnTitle = context.task_sp.getString("ColumnTitle", "");
				}
				if (holder.ColumnID < 1) {
					holder.ColumnID = context.task_sp.getInt("ColumnID", 0);
				}
			} else {
				holder.ll_column.setVisibility(View.GONE);
			}
			holder.tv_columnname.setText(holder.ColumnTitle);
			holder.vRemarks.setText(context.task_sp.getString("Remarks", ""));
			holder.tv_area.setText(context.task_sp.getString("PushRegion", ""));
			// With neither a task type nor a product, the user picks a service type from radio
			// buttons built from the cached list, skipping types priced at zero or less.
			if (model.TaskType < 1 && model.ProductID < 1) {
				holder.rl_st.setVisibility(View.VISIBLE);
				LayoutInflater inflater = LayoutInflater.from(context);				
				List<EServiceType> sts=context.serviceType.getItems(0);
				Fetch.Debug(TAG, "类型数："+sts.size());
				int i = 0;
				for (final EServiceType item : sts) {
					if(item.Price<=0) {
						continue;
					}					
					RadioButton rb = (RadioButton) inflater.inflate(R.layout.service_type_button, null);
                    // The ID and the tag both hold TypeID; getTaskType finds the child with the
                    // checked ID and parses its tag back to an int.
                    rb.setId(item.TypeID);
					rb.setText(item.Name);
					rb.setTag(item.TypeID);
					
					Drawable drawable = null;
					// Only type IDs 1 to 3 get a top icon; any other type gets a null drawable and
					// shows text only.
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
					default:
						break;
					}					
					rb.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
					// Checks the button that matches an existing TaskType, otherwise the first
					// priced type, and copies its ID, name and price into the model. i counts only
					// added buttons, because zero-price types skip the increment. Example: with no
					// task type and priced types 2 and 3, type 2 is checked.
					if ((model.TaskType > 0 && model.TaskType==item.TypeID) || (model.TaskType<1 && i==0)) {
						model.TaskType=item.TypeID;
						model.TaskName=item.Name;
						model.Price=getPrice(model.ProductID, model.TaskType);
						rb.setChecked(true);
					}
					i++;
					// Converts 15dp to pixels for the horizontal padding.
					int space=Fetch.dip2px(context, 15);
					rb.setPadding(space, 0, space, 0);
					holder.rg_st.addView(rb);

				}
				if(holder.rg_st.getChildCount()>0){
					// Attached after the initial setChecked calls, so building the list does not
					// fire it. Later changes reprice the model and push it back to the activity.
					holder.rg_st.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {							
							EServiceType item=context.serviceType.getItem(holder.getTaskType());
							if (item != null) {
								model.TaskType = item.TypeID;
								model.TaskName = item.Name;
								model.Price=getPrice(model.ProductID, model.TaskType);		
								context.setModel(model);
							}
							
						}
					});
				
				}
				// With fewer than two buttons there is nothing to choose, so the row is hidden; a
				// single type is still set in the model above.
				if(holder.rg_st.getChildCount()<2){
					holder.rl_st.setVisibility(View.GONE);
				}
			} else {
				holder.rl_st.setVisibility(View.GONE);
			}			
			context.setModel(model);			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// holder must exist before Init, because Init and getPrice write to its views.
		View view = inflater.inflate(R.layout.task_apply_lawyer, container, false);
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
		// Closes the analytics page view opened in onResume under the PageName set in onCreate.
		MobclickAgent.onPageEnd(PageName);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PageName);
	}

	/**
	 * Saves the draft only if the view was created, meaning holder is non-null.
	 */
	@Override
	public void onDestroy() {
		// 保存信息
		if (holder != null && holder.vRemarks != null) {
			// When the Success flag in the same preferences is set, the whole file is cleared,
			// flag included, so the next form starts empty.
			if (context.task_sp.getBoolean("Success", false)) {// 任务创建成功，清空保存信息
				Fetch.Debug(TAG, "清空");
				context.task_sp.edit().clear().commit();
			} else {
				// Init reads back Remarks, ColumnTitle, ColumnID and PushRegion; PushRegionID and
				// TaskType are also written here.
				context.task_sp
						.edit()
						.putString("Remarks", holder.getRemarks())
						.putString("ColumnTitle", holder.ColumnTitle)
						.putInt("ColumnID", holder.ColumnID)
						.putInt("PushRegionID",
								context.getModel().PushRegionID)
						.putString("PushRegion",
								holder.tv_area.getText().toString())
						.putInt("TaskType", holder.getTaskType()).commit();
			}
		}
		// Dismissing the dialog here keeps it from outliving the fragment.
		if (customDialog != null && customDialog.isShowing()) {
			customDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Checks run in order and stop at the first failure: a description of at least 20 characters,
	 * a column when that row is visible, a callback phone for product orders or task type 3, then
	 * a region. tel is empty from the button and holds the confirmed number when called back from
	 * the phone dialog.
	 */
	public void doNext(String tel) {
		if (context.CheckUserData()) {
			ETaskInfo model = context.getModel();
			model.ColumnID = holder.ColumnID;			
			if (TextUtils.isEmpty(holder.getRemarks())
					|| holder.getRemarks().length() < 20) {
				holder.vRemarks.setError("请至少输入20个字以上的问题描述");
				holder.vRemarks.requestFocus();
			} else if (holder.ll_column.getVisibility() == View.VISIBLE
					&& holder.ColumnID < 1) {
				showMessage("请选择业务类型");
			} else if ((model.ProductID > 0 || model.TaskType==3)
					&& TextUtils.isEmpty(tel)) {
				// The dialog's confirm button calls doNext again with the chosen number, which
				// passes this check on the second run.
				showApplyDialog();
			} else if (model.PushRegionID < 1) {
				showMessage("请选择您的所属区域");
			} else {
				model.Descriptions = holder.getRemarks();
				model.Status = 2;
				model.Telephone = tel;
				// The radio choice overrides the model only when the row is shown; otherwise the
				// type set in Init stays.
				if (holder.rl_st.getVisibility() == View.VISIBLE) {
					model.TaskType = holder.getTaskType();
				}
				IsFree = false;
				context.setModel(model);
				// A model price of zero or less skips payment: the status is set and the task is
				// created through doMakeTask when app.isNewVersion() is true, or through the
				// activity otherwise. A positive price moves the activity to page 1.
				if (IsFree || (!IsFree && model.Price <= 0)) {
					model.Status = 524288;
					if(app.isNewVersion()){
						doMakeTask();
					}else{
						context.doMakeTask(null);
					}
				} else {// 不是信息免费查询的，进入支付流程
					context.SwitchPage(1);
				}
			}
		}
	}
	
	/**
	 * Turns the model into request parameters with RequestParams.fromObject and sends them to one
	 * of two endpoints, with TaskType 2 choosing the telephone one. When the user is found,
	 * Telephone becomes their default number, or their cell phone when no default is set.
	 */
	private void doMakeTask() {
		ETaskInfo model = context.getModel();

		final EUserInfo user = userinfo.getItem(app.getUserID());
		if (user != null)
			model.Telephone=TextUtils.isEmpty(user.DefTelephone)?user.CellPhone:user.DefTelephone;
		
		RequestParams data=null;
		try {
			data = RequestParams.fromObject(model, "");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		context.httpUtils.get(model.TaskType==2?"personal_freeconsult_tel":"personal_freeconsult_words", data,new ResponseHandler() {
			@Override
			public void onStart() {
				context.showLoading(getString(R.string.order_making));
			}
			
			@Override
			public void onNext(final Next next) {
				// Leaves the loading indicator up for getTask to replace and then hide.
				getTask(next.getUri());
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				context.hideLoading();
				error.printStackTrace();
				showTips(R.drawable.tips_error,
						getString(R.string.network_connection_failure));
			}
			
			@Override
			public void onSuccess(Response response,String responseBody) {				
				context.hideLoading();
				// Non-200 codes show the server message; a 200 here only hides the loading
				// indicator.
				if (response.getCode() != 200) {
					showTips(R.drawable.tips_error, response.getMessage());
				}
			}
		});
	}
	
	/**
	 * Loads the created task from the given URI, inserts it into the local task cache, copies its
	 * TaskID into the activity's model and opens the details view. A non-200 response only hides
	 * the loading indicator.
	 */
	private void getTask(final String uri) {
		context.httpUtils.get("", uri, null, true,new ResponseHandler() {
			@Override
			public void onStart() {
				context.showLoading("正在获取数据");
			}
			
			@Override
			public void onSuccess(Response response,String responseBody) {
				context.hideLoading();
				if (response.getCode() == 200) {
					ETaskInfo model=ETaskInfo.fromJson(response.getResult());
					context.task.Insert(model);
					context.getModel().TaskID=model.TaskID;
					context.CallDetails(uri);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		ETaskInfo model = context.getModel();
		switch (v.getId()) {
		case R.id.button1:
				context.setModel(model);
				doNext("");
			break;
		case R.id.ll_column:
			Intent intent = new Intent(context, SelColumnActivity.class);
			// Request codes 4007 (column picker) and 4003 (region picker) must match the cases in
			// onActivityResult.
			startActivityForResult(intent, 4007);
			break;
		case R.id.ll_area:
			intent = new Intent(getActivity(), SelectCityListActivity.class);
			intent.putExtra("TableName", "vIFO_Region");
			startActivityForResult(intent, 4003);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 4003:
			if (data != null) {
				holder.tv_area.setText(data.getStringExtra("Name"));
				ETaskInfo model = context.getModel();
				model.PushRegionID = data.getIntExtra("RegionID", 0);
			}
			break;
		case 4007:
			if (data != null) {
				holder.ColumnID = data.getIntExtra("ColumnID", 0);
				holder.ColumnTitle = data.getStringExtra("ColumnName");
				holder.tv_columnname.setText(holder.ColumnTitle);
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Holds the inflated views plus the column choice (ColumnID, ColumnTitle), which Init,
	 * onActivityResult, doNext and onDestroy share.
	 */
	private class ViewHolder {
		private Button button1;
		private RadioGroup rg_st;
		private TextView tv_tip;
		private TextView tv_columnname;
		private TextView tv_area;
		private View ll_area;
		private LinearLayout ll_column;
		private EditText vRemarks;
		private int ColumnID;
		private String ColumnTitle;
		private View rl_st;

		public ViewHolder(View v) {
			rl_st=v.findViewById(R.id.rl_st);
			rg_st = (RadioGroup) v.findViewById(R.id.rg_st);
			tv_tip = (TextView) v.findViewById(R.id.tv_tip);
			tv_area = (TextView) v.findViewById(R.id.tv_area);
			tv_columnname = (TextView) v.findViewById(R.id.tv_columnname);
			vRemarks = (EditText) v.findViewById(R.id.descriptions);
			ll_column = (LinearLayout) v.findViewById(R.id.ll_column);
			ll_area = v.findViewById(R.id.ll_area);
			button1 = (Button) v.findViewById(R.id.button1);
			button1.setOnClickListener(Apply_Lawyer.this);
			button1.setText("立即咨询");


			ll_column.setOnClickListener(Apply_Lawyer.this);
			
			ll_area.setOnClickListener(Apply_Lawyer.this);
		}

		public String getRemarks() {
			return vRemarks.getText().toString();
		}

		/**
		 * Returns the tag of the child whose ID matches the checked ID, or 0 when the group is
		 * empty or no child matches.
		 */
		public int getTaskType() {
			if (rg_st != null && rg_st.getChildCount() >= 1) {
				int id = rg_st.getCheckedRadioButtonId();
				for (int i = 0; i < rg_st.getChildCount(); i++) {
					if (rg_st.getChildAt(i).getId() == id) {
						return Integer.valueOf(rg_st.getChildAt(i).getTag().toString());
					}
				}
			}
			return 0;
		}
	}

	/**
	 * Shows a dialog to confirm the callback number, prefilled with the user's default phone or
	 * else their cell phone. It adds one radio button per non-empty saved number, using TelID as
	 * the ID, which is looked up again on selection to fill the text field.
	 */
	private void showApplyDialog() {
		customDialog = CustomDialog.createDialog(context,R.layout.task_apply_dialog);
		customDialog.setTitile("订单确认");
		customDialog.setContent("请设置您的回电号码，以便律师能及时与您联系！");		
		final TextView accept_telephone=(TextView) customDialog.findViewById(R.id.accept_telephone);
		final EUserInfo user=userinfo.getItem(app.getUserID());
				
		accept_telephone.setText(TextUtils.isEmpty(user.DefTelephone)?user.CellPhone:user.DefTelephone);
		RadioGroup rg=(RadioGroup) customDialog.findViewById(R.id.radioGroup1);
		List<ETelephone> tl=context.userTelephone.getItems(app.getUserID());
		for(ETelephone item:tl){
			if(TextUtils.isEmpty(item.Telephone)) continue;
			RadioButton rb=new RadioButton(context);
			rb.setText(item.Telephone);
			rb.setId(item.TelID);
			rg.addView(rb);
		}
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				ETelephone item=context.userTelephone.getItem(checkedId);
				if(item!=null){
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
				// Button 1 confirms the number. An empty or invalid number is rejected in place; a
				// valid one is saved as the user's default phone, then doNext runs with it and the
				// dialog closes.
				if(TextUtils.isEmpty(accept_telephone.getText().toString())){
					showMessage("请设置您的回电号码，以便律师能及时与您联系！");
				}else{
					String phone=accept_telephone.getText().toString();
					if(!RegExp.IsTelephone(phone)){
						accept_telephone.setError(getString(R.string.error_telephone_fault));
						accept_telephone.requestFocus();
					}else{
						user.DefTelephone=phone;
						userinfo.Update(user, "", "DefTelephone", "");
						doNext(user.DefTelephone);
						sender.dismiss();
					}
				}
			}
		});
		customDialog.show();
	}
}
