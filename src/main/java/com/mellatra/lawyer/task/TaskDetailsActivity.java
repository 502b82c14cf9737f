/*
 * Shows one order in a three-tab screen (details, conversation, log) and raises the prompts that
 * follow from its status. onCreate reads the task id and loads the locally stored order. It then
 * either sends a signed-out user to the logon screen, or fetches the order from the server through
 * InitApi or GetRemoteItem, chosen by app.isNewVersion. Each fetched or reloaded order goes
 * through setModel, which binds the tab fragments and opens at most one status dialog. Status is a
 * bit set tested as (Status | bit) == Status; for example, 20 | 16 == 20 means bit 16 is set,
 * while 4 | 16 == 20 means it is not. The apis map from the last InitApi response supplies the
 * endpoints that later actions call.
 */
package com.mellatra.lawyer.task;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Fetch;
import com.mellatra.MyApplication;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Column;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Task;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.EAppInfo;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.CustomDialog;
import com.mellatra.widget.IndicatorFragmentActivity;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TabInfo;
import com.mellatra.widget.TipsToast;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskDetailsActivity extends IndicatorFragmentActivity
{

	private String TAG = "TaskDetails";
	private ActionBar actionBar;
	private String ApiUri;
	private EAppInfo appinfo;
	/**
	 * Fields are filled before super.onCreate. getTaskID also sets PageIndex here, and supplyTabs
	 * returns that value as the tab to open.
	 */
	protected void onCreate(Bundle savedInstanceState) {	
		app = ((MyApplication) getApplication()); //获取全局变量
		TaskID = getTaskID();//获取传入参数
		chatMessage = ChatMessage.getInstance(this);
		ismsgs = 1;//需要取出聊天信息
		loading = new LoadingDialog(this, getString(R.string.loading));
		toast = TipsToast.makeText_2(this,"",1);//默认消息框
		task = new Task(this); 
		model = task.getItemLocal(TaskID);
		appinfo = app.getAppInfo();
		ApiUri = getIntent().getStringExtra("ApiUri");
		httpUtils = HttpUtils.getInstance(this);
		super.onCreate(savedInstanceState);
		// A user id below 1 counts as signed out. The logon screen gets this class name plus the
		// TaskID and ApiUri, so it can reopen the same order. This activity then finishes without
		// building any UI.
		if(app.getUserID() < 1){
       	 Intent intent = new Intent(TaskDetailsActivity.this,LogonActivity.class);    	  
       	 intent.putExtra("className", TaskDetailsActivity.class.getName());
       	 intent.putExtra("callback", 5);
       	 Bundle bundle=new Bundle(); 
       	 bundle.putInt("TaskID",TaskID);
       	 bundle.putString("ApiUri",ApiUri);
       	 intent.putExtras(bundle);  
       	 this.startActivityForResult(intent, 4004);
       	 this.finish();
        }else{	
		// The key TaskID + 10307 must match removeHandler in onDestroy, or the application keeps a
		// stale handler for this task. The chat screen registers TaskID + 10306.
		app.setHandler(2, TaskID + 10307, taskHandler);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("订单详情");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		// PageIndex comes from the intent's PageIndex extra, with 0 as the default.
		navigate(PageIndex);
		lawyer = new Lawyer(this);
		userinfo = new UserInfo(this);
		column = new Column(this);
		DataBind();
		// The new protocol loads the order and its endpoint map from ApiUri. The old protocol
		// posts a GetItem request instead. Both paths end in setModel.
		if(app.isNewVersion()){
			InitApi();
		}else{
		loading.show();
		GetRemoteItem();
		}
       }
	}

	/**
	 * Only a 200 result stores the order locally and binds it. apis is replaced on every success,
	 * even when the code is not 200, so later actions use the latest endpoint map.
	 */
	private void InitApi(){
		httpUtils.get("TaskDetails", ApiUri, null, true, new ResponseHandler(){

			@Override
			public void onStart() {
				loading.show();
			}

			@Override
			public void onNext(Next next) {
				
			}

			@Override
			public void onSuccess(Response res, String responseBody) {
				loading.dismiss();
				response = res;
				apis = response.getApis();
				if(response.getCode() == 200){
					ETaskInfo model = ETaskInfo.fromJson(response.getResult());
					task.Insert(model);
					setModel(model);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				loading.dismiss();
				error.printStackTrace();
				showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
			}
			
		});
	}
	
	/**
	 * Runs right after onCreate with the locally cached order, so a cached order in state 16 asks
	 * for confirmation before any network reply. Gone=true stops it from repeating once the Remind
	 * bit is set.
	 */
	private void DataBind(){
		 if(model != null){
			 if((model.Status | 16) == model.Status)//待确认
			 OnConfirmComplete(true);
			 }
	}

	public ETaskInfo getModel() {
		return model;
	}

	/**
	 * Nothing is bound while mTabs is still null or the model is null, so the old model stays.
	 * Fragment binding is skipped for fragments not yet attached.
	 */
	public void setModel(ETaskInfo model) {
		Fetch.Debug(TAG, "配置数据");
		if(model != null && mTabs != null)
		{
			this.model = model;
			try{
				TaskInfo_Base base = (TaskInfo_Base)mTabs.get(0).createFragment();
				if(base != null && base.isAdded())
					base.DataBind(model,false);
				else
					Fetch.Debug(TAG, "订单详情数据绑定失败");
				TaskInfo_Dashboard dashboard = (TaskInfo_Dashboard)getFragmentById(1).createFragment();
				if(dashboard.isAdded() && dashboard.getView() != null){
					dashboard.ReloadData(model);
					dashboard.DataBind(model);
				}
			}catch(Exception ex){ex.printStackTrace();}
			
			// The order of tests decides which single dialog appears. Accepted (4) wins only while
			// the service time is still running. Otherwise pending confirmation (16) comes next,
			// then timeout (256). An order with bits 4 and 16 whose service time has ended
			// therefore gets the confirmation dialog.
			if((model.Status | 4) == model.Status && !isEndTime(model))//已受理
			TaskGuide();
			else if((model.Status | 16) == model.Status)
			OnConfirmComplete(true);
			else if((model.Status | 256) == model.Status)//订单已超时
			ShowTimeout();
		}
	}

	private int PageIndex = 0;
	public Map<String, Api> apis = new HashMap<String, Api>();
	/**
	 * Asks the user to choose between switching lawyers and cancelling a timed-out order. Nothing
	 * happens while another alert is showing. The Remind bit 256 keeps this to one showing per
	 * activity instance.
	 */
	public void ShowTimeout(){
		if(model != null && (alert == null || !alert.isShowing()))
		{
			if((Remind | 256) == Remind){
				return;
			}
			else
			Remind += 256;
			// The countdown in the text is appinfo.RepushTimeout minutes, inserted as it stands.
			String message = String.format("您的订单已超时，是否选择退单，%1$s分钟后系统自动为您更换新律师.", appinfo.RepushTimeout);
			
			alert = Alert.create(this, "温馨提示", message, false);
			alert.setLeftButtonText("更换律师");
			alert.setLeftButtonOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
					SetTimeout(1);
				}
			});
			
			alert.setRightButtonText("立即退单");
			alert.setRightButtonOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
					SetTimeout(2);
				}
			});
			
			alert.show();
		}
	}
	
	private SetTimeoutTask setTimeoutTask = null;
	/**
	 * Only one timeout request runs at a time, because SetTimeoutTask clears setTimeoutTask when
	 * it finishes or is cancelled. Type 1 comes from the switch-lawyer button and type 2 from the
	 * cancel button.
	 */
	public void SetTimeout(int Type){
		if(setTimeoutTask == null){
			ShowLoading(true);
			setTimeoutTask = new SetTimeoutTask();
			setTimeoutTask.execute(Type);
		}
	}
	
	public void TaskGuide() {
		if(model != null && (alert == null || !alert.isShowing()))
		{
			if((Remind | 4) == Remind){
				return;
			}else
			Remind += 4;
			if((model.Status | 4) == model.Status){
				String message = "您的订单已受理，你现在可以交流了。";
				// Types 1 and 4 get the online-chat text and type 3 gets the wait-for-a-call text
				// with the user's phone. Type 2 instead opens the call dialog and returns early,
				// so the OK alert below is never built for it. Its OK button moves to tab 1.
				switch(model.TaskType){
				case 1:
				case 4:
					message = "您的订单已受理，你现在可以在线交流了。";
					break;
				case 2:
					message = String.format("本次律伴服务电话%1$s\r\n现在去电？", model.LawTelephone);
					CallLawyer(model.LawTelephone,"",message).show();
					return;
				case 3:
					message = String.format("请等待律伴给您来电，请保持电话：%1$s 畅通",model.Telephone);
					break;
				}
				alert = Alert.create(this, "温馨提示", message, false);
				alert.setLeftButtonText("确定");
				alert.setLeftButtonOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();	
						navigate(1);
					}
				});
				alert.show();
			}
		}
	}
	
	/**
	 * Gone=true means this is an automatic prompt and is skipped once Remind has bit 16.
	 * Gone=false forces it to show again if no alert is open.
	 */
	public void OnConfirmComplete(boolean Gone){//确认完成
		if((alert == null || !alert.isShowing()) && (!Gone || (Remind | 16) != Remind))
		{
			Remind += 16;
			alert = Alert.create(this, "确认完成", "", false);
			alert.setContent(Html.fromHtml("<font color=\"#ff0000\">确认完成后,订单将关闭！并请对本次服务进行评价.</font>"));
			
			View v = LayoutInflater.from(this).inflate(R.layout.task_confirm_dialog, null);
			alert.addView(v);
			alert.setLeftButtonText("确认完成");
			alert.setLeftButtonOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RadioGroup rg = (RadioGroup) alert.findViewById(R.id.radioGroup1);
					float Rating = 0f;
					// Maps the checked radio button to a rating of 1 to 5. If no button is
					// checked, the rating stays 0.
					switch(rg.getCheckedRadioButtonId()){
					case R.id.radio1:
						Rating = 1f;
						break;
					case R.id.radio2:
						Rating = 2f;
						break;
					case R.id.radio3:
						Rating = 3f;
						break;
					case R.id.radio4:
						Rating = 4f;
						break;
					case R.id.radio5:
						Rating = 5f;
						break;
					}
					EditText et = (EditText) alert.findViewById(R.id.et_RatingRemark);//本次咨询评语
					// With the new protocol, the server's returned rating and status custom fields
					// overwrite the model and the local store. A parse failure keeps the old
					// values but still saves and rebinds.
					if(app.isNewVersion()){
						RequestParams data = new RequestParams();
						data.put("rating", Rating);
						data.put("userid", app.getUserid());
						data.put("comment", et.getText().toString());
						httpUtils.get(apis.get("personal_freeconsult_process_doconfirm"), data, new ResponseHandler(){
							@Override
							public void onStart() {
								loading.show();
							}
							@Override
							public void onNext(Next next) {
								httpUtils.doNext(next, null, null);
							}
							@Override
							public void onSuccess(Response response, String responseBody) {
								loading.dismiss();
								if(response.getCode() == 200){
									try{
									model.Rating = Float.valueOf(response.getCustom("rating"));
									model.Status = Integer.valueOf(response.getCustom("status"));
									}catch(Exception ex){ex.printStackTrace();}
									task.SetStatus(TaskID, model.Status, model.Rating);
									ReDataBind();
								}else{
									showTips(R.drawable.tips_error,response.getMessage());
								}
							}
							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
								error.printStackTrace();
								loading.dismiss();
								showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
							}						
						});
					}else{
						// The old protocol runs ConfirmCompleteTask, and a second tap is ignored
						// while one is pending.
						if(confirmCompleteTask == null){
							confirmCompleteTask = new ConfirmCompleteTask(Rating,et.getText().toString());
							confirmCompleteTask.execute();
						}
					}
					alert.dismiss();
				}
			});
			//服务时间未结束时才显示继续咨询按钮
			if(!isEndTime(model))
			alert.setRightButtonText("继续咨询");
			alert.setRightButtonOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});
			alert.show();
		}
	}
	
	/**
	 * Runs DataBind again, so a status that is still 16 can reopen the confirmation prompt unless
	 * Remind already holds bit 16. It then rebinds the details tab.
	 */
	public void ReDataBind(){
		try{
		DataBind();
		TaskInfo_Base base = (TaskInfo_Base)getFragmentById(0).createFragment();
		if(base != null && base.isAdded())
		base.DataBind(model,false);
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	public void ReloadLog(){
		TaskInfo_Log tl = (TaskInfo_Log)getFragmentById(2).createFragment();
		if(tl != null)
		tl.Reload();
	}
	
	public ELawyer getLawyerInfo() {
		return lawyerinfo;
	}

	public EUserInfo getLawyerUserInfo() {
		return lawyerUserInfo;
	}

	/**
	 * Tries the local lawyer record first. Only when that is missing does it fetch remotely, with
	 * at most one fetch running at a time. Nothing happens without an owner lawyer id above 0.
	 */
	public void ReloadLawyerInfo() {
		if(model != null && model.OwnerLawyerID > 0){
			lawyerinfo = lawyer.getItem(model.OwnerLawyerID);
			if(lawyerinfo == null){
				if(getLawyerTask == null){
					getLawyerTask = new GetLawyerTask();
					getLawyerTask.execute(model.OwnerLawyerID);
				}
			}
		}
	}

	public int TaskID;
	/**
	 * Prefers the int extra and falls back to a numeric string extra, for example "57" becomes 57.
	 * The parsed value is written back as an int extra so later reads find it directly. A
	 * non-numeric string makes Integer.valueOf throw.
	 */
	public int getTaskID()
	{
		Intent intent = getIntent();
		int i = intent.getIntExtra("TaskID", 0);
		PageIndex = intent.getIntExtra("PageIndex", 0);
		if(i < 1)
		{
			String s = intent.getStringExtra("TaskID");
			if(!TextUtils.isEmpty(s))
			{
				i = Integer.valueOf(s);
				intent.putExtra("TaskID", i);
			}
		}
		Fetch.Debug(TAG, "TaskID=" + i);
		return i;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Fetch.Debug(TAG, "onStart");
		// Rebinds on every start, since fragments may only be attached by now.
		setModel(model);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Fetch.Debug(TAG, "onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// TaskTag holds this TaskID only while the screen is in the foreground. onPause removes
		// it.
		app.HashData.put("TaskTag", TaskID);
		Fetch.Debug(TAG, "onResume");
	}
	
	@Override
	protected void onPause(){
		super.onPause();		
		MobclickAgent.onPause(this);
		Fetch.Debug(TAG, "onPause");
		app.HashData.remove("TaskTag");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Fetch.Debug(TAG, "onStop");
	}

	@Override
	protected void onDestroy() {
		// Clears the order's new-message mark and tells the application before tearing down. Open
		// dialogs are dismissed so none outlive the window.
		task.SetNewMsg(TaskID, 0);
		app.SendMessage(2, 3003); 
		if(toast != null)
		toast.cancel();
		if(loading != null && loading.isShowing())
		loading.dismiss();
		if(alert != null && alert.isShowing())
		alert.dismiss();
		if(dialog != null && dialog.isShowing())
		dialog.dismiss();
		app.removeHandler(2, TaskID + 10307);
		super.onDestroy();
	}
	
	public void ShowLoading(boolean Visible)
	{
		if(Visible)
		loading.show();
		else
		loading.dismiss();
	}
	
    @Override
    protected int supplyTabs(List<TabInfo> tabs) {
        tabs.add(new TabInfo(0, getString(R.string.task_detail_tabs_title_orderdetail), TaskInfo_Base.class));//订单详情
        tabs.add(new TabInfo(1, getString(R.string.task_detail_tabs_title_dashboard), TaskInfo_Dashboard.class));//交流
        tabs.add(new TabInfo(2, getString(R.string.task_detail_tabs_title_log), TaskInfo_Log.class));//订单日志
        // The returned value is the tab to show first, taken from PageIndex.
        return PageIndex;
    }

	@Override
	protected void onCreated() {
		
	}
	
	private MyApplication app;
	private ChatMessage chatMessage;
	private Task task;
	private ETaskInfo model;
	private LoadingDialog loading;
	private ConfirmCompleteTask confirmCompleteTask;
	private GetLawyerTask getLawyerTask;
	private ELawyer lawyerinfo;
	private EUserInfo lawyerUserInfo;
	private Lawyer lawyer;
	private Column column;
	private UserInfo userinfo;
	private GetLawyerUserInfoTask getLawyerUserInfoTask;
	private TipsToast toast;
	private CustomDialog dialog;
	public void LoadItem()
	{
		ETaskInfo model = task.getItemLocal(TaskID);
		setModel(model);
	}
	
	/**
	 * Starts at 1 in onCreate so the first GetRemoteItem also asks for chat messages. A successful
	 * reply resets it to 0, so later calls fetch only the order.
	 */
	private int ismsgs = 0;
	public void GetRemoteItem()
	{
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("TaskID", TaskID);
		params.put("Method", "GetItem");
		params.put("ismsgs",ismsgs);//需要取出聊天信息
		HttpHelper.post("Task", true, "",params, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(int arg0, Header[] arg1,
					byte[] arg2, Throwable arg3) {
				loading.dismiss();
				toast.setText("获取失败");
				toast.setIcon(R.drawable.tips_error);
				toast.show();
			}
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				loading.dismiss();
				ismsgs = 0;
				EMessage msg = null;
				String res = new String(arg2);
				Fetch.Debug(TAG, res);
				try {
					JSONObject json = new JSONObject(res);
					if(json != null)
					{
						msg = new EMessage(json);
						if(msg.Code == 0){
						try{
						JSONArray arr = (JSONArray) json.get("taskmsgs");
						Helper.Debug("TaskDetails_msg", "taskmsgs.length:"+arr.length());
						// Adds only messages with an id of at least 1 that are not yet stored, so
						// repeated fetches do not duplicate chat history.
						for(int i=0;i<arr.length();i++){
						EChatMessage chartmsg = new EChatMessage(arr.getJSONObject(i));
						if(chartmsg != null && chartmsg.MessageID >= 1 && !chatMessage.Exists(chartmsg.MessageID))
						chatMessage.Add(chartmsg);
						}
						}catch(JSONException ex)
		                {
			             ex.printStackTrace();
                        }
						ETaskInfo model = new ETaskInfo(json);
						// A reply for a different TaskID is ignored.
						if(model != null && model.TaskID == TaskID)
						{
							task.Insert(model);
							setModel(model);
						}
						}
					}
				} catch (JSONException e) {
					// Bad JSON is treated as a failure with code 500, so the toast below shows and
					// the screen closes.
					e.printStackTrace();
					msg = new EMessage();
					msg.Code = 500;
					msg.Message = "获取失败";
				}
				if(msg != null && msg.Code != 0)
				{
					// Any non-zero code closes the screen. Code 404 also deletes the local row and
					// sets result 10701 for the caller.
					if(msg.Code == 404)
					{
						task.DeleteItem("","TaskID=" + TaskID);
						setResult(10701);
					}
					toast.setText(msg.Message);
					toast.setIcon(R.drawable.tips_error);
					toast.show();
					finish();
				}
				
			}
		});
	}

	public String statusText(ETaskInfo model){
		String statusText = "等待受理";
		int Status = model.Status;
		// Tests run from the highest bit down, and the first match wins. If bit 0x400 is missing,
		// the order reads as awaiting payment whatever else is set. For example, 1024 + 32 + 8 =
		// 1064 gives completed, because 32 is checked before 8.
		if((Status | 0x400) != Status)
			statusText = "待支付";
		else if((Status | 256) == Status)
			statusText = "订单超时";
		else if((Status | 128) == Status)
			statusText = "申诉中";
		else if((Status | 64) == Status)
			statusText = "已取消";
		else if((Status | 32) == Status)
			statusText = "已完成";
		else if((Status | 16) == Status)
			statusText = "待确认";
		else if((Status | 8) == Status)
			statusText = "处理中";
		else if((Status | 4) == Status)
			statusText = "已受理";
		else if((Status | 2) == Status)
			statusText = "待受理";
		// A processing order whose service time has run out is shown as ended instead.
		if("处理中".equals(statusText) && (Status | 0x400) == Status && (Status | 8) == Status && model.AcceptTime != null){//处理中
			if(isEndTime(model)){
			statusText = "本次服务已结束";
			}
		}
		return statusText;
	}
	
	//服务时间是否已结束
	public boolean isEndTime(ETaskInfo model){
		boolean isEnd = false;
		if(appinfo.ServiceTimeout >= 1){
		if(model.ProductID > 0){
		if(model.TaskBeginTime != null){
		int _end = appinfo.ServiceTimeout * 1000 * 60;//毫秒
		Date EndTime = new Date(model.TaskBeginTime.getTime() + _end);
		if(EndTime.getTime() <= System.currentTimeMillis())//可以结束了
		{
		 isEnd = true;
		}}
		}else{
		if(model.AcceptTime != null){
		int _end = appinfo.ServiceTimeout * 1000 * 60;//毫秒
		Date EndTime = new Date(model.AcceptTime.getTime() + _end);
		if(EndTime.getTime() <= System.currentTimeMillis())//可以结束了
		{
		 isEnd = true;
		}	
		}
		}
		}
		return isEnd;
	}
	
	/**
	 * Bit set of reminders already shown: 4 for accepted, 16 for confirmation, 256 for timeout.
	 */
	private int Remind = 0;
	private TaskHandler taskHandler = new TaskHandler(this);
	private Alert alert;
	/**
	 * Holds the activity through a WeakReference so a queued message does not keep a destroyed
	 * screen alive. It acts only on messages whose TaskID matches and ignores any error.
	 */
	static class TaskHandler extends Handler
	{
		WeakReference<TaskDetailsActivity> mActivity;
		TaskHandler(TaskDetailsActivity activity)
		{
			mActivity = new WeakReference<TaskDetailsActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
			TaskDetailsActivity activity = mActivity.get();
			if(activity != null)
			{
				Bundle bun = msg.getData();
				if(bun.get("Method") != null && bun.getInt("TaskID") == activity.TaskID)
				{
					int Method = bun.getInt("Method");
					Fetch.Debug("TaskDetails", "收到消息" + Method);
					switch(Method)
					{
					// Reloads from the local store rather than the network.
					case 3006://订单更新
						activity.LoadItem();
						break;
					}
				}
			}
			}catch(Exception ex){ex.printStackTrace();}
		}
	}
	
	/**
	 * Before InitApi has run, response is null and an empty Response is used. Each getCustom call
	 * then receives the built-in text as its second argument.
	 */
	public String getTipText(ETaskInfo model){  
        String Text = "";
        if(response == null)
        response = new Response();
        if((model.Status | 2) == model.Status)
           Text = response.getCustom("personal_freeconsult_statustext_2", "订单已提交，请等待受理。");
        else if((model.Status | 4) == model.Status){
        		if(model.ProductID > 0 || model.Kind == 2){
        		Text = "您现在可以与律师交流了.";
        		}else
                Text = response.getCustom("personal_freeconsult_statustext_4", String.format("律伴会在%1$s分钟内与您联系.", appinfo.ProcessTimeout));
        }else if((model.Status | 32) == model.Status && (model.Status | 8192) != model.Status)
        		Text = response.getCustom("personal_freeconsult_confirmtext", "订单已完成，请对本次服务进行评价。");
        else if((model.Status | 32) == model.Status && (model.Status | 8192) == model.Status)
        Text = response.getCustom("personal_freeconsult_statustext_32", "订单已完成，感谢您的支持。");
        else if((model.Status | 16) == model.Status)//待确认
        Text = response.getCustom("personal_freeconsult_statustext_16", "订单已处理完成，请对本次服务进行确认。");
        else if((model.Status | 8) == model.Status){//处理中
        	if(isEndTime(model))
            Text = "本次服务已结束";
        	else
        	Text = response.getCustom("personal_freeconsult_statustext_8", "律伴正在处理您的订单");
        }
        return  Text;
    }
	
    public String getColumnName(int ColumnID){
        return column.getTitle(ColumnID);    
    }
    
    /**
     * Runs the old-protocol call-made update on a new thread, off the UI thread.
     */
    public void SetProcessing()
    {//设置用户已电话联系属性
		new Thread()
		{
			public void run()
			{
				task.SetProcessing(TaskID,model.UserID,0);
			}
		}.start();
    }
    
    public HttpUtils httpUtils;
	public Response response;
	/**
	 * Keys missing from apis are ignored without any call.
	 */
	public void toApi(String url,ResponseHandler hander){
		  Helper.Debug(TAG, "GOTO "+url);
		  if(apis.containsKey(url))
		  {
		  String ApiUri = apis.get(url).getUri();
		  GoTo(ApiUri, hander);
		  }
	}
    
    /**
     * Returns the alert unshown, so the caller must show it. The left button places a call to the
     * number, then records the call through the new endpoint or SetProcessing.
     */
    public Alert CallLawyer(final String phone,String title,String body){
		alert = Alert.create(this, TextUtils.isEmpty(title)?getString(R.string.making_calls_title):title,
				Html.fromHtml(TextUtils.isEmpty(body)?String.format(getString(R.string.making_calls), phone):body), 
				false, new Alert.OnClickListener(){	
		@Override
		public void onLeftClick(Alert sender, View v) {
			sender.dismiss();
			Intent phoneIntent = new Intent("android.intent.action.CALL",Uri.parse("tel:" + phone));  
		    //启动  
			startActivity(phoneIntent); 
		    if(app.isNewVersion()){
		    httpUtils.get(apis.get("personal_freeconsult_process_docalltel"),null,null);	
		    }else{
		    SetProcessing();
		    }
		}
		@Override
		public void onRightClick(Alert sender, View v) {
			sender.dismiss();
		}
	});
	return alert;
	}
	
	public class BackAction extends ActionBar.AbstractAction
	{
	public BackAction()
	{
		super(R.drawable.arrow_left);
	}
	
	@Override
	public void performAction(View view) {
		finish();
	}
	}
	
	/**
	 * Each task clears its field in onPostExecute and onCancelled, which re-enables the null
	 * checks that limit work to one task at a time.
	 */
	private class GetLawyerTask extends AsyncTask<Integer, Void, Boolean>
	{
		ELawyer data = null;
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			try{
				data = lawyer.getRemoteItem(params[0]);
				if(data != null) return true;
			}catch(Exception ex){ ex.printStackTrace(); }
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			getLawyerTask = null;
			if(result)
			{
				lawyerinfo = data;
				// After a remote lawyer fetch, the matching user info is read only from the local
				// store.
				lawyerUserInfo = userinfo.getItem(model.OwnerLawyerID);
			}
		}

		@Override
		protected void onCancelled() {
			getLawyerTask = null;
		}
	}
	
	private class GetLawyerUserInfoTask extends AsyncTask<Integer, Void, Boolean>
	{
		EUserInfo data = null;
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			try{
				data = userinfo.getRemoteItem(params[0]);
				if(data != null) return true;
			}catch(Exception ex){ ex.printStackTrace(); }
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			getLawyerUserInfoTask = null;
			if(result)
			{
				lawyerUserInfo = data;
				userinfo.Insert(data);
			}
		}

		@Override
		protected void onCancelled() {
			getLawyerUserInfoTask = null;
		}
	}
	
	private class SetTimeoutTask extends AsyncTask<Integer, Void, Boolean>
	{
		EMessage msg = null;
		@Override
		protected Boolean doInBackground(Integer... params) {
			try{		
				// Returns true whenever the call finishes without throwing. Success on screen is
				// decided by msg.Code 200 in onPostExecute.
				msg = task.SetTimeout(TaskID,app.getUserID(),params[0]);
				return true;
			}catch(Exception ex){ msg = new EMessage();msg.Code = 500;msg.Message = ex.getMessage();}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			setTimeoutTask = null;
			ShowLoading(false);
			if(msg.Code == 200){
			 LoadItem();
			}else{
			toast.setText(msg.Message);
			toast.setIcon(R.drawable.tips_error);
			toast.show();					
			}
		}
		@Override
		protected void onCancelled() {
			setTimeoutTask = null;
		}
	}
	
	private class ConfirmCompleteTask extends AsyncTask<Void, Void, Boolean>
	{
		EMessage msg;
		float Rating;//打分
		String Remark;//评语
		
		public ConfirmCompleteTask(float rating,String remark)
		{
			this.Rating = rating;
			this.Remark = remark;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				// Any exception becomes a code-500 message carrying the exception text.
				msg = task.doConfirmComplete(TaskID,model.UserID,Rating,Remark);
				return true;
			}catch(Exception ex){ msg = new EMessage(); msg.Code = 500; msg.Message = ex.getMessage();}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			confirmCompleteTask = null;
			alert.dismiss();
			showMessage(msg.Message);
			ShowLoading(false);
			if(msg.Code == 200){
				// On success, msg.ItemID holds the new status, which is saved locally together
				// with the rating.
				task.SetStatus(TaskID,msg.ItemID,Rating);
				model.Rating = Rating;
				model.Status = msg.ItemID;
				ReDataBind();
			}	
		}
	}
}
