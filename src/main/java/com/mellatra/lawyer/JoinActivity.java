/*
 * Registers a user account from a form with a cell phone number, password, password confirmation,
 * an optional referrer id and an optional SMS code. The SMS button checks the phone number and
 * asks the server's sms endpoint for a code. It keeps the code the server returns and starts a
 * Timer whose ticks reach timeHandler, which counts down on the button label. attemptJoin
 * validates the form, compares the typed code with the stored one, and then sends one of two
 * requests depending on app.isNewVersion(): an HttpUtils GET to doregister behind a LoadingDialog,
 * or HttpHelper.doInvoke Account/Join behind showProgress. On a 200 reply both paths store the
 * user id, open UserInfoActivity, set RESULT_OK and finish.
 */
package com.mellatra.lawyer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.SystemInfo;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.Power;
import com.mellatra.utils.SignHelper;
import com.mellatra.utils.Utils;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**用户注册
 */
public class JoinActivity extends BaseActivity{

	/**
	 * Checked by attemptJoin's early return and reset to null by UserJoinTask's onPostExecute and
	 * onCancelled.
	 */
	private UserJoinTask mJoinTask = null;
	/**
	 * True from when the doregister request is sent until its onSuccess, onFailure or onNext runs,
	 * so repeated taps cannot send a second request; the Account/Join path never sets it.
	 */
	private boolean mJoining = false;
	
	private View mJoinFormView;
	private View mJoinStatusView;
	private TextView mJoinStatusMessageView;
	private EditText mCellPhoneView;
	private EditText mPasswordView;
	private EditText mRePasswordView;
	/**
	 * Optional id sent as pmid on the new path (replaced by "0" when blank) and as f_pm_id with
	 * its raw text on the other paths.
	 */
	private EditText et_f_pm_id;
	/**
	 * Row holding the SMS code field and button; its visibility, set from the reg_sms config in
	 * onCreate, decides whether attemptJoin checks the code at all.
	 */
	private View ll_sms;
	private EditText et_sms;
	private Button btn_getsms;
	private Context context;
	private LoadingDialog loading;
	private HttpUtils httpUtils;
	private SystemInfo systeminfo = SystemInfo.getInstance(this);
	
