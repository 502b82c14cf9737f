/*
 * Drives the order form of an ApplyActivity, whose ETaskInfo model it reads and writes through
 * getModel and setModel. When the view is created it asks the account API for the free-order
 * status, which may replace the model price. It then builds the form from the model, the intent
 * extras and a draft kept in the activity's task_sp preferences. Submitting runs doNext's checks,
 * which may first ask for a callback number. A zero-price order is created and its task fetched to
 * open details; otherwise the activity switches to page 1. onDestroy saves the draft, or clears it
 * once task_sp holds Success.
 */
package com.mellatra.lawyer.task;

import android.app.FragmentManager;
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
import com.umeng.socialize.utils.Log;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.account.RechargeActivity;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.core.domain.Item;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.SelColumnActivity;
import com.mellatra.model.EServiceType;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.ETelephone;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.RegExp;
import com.mellatra.widget.CustomDialog;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.http.Header;

public class Apply_Ent extends BaseFragment implements View.OnClickListener{
	private String TAG = Apply_Ent.class.getSimpleName();
	private ApplyActivity context;

	private ViewHolder holder;
	private Apply_Setting_Dialog  settingDialog;
	private CustomDialog customDialog;
	/**
	 * Kept after the status request so a settings dialog opened later can still receive the
	 * privileges list.
	 */
	private Result result;
	/**
	 * Server tip text; when present it replaces the computed price line in getPrice.
	 */
	private String chargeTips;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.ReLoadSharedPreferences();
		context = (ApplyActivity) getActivity();
		this.PageName = "下单页面";
	}

	/**
	 * Only ever holds 1f in this class, so the tip shows the plain model price.
	 */
	private float Discount = 1f;
	/**
	 * The arguments are not used; the price comes from the activity's model. A positive price
	 * shows the tip, e.g. 1234.5 formats with "###,###.00" as 1,234.50, while zero or less hides
	 * it.
	 */
	public float getPrice(int ProductID,int TaskType){
		float Price = context.getModel().Price;
		if(Price>0){
			holder.tv_tip.setVisibility(View.VISIBLE);
			DecimalFormat df   = new DecimalFormat("###,###.00");
			if(!TextUtils.isEmpty(chargeTips)){
				holder.tv_tip.setText(chargeTips);
			}else{
				holder.tv_tip.setText(String.format("仅需%1$s元",df.format(Discount * Price)));	
			}		
		}else{
			holder.tv_tip.setVisibility(View.GONE);
		}
		return Price;		
	}

	/**
	 * Filled by JsonUtils from the status response body; Code 200 means success and Message is
	 * shown otherwise.
	 */
	class Result{
		private String Message;
		private int Code;
		private float price;
		private int freeOrderBanlance;
		private String tips;
		private List<Item> privileges;
	}
	//获取服务
	private void getRemoteData(){
		RequestParams data = new RequestParams();
		data.put("method", "getFreeOrderStatus");
		data.put("userid",app.getUserid());
				
		GoTo(new Api("get",Config.getApiUrl()+"account"),data, new ResponseHandler(){

			@Override
			public void onCancel() {
				context.finish();
			}

			@Override
			public void onSuccess(Response response, String str) {
				Log.d(TAG, str);
				try{
					// Any parse or field error falls into the catch below and also closes the
					// activity.
					result = (Result) JsonUtils.fromJson(str,Result.class);
					if(result.Code == 200){						    				
						chargeTips = result.tips;
						// The server price replaces the model price only when freeOrderBanlance is
						// below 1, so an account with free orders left keeps the model's own
						// price.
						if(result.freeOrderBanlance<1){
							ETaskInfo model = context.getModel();
							model.Price = result.price;
							context.setModel(model);							
						}
						
						if(settingDialog!=null && result.privileges!=null){
							settingDialog.setData(result.privileges);
						}
						// Runs only after the response, so the tip reflects both the updated price
						// and chargeTips.
						Init();
					}else{
						showMessage(result.Message);
						context.finish();
					}	
				}catch(Exception e){
					e.printStackTrace();
					context.finish();
				}	
			}
			
		});		
	}

	/**
	 * Needs holder, so it must run after onCreateView. It fills the form from the model, falling
	 * back to the task_sp draft, and can pick a service type into the model.
	 */
	private void Init(){
		ETaskInfo model = context.getModel();
		if(null!=model){
			Intent intent = context.getIntent();
			getPrice(model.ProductID,model.TaskType);
			holder.ColumnID = model.ColumnID;
			// The column row appears unless the intent passes ShowColumn=false or the model
			// already has a column; only then do the title and ID fall back to the saved draft.
			if(intent.getBooleanExtra("ShowColumn", true) && model.ColumnID<=0){
				holder.ll_column.setVisibility(View.VISIBLE);
				holder.ColumnTitle = intent.getStringExtra("ColumnTitle");
				if(TextUtils.isEmpty(holder.ColumnTitle)) holder.ColumnTitle = context.task_sp.getString("ColumnTitle", "");
				if(holder.ColumnID<1) holder.ColumnID = context.task_sp.getInt("ColumnID", 0);
			}else{
				holder.ll_column.setVisibility(View.GONE);
			}
			
			holder.tv_columnname.setText(holder.ColumnTitle);
			
			// Draft values go only into empty fields, so running Init again after a recharge keeps
			// text the user already typed.
			if(TextUtils.isEmpty(holder.getRemarks())) holder.vRemarks.setText(context.task_sp.getString("Remarks", ""));
			if(TextUtils.isEmpty(holder.tv_area.getText())) holder.tv_area.setText(context.task_sp.getString("PushRegion", ""));
			
			// The service-type choice is offered only when the model has neither a task type nor a
			// product.
			if(model.TaskType<1 && model.ProductID<1){
				holder.rl_st.setVisibility(View.VISIBLE);
				LayoutInflater inflater = LayoutInflater.from(context);
				int pd = 0;
				List<EServiceType> sts = context.serviceType.getItems(0);					
				Fetch.Debug(TAG, "类型数："+sts.size());
				for(EServiceType item:sts){
					// Types with no positive price are left out of the choice.
					if(item.Price<=0) continue;
					RadioButton rb = (RadioButton)inflater.inflate(R.layout.service_type_button, null);
					// The TypeID is stored both as view ID and as tag; getTaskType reads the tag
					// of the checked button.
					rb.setId(item.TypeID);
					rb.setText(item.Name);
					rb.setTag(item.TypeID);
					Drawable drawable = null;
					// Only TypeIDs 1 to 3 get an icon; any other type gets a null drawable and so
					// shows no top icon.
					switch(item.TypeID){
					case 1:
						drawable = this.getResources().getDrawable(R.drawable.btn_service_1);	
						break;
					case 2:
						drawable = this.getResources().getDrawable(R.drawable.btn_service_2);
						break;
					case 3:
						drawable = this.getResources().getDrawable(R.drawable.btn_service_3);
						break;
					}				
					rb.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
					// Checks the model's current type if it has one, else the first priced type,
					// because pd counts buttons added so far. E.g. with TaskType 0 and priced
					// types 2 and 3, type 2 is checked and written into the model.
					if((model.TaskType>0 && model.TaskType==item.TypeID) || (model.TaskType<1 && pd==0)){
						model.TaskType = item.TypeID;
						model.TaskName = item.Name;
						model.Price = getPrice(model.ProductID,model.TaskType);
						rb.setChecked(true);	
					}							
					pd++;
					int space = Fetch.dip2px(context, 15);
					rb.setPadding(space, 0, space, 0);
					holder.rg_st.addView(rb);				
				}
				
				if(holder.rg_st.getChildCount()>0){
					holder.rg_st.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// Reads the selection back through getTaskType, which maps the checked
							// button to its TypeID tag.
							EServiceType item =context.serviceType.getItem(holder.getTaskType());
							if(null!=item){
								model.TaskType = item.TypeID;
								model.TaskName = item.Name;
								model.Price = getPrice(model.ProductID,model.TaskType);	
								context.setModel(model);
							}				
						}
					});
				}
				
				// With fewer than two buttons there is nothing to choose, so the row is hidden; a
				// single type has still been written into the model above.
				if(holder.rg_st.getChildCount()<2) holder.rl_st.setVisibility(View.GONE);
			}
			else{
				
				holder.rl_st.setVisibility(View.GONE);
			}
			
			holder.ll_area.setVisibility(View.VISIBLE);
			
			context.setModel(model);
		}			
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The holder is built before getRemoteData because the response handler ends in Init,
		// which uses the holder's views.
		View view = inflater.inflate(R.layout.task_apply_lawyer, container, false);		
		ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(context.getTitle());
	
		
		holder = new ViewHolder(view);
		getRemoteData();		//拉取服务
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
	
	/**
	 * holder is null if the view was never created, and then there is no draft to save. A Success
	 * flag in task_sp clears the draft; otherwise the form state is written back for the next
	 * visit.
	 */
	@Override
	public void onDestroy() {
		if(null!=holder && holder.vRemarks!=null){
			if(context.task_sp.getBoolean("Success", false)){
				Fetch.Debug(TAG, "清空");
				context.task_sp.edit().clear().commit();
			}else{
				context.task_sp.edit()
				.putString("Remarks", holder.getRemarks())
				.putString("ColumnTitle", holder.ColumnTitle)
				.putInt("ColumnID", holder.ColumnID)
				.putInt("PushRegionID", context.getModel().PushRegionID)
				.putString("PushRegion", holder.tv_area.getText().toString())
				.putInt("TaskType", holder.getTaskType())
				.commit();
			}	
		}
			
		
		if(customDialog!=null && customDialog.isShowing()){
			customDialog.dismiss();
		}
		
		if(settingDialog!=null && settingDialog.isVisible()){
			settingDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Checks run in order and each failure stops the submit: user data, description length,
	 * column, phone, region. The phone step opens showApplyDialog, whose confirm button calls
	 * doNext again with the number.
	 */
	public void doNext(String Telephone){
		if(!context.CheckUserData()) return;
		
		ETaskInfo model = context.getModel();
		
		model.ColumnID = holder.ColumnID;
		
		// The description must be at least 20 characters long.
		if(TextUtils.isEmpty(holder.getRemarks()) || holder.getRemarks().length()<20){
			holder.vRemarks.setError("请至少输入20个字以上的问题描述");
			holder.vRemarks.requestFocus();
			return;
		}
		
		if(holder.ll_column.getVisibility()==View.VISIBLE && holder.ColumnID<1){
			showMessage("请选择业务类型");
			return;
		}
		
		// A callback number is required only for product orders or task type 3.
		if( (model.ProductID>0 || model.TaskType==3) && TextUtils.isEmpty(Telephone)){
			showApplyDialog();
			return;
		}
		
		if(holder.ll_area.getVisibility()==View.VISIBLE){
			if(model.PushRegionID<1){
				showMessage("请选择您的所属区域");
				return;
			}
		}
		
		model.Descriptions = holder.getRemarks();
		model.Status = 2;
		model.Telephone = Telephone;
		// The radio selection overrides the model type only while the type row is visible.
		if(holder.rl_st.getVisibility()==View.VISIBLE)  model.TaskType = holder.getTaskType();
		context.setModel(model);
		
		// A non-positive price skips payment: the status is set to 524288 and the order is made at
		// once, here or by the activity depending on app.isNewVersion. A positive price moves on
		// to page 1 instead.
		if(model.Price <=0){
			model.Status = 524288;
			
			if(app.isNewVersion()){
				this.doMakeTask();
			}else{
				context.doMakeTask(null);
			}			
		}else{
			context.SwitchPage(1);
		}
	}

	//生成订单
	private void doMakeTask(){
		ETaskInfo model = context.getModel();
		
		EUserInfo user = userinfo.getItem(app.getUserID());
		if(user!=null)
			model.Telephone = (TextUtils.isEmpty(user.DefTelephone))?user.CellPhone:user.DefTelephone;
		
		RequestParams data = null;
		try {
			data = RequestParams.fromObject(model, "");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}	
		
		data.putAll(context.getParams_2());
		
		String method = (model.TaskType==2)?"personal_freeconsult_tel":"personal_freeconsult_words";
		
		context.httpUtils.get(method, data, new ResponseHandler(){

			@Override
			public void onStart() {
				context.showLoading(getString(R.string.order_making));					
			}

			@Override
			public void onNext(Next next) {
				getTask(next.getUri());
			}

			@Override
			public void onFailure(int statusCode,Header[] headers, byte[] response,Throwable e) {
				context.hideLoading();
				e.printStackTrace();
				showTips(R.drawable.tips_error,getString(R.string.network_connection_failure));
			}

			@Override
			public void onSuccess(Response returns, String str) {					
				context.hideLoading();
				if(returns.getCode()!=200){
					showTips(R.drawable.tips_error, returns.getMessage());
				}	
			}
	        	
		});	
	}
	
	//获取一条指定Task
	private void getTask(final String url){
		context.httpUtils.get("", url, null, true,new ResponseHandler(){

			@Override
			public void onStart() {
				context.showLoading("正在获取数据");
			}

			@Override
			public void onSuccess(Response returns, String str) {
				context.hideLoading();
				
				if(returns.getCode()==200){
					ETaskInfo model = ETaskInfo.fromJson(returns.getResult());
					context.task.Insert(model);
					context.getModel().TaskID = model.TaskID;				
					context.CallDetails(url);
				}
			}
	        	
		});
	}
	
	
	
	/**
	 * button1 forces task type 4 and submits with an empty phone. button2 builds the settings
	 * dialog once and reuses it, refreshing its values and privileges before each show.
	 */
	@Override
	public void onClick(View v) {
		ETaskInfo model = context.getModel();
		switch(v.getId()){
			case R.id.button1:
				model.TaskType = 4;
				context.setModel(model);
				doNext("");
				break;
			case R.id.button2:{
				if(settingDialog==null){
					settingDialog = new Apply_Setting_Dialog(getActivity(),new Apply_Setting_Dialog.OnListener(){

						@Override
						public void onRecharge() {
							Log.d(TAG, "onRecharge");
							Intent intent = new Intent(getActivity(),RechargeActivity.class);
							// Request code 10901 comes back in onActivityResult and re-runs the
							// status request.
							startActivityForResult(intent,10901);
						}

						@Override
						public void onSelected(Apply_Setting_Dialog sender,RequestParams data) {
							Log.d(TAG, "onSelected");
							// The dialog's choices are stored on the activity through setParams.
							context.setParams(data);
						}

						@Override
						public void onSwitch(Apply_Setting_Dialog sender,
								String key, boolean Checked) {
							
						}		
						
					});
				}
				settingDialog.setValue(context.getParams_2());
				if(null!=result && result.privileges!=null) settingDialog.setData(result.privileges);
				FragmentManager fm = getActivity().getFragmentManager();
				settingDialog.show(fm,"applySettingDialog");
				break;
			}	
			
			case R.id.ll_column:{
				Intent intent = new Intent(context,SelColumnActivity.class);
				startActivityForResult(intent,4007);
				break;
			}
			case R.id.ll_area:{
				Intent intent = new Intent(getActivity(),SelectCityListActivity.class);
				intent.putExtra("TableName", "vIFO_Region");
				startActivityForResult(intent, 4003);
				break;
			}
		}
	}
	
	/**
	 * Request codes match the ones started in onClick and onRecharge. resultCode is not checked,
	 * so a pick that returns no data is skipped only by the null checks, and 10901 re-fetches in
	 * every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case 10901:{
				Log.d(TAG, "充值成功");
				getRemoteData();			
				break;
			}
			case 4003:{
				if(data!=null) {
					holder.tv_area.setText(data.getStringExtra("Name"));
					ETaskInfo model = context.getModel();
					// The region ID goes onto the model that doNext checks when the area row is
					// visible.
					model.PushRegionID = data.getIntExtra("RegionID", 0);
				}				
				break;
			}
			case 4007:{
				if(null!=data){
					holder.ColumnID = data.getIntExtra("ColumnID", 0);
					holder.ColumnTitle = data.getStringExtra("ColumnName");
					holder.tv_columnname.setText(holder.ColumnTitle);
				}
				break;
			}
		}				
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Prefills the number from the user's default or cell phone and adds one radio button, keyed
	 * by TelID, for each saved non-empty telephone. Picking one copies it into the field.
	 * Confirming checks the format, saves it as the user's DefTelephone, and re-enters doNext with
	 * it.
	 */
	private void showApplyDialog(){
		customDialog = CustomDialog.createDialog(context,R.layout.task_apply_dialog);
		customDialog.setTitile("订单确认");
		customDialog.setContent("请设置您的回电号码，以便律师能及时与您联系！");
		final TextView accept_telephone = (TextView) customDialog.findViewById(R.id.accept_telephone);
		final EUserInfo user = userinfo.getItem(app.getUserID());
		accept_telephone.setText((TextUtils.isEmpty(user.DefTelephone))?user.CellPhone:user.DefTelephone);
		RadioGroup rg = (RadioGroup) customDialog.findViewById(R.id.radioGroup1);

		List<ETelephone> tl = context.userTelephone.getItems(app.getUserID());		 
		for(ETelephone item:tl){
			if(TextUtils.isEmpty(item.Telephone)) continue;
			RadioButton rb = new RadioButton(context);
			rb.setText(item.Telephone);
			rb.setId(item.TelID);
			rg.addView(rb);
		}
		
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				ETelephone item = context.userTelephone.getItem(checkedId);
				if(null!=item){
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
				if(TextUtils.isEmpty(accept_telephone.getText().toString())){
					showMessage("请设置您的回电号码，以便律师能及时与您联系！");
					return;
				}else{
					String Telephone = accept_telephone.getText().toString();
					if(!RegExp.IsTelephone(Telephone)){	
						accept_telephone.setError(getString(R.string.error_telephone_fault));
						accept_telephone.requestFocus();
						return;
					}
					user.DefTelephone = Telephone;
					userinfo.Update(user,"","DefTelephone","");
					doNext(user.DefTelephone);
					sender.dismiss();
				}
			}
		});
		customDialog.show();
	}
	
	/**
	 * Holds the form views plus the chosen column ID and title, which onDestroy saves into the
	 * draft.
	 */
	private class ViewHolder{
		private TextView tv_tip;
		private TextView tv_area;
		private TextView tv_columnname;
		private EditText vRemarks;
		private int ColumnID;
		private String ColumnTitle;
		private Button button1;
		private Button button2;
		private LinearLayout ll_column;
		private View ll_area;
		private RadioGroup rg_st;
		private View rl_st;
		private TextView tv_setting;
		
		public ViewHolder(View v){	
			rl_st = v.findViewById(R.id.rl_st);
			rg_st = (RadioGroup) v.findViewById(R.id.rg_st);
			tv_tip = (TextView) v.findViewById(R.id.tv_tip);
			tv_area = (TextView) v.findViewById(R.id.tv_area);
			tv_columnname = (TextView) v.findViewById(R.id.tv_columnname);
			vRemarks = (EditText) v.findViewById(R.id.descriptions);
			
			ll_column = (LinearLayout) v.findViewById(R.id.ll_column);
			ll_area = v.findViewById(R.id.ll_area);
		
			button1 = (Button) v.findViewById(R.id.button1);
			button2 =  (Button) v.findViewById(R.id.button2);		
			button1.setOnClickListener(Apply_Ent.this);
			button1.setText("立即提问");
			// button2 may be absent from the layout, so its listener is set only when it exists.
			if(null!=button2) button2.setOnClickListener(Apply_Ent.this);
			ll_column.setOnClickListener(Apply_Ent.this);
			ll_area.setOnClickListener(Apply_Ent.this);
		}

		public String getRemarks(){
			return vRemarks.getText().toString();
		}
		
		/**
		 * Returns the TypeID tag of the checked button, or 0 when there are no buttons or none
		 * matches the checked ID. E.g. checked ID 3 finds the child with ID 3 and returns its tag,
		 * 3.
		 */
		public int getTaskType(){
			if(rg_st==null || rg_st.getChildCount()<1) return 0;
			int id = rg_st.getCheckedRadioButtonId();
			int TaskType = 0;
			for(int i=0;i<rg_st.getChildCount();i++ ){
				if(rg_st.getChildAt(i).getId()==id){
					TaskType = Integer.valueOf(rg_st.getChildAt(i).getTag().toString());
					break;
				}
			}
			return TaskType;
		}
	}	
	
}