	@SuppressLint("HandlerLeak")
	Handler timeHandler=new Handler() { 
	      @Override 
	      public void handleMessage(Message msg) { 
	        if(time<=0){
	          btn_getsms.setText("获取验证码"); 
	          btn_getsms.setEnabled(true);
	          timer1.cancel();
	        }else{
	          // Post-decrement: the current value is shown first, then lowered for the next tick.
	          btn_getsms.setText(String.format("%1$ss后重试", time--)); 
	        } 
	      } 
	    };
	 /**
	  * Null until the first SMS request; every later request cancels it and replaces it.
	  */
	 private Timer timer1 ; 
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join);
		setTitle(R.string.text_user_join);
		context = this;
	    ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(getTitle());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		// Set up the join form.
		loading=new LoadingDialog(this);
		mJoinFormView = findViewById(R.id.join_form);
		mJoinStatusView = findViewById(R.id.join_status);
		mJoinStatusMessageView = (TextView) findViewById(R.id.join_status_message);
		mCellPhoneView = (EditText) findViewById(R.id.cellphone);
		mPasswordView = (EditText) findViewById(R.id.userpassword);
		mRePasswordView = (EditText) findViewById(R.id.repassword);	
		et_f_pm_id = (EditText)findViewById(R.id.et_f_pm_id);
		ll_sms=findViewById(R.id.ll_sms);
		et_sms=(EditText)findViewById(R.id.et_sms);
		btn_getsms=(Button)findViewById(R.id.btn_getsms);
		btn_getsms.setOnClickListener(getsms);
		
		httpUtils=HttpUtils.getInstance(this);
		findViewById(R.id.join_submit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						
						attemptJoin();
					}
				});

		// The SMS row is hidden only when the value is non-empty and not "true" in any case, so
		// "false" hides it while an empty value or "TRUE" shows it.
		String  reg_sms=app.getConfigValue("user_config_v1", "reg_sms");
		if (!TextUtils.isEmpty(reg_sms) && !reg_sms.equalsIgnoreCase("true")) {
			ll_sms.setVisibility(View.GONE);
		} else {
			ll_sms.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Runs the same two phone checks as attemptJoin, then restarts the countdown, disables the
	 * button and requests a code.
	 */
	private View.OnClickListener getsms=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if (TextUtils.isEmpty(mCellPhoneView.getText().toString())) {
				mCellPhoneView.setError(getString(R.string.error_cellphone_required));
				mCellPhoneView.requestFocus();
			} else if (!Fetch.isMobileNO(mCellPhoneView.getText().toString())) {
				mCellPhoneView.setError(getString(R.string.error_cellphone_format));
				mCellPhoneView.requestFocus();
			} else {
				// Reset before the new timer starts so the countdown begins at 60 even if an
				// earlier one was cut short by a failed request.
				time=60;
				v.setEnabled(false);
				getSmsService();
				// Without this, two timers would both post ticks and the label would drop two
				// seconds per second.
				if (timer1!=null) {
					timer1.cancel();
				}
				// Count down once per second on the button
				timer1=new Timer();
		        timer1.schedule(new TimerTask(){
		          public void run() { 
		            timeHandler.sendEmptyMessage(0);
		          }}, 1000,1000);
			}
			
		}
		
	};
	
	/**
	 * Code returned by a successful getcaptcha call; while it is null, equalsIgnoreCase returns
	 * false, so attemptJoin rejects any typed code until a code has arrived.
	 */
	private String smsValue;
	/**
	 * Seconds left on the button, reset by the click handler and lowered by timeHandler.
	 */
	private Integer time=60;
	/**
	 * On a 200 reply it shows the message and keeps smsValue; on any other code it shows the
	 * message, also marks the phone field when the code is 201, and ends the countdown at once so
	 * the user can retry.
	 */
	private void getSmsService(){
		RequestParams data = new RequestParams();
		data.put("cellPhone",  mCellPhoneView.getText().toString());
		data.put("timeStamp", System.currentTimeMillis());
		data.put("toLocal", true);
		data.put("apiKey", "YOUR_API_KEY");
		data.put("_NotSort", true);
		data.put("method", "getcaptcha");

		// The signature is computed over every other field before sign itself is added, so sign
		// must stay the last put.
		String sign=SignHelper.MakeSign(data, "");
		data.put("sign",sign);
		httpUtils.post("", Config.getApiUrl()+"sms", data, true, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String rawBody) {
				if (response.getCode() == 200) {
					showMessage(response.getMessage());
					smsValue=response.getCustom("smsValue","");
				} else {
					if (response.getCode()==201) {
						mCellPhoneView.setError(response.getMessage());
						mCellPhoneView.requestFocus();
					}
					showMessage(response.getMessage());
					btn_getsms.setText("获取验证码"); 
			          btn_getsms.setEnabled(true);
			          // Stops the countdown started by the click; time is not reset here because
			          // the next click sets it to 60.
			          timer1.cancel();
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Only on the new-version path, a GET for the register action is sent with no params and
		// no handler.
		if (app.isNewVersion()) {
			httpUtils.get("register",null, null);
		}
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog here keeps a request still in flight from leaving its window
		// attached to a destroyed activity.
		if(loading!=null && loading.isShowing())loading.dismiss();
	} 
	/**
	 * Attempts to register the account specified by the join form.
	 * If there are form errors (invalid cellphone, missing fields, etc.), the
	 * errors are presented and no actual join attempt is made.
	 */
	public void attemptJoin() {
		// Blocks a second submission while a UserJoinTask exists or a doregister request is
		// pending.
		if (mJoinTask != null || mJoining) {
			return;
		}

		String cellphone = mCellPhoneView.getText().toString();
		String password = mPasswordView.getText().toString();
		String repassword = mRePasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Validate the form fields.
		if (TextUtils.isEmpty(cellphone)) {
			mCellPhoneView.setError(getString(R.string.error_cellphone_required));
			focusView = mCellPhoneView;
			cancel = true;
		} else if (!Fetch.isMobileNO(cellphone)) {
			mCellPhoneView.setError(getString(R.string.error_cellphone_format));
			focusView = mCellPhoneView;
			cancel = true;
		} else if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(getString(R.string.error_password_required));
			focusView = mPasswordView;
			cancel = true;
		} else if (password.length() < 6) {
			mPasswordView.setError(String.format(
					getString(R.string.error_password_minlength), 6));
			focusView = mPasswordView;
			cancel = true;
		} else if (TextUtils.isEmpty(repassword)) {
			mRePasswordView.setError(getString(R.string.error_repassword_required));
			focusView = mRePasswordView;
			cancel = true;
		} else if(!password.equals(repassword)){
			mRePasswordView.setError(getString(R.string.error_repassword_nomatch));
			focusView = mRePasswordView;
			cancel = true;
		}
		
		// The SMS code is checked only after the field checks pass and only when the SMS row is
		// visible; the comparison ignores case.
		if (!cancel) {
			if (ll_sms.getVisibility()==View.VISIBLE) {
				if (TextUtils.isEmpty(et_sms.getText().toString())) {
					et_sms.setError("请输入手机短信验证码");
					focusView = et_sms;
					cancel = true;
				}	else if(!et_sms.getText().toString().equalsIgnoreCase(smsValue)){
					et_sms.setError("验证码不正确");
					focusView = et_sms;
					cancel = true;
				}
			}
		}
		
		// Every branch that sets cancel also sets focusView, so it is non-null here.
		if (cancel) {
			// There was an error; don't attempt join and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			
			if (app.isNewVersion()) {
				Helper.Debug(TAG,"新版注册");
				RequestParams data=new RequestParams();
				data.put("account", cellphone);
				data.put("password", password);
				data.put("userid", Utils.getGuestUserId(user_shp));
				data.put("pmid", TextUtils.isEmpty(et_f_pm_id.getText().toString())?"0":et_f_pm_id.getText().toString());
				data.put("deviceToken", systeminfo.getIMEI());
				data.put("appver", Helper.getPackageInfo(this).versionCode);
				// Set before the request is sent, so a tap made while waiting is turned away by
				// the guard above.
				mJoining = true;
				httpUtils.get("doregister",data, new ResponseHandler() {
					
					@Override
					public void onStart() {
						loading.setText("正在提交请求...");
						loading.show();
					}
					@Override
					public void onSuccess(Response response, String rawBody) {
						loading.dismiss();
						mJoining = false;
						if (response.getCode() == 200) {
							// Saves account, password, user id, role 11 and account type 3 with
							// commit, which writes before returning, so UserInfoActivity can read
							// them.
							EUserInfo model = new EUserInfo(response.getResult());
						
							user_shp.edit().putString("account", cellphone)
							.putString("password", password)
							.putInt("UserID", model.UserID)
							.putInt("UserRole", 11)
							.putInt("accountType", 3).commit();
							
							// The local user record is inserted only for a positive id; the
							// preferences and app.setUserID still get whatever id came back.
							if (model.UserID > 0 ) {
								userinfo.Insert(model);
							}
							showTips(R.drawable.tips_success, response.getMessage());
							app.setUserID(model.UserID);
							// Starts the profile screen, then reports RESULT_OK to the caller and
							// closes this screen.
							Intent intent=new Intent(getApplicationContext(),UserInfoActivity.class);
							startActivityForResult(intent,2);
							SendMessage(1, 1005);
							JoinActivity.this.setResult(RESULT_OK);
							finish();	
						} else {
							showTips(R.drawable.tips_error, response.getMessage());
						}
					}
					
					@Override
					public void onFailure(int code, Header[] headers, byte[] responseBody,
							Throwable error) {
						loading.dismiss();
						mJoining = false;
						showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
					}
	
					@Override
					public void onNext(Next next) {
						// Clears the flag so the form can be submitted again, and lets
						// httpUtils.doNext handle the next step.
						mJoining = false;
						httpUtils.doNext(next, null, null);
					}
				});	
			} else {
				// Older path: swaps the form for the status view instead of using the loading
				// dialog.
				showProgress(true);
				EUserInfo model = new EUserInfo();
				model.CellPhone = mCellPhoneView.getText().toString();
				
				com.loopj.android.http.RequestParams param = new com.loopj.android.http.RequestParams();
				
				// If conversion throws, param stays the empty instance created above, so the
				// fields put below are still sent.
				try {
					param = HttpHelper.toRequestParams(model, "");
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				
				param.put("AccountType", 3);
				param.put("UserType", Power.GetRightString(default_shp.getInt("UserType",0)));
				param.put("UserPassword", mPasswordView.getText().toString());
				param.put("MTToken", systeminfo.getIMEI());
				param.put("f_pm_id", et_f_pm_id.getText().toString());
				param.put("appver", Helper.getPackageInfo(this).versionCode);
				
				HttpHelper.doInvoke(Config.getApiUrl() + "Account", "Join", true, "CertificatePic,UserFace",param,
						new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
								// Logs the body if any and offers an Alert whose left button
								// re-runs attemptJoin; this path does not set mJoining, so the
								// guard lets the retry through.
								showProgress(false);

								String string = "";
								if (responseBody != null)
									string = new String(responseBody);
								Fetch.Debug("Join", string);

								Alert alert = Alert.create(context, "网络异常", "建议确认网络通畅后重试", false,
									new Alert.OnClickListener() {
										@Override
										public void onLeftClick(Alert sender, View v) {
											sender.dismiss();
											attemptJoin();
										}

										@Override
										public void onRightClick(Alert sender,
												View v) {
											sender.dismiss();
										}
									});
								alert.setLeftButtonText("重试");
								alert.show();
							}

							@SuppressLint("NewApi")
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								showProgress(false);
								// The body is parsed as an EMessage; a 200 code stores ItemID in
								// app, SpUtils and the UserInfo preferences, and a parse error
								// shows the network failure tip.
								String result = new String(responseBody);
								try {
									EMessage msg = new EMessage(new org.json.JSONObject(result));
									if (msg.Code == 200) {
										showTips(R.drawable.tips_success, msg.Message);
										app.setUserID(msg.ItemID);
										SpUtils.getInstance(JoinActivity.this).setUserid(msg.ItemID);
										
										Intent intent=new Intent(getApplicationContext(),UserInfoActivity.class);
										SharedPreferences user_shp = getSharedPreferences("UserInfo", MODE_PRIVATE);
										user_shp.edit().putInt("UserID", msg.ItemID)
										.putInt("UserRole", 11).commit();
										startActivityForResult(intent,2);
										SendMessage(1, 1005);
										JoinActivity.this.setResult(RESULT_OK);
										finish();
									} else {
										showTips(R.drawable.tips_error, msg.Message);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
								}
							}
						});
			}
		}
	}

	/**
	 * Shows the progress UI and hides the join form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Both views are made visible first so both fades can be seen; each end listener then
			// sets the final visibility, hiding the one faded out.
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			mJoinStatusView.setVisibility(View.VISIBLE);
			mJoinStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mJoinStatusView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			mJoinFormView.setVisibility(View.VISIBLE);
			mJoinFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mJoinFormView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mJoinStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mJoinFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Represents an asynchronous registration task.
	 */
	public class UserJoinTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by doInBackground; onPostExecute reads it only when the result is true, which
		 * happens only after the request and the JSON parse both succeed.
		 */
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String actionName = "Account";
				String method = "Join";
				
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("MTToken", systeminfo.getIMEI()));
				data.add(new BasicNameValuePair("CellPhone", mCellPhoneView.getText().toString()));
				data.add(new BasicNameValuePair("UserPassword", mPasswordView.getText().toString()));
				data.add(new BasicNameValuePair("f_pm_id",et_f_pm_id.getText().toString()));
				data.add(new BasicNameValuePair("AccountType", "3"));
				data.add(new BasicNameValuePair("UserType", Power.GetRightString(default_shp.getInt("UserType",0))));
				
				// Synchronous call on the background thread; any exception from the request or the
				// parse makes the result false, and nothing is shown.
				JSONObject result = new JSONObject(HttpHelper.invoke(actionName,method,true, data));
				msg = new EMessage(result);
			} catch (Exception e) {
				Log.e("Join", e.toString());
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Clears the task and restores the form first; for a parsed reply the message is shown
			// as a toast whatever its code, and a 200 code runs the same success steps as the
			// other paths.
			mJoinTask = null;
			showProgress(false);

			if (result) {
				Toast.makeText(getApplicationContext(),
						   msg.Message, Toast.LENGTH_SHORT).show();	
				if (msg.Code == 200) {
					app.setUserID(msg.ItemID);
					Intent intent=new Intent(getApplicationContext(),UserInfoActivity.class);
					SharedPreferences user_shp = getSharedPreferences("UserInfo", MODE_PRIVATE);
					user_shp.edit().putInt("UserID", msg.ItemID)
					.putInt("UserRole", 11).commit();
					startActivityForResult(intent,2);
					SendMessage(1, 1005);
					JoinActivity.this.setResult(RESULT_OK);
					finish();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Undoes the same state as onPostExecute, so a new join can start.
			mJoinTask = null;
			showProgress(false);
		}
	}
}
