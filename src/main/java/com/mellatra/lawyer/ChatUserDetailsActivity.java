/*
 * Shows another user's profile and offers friend actions for that user. onCreate reads either a
 * numeric UserID or a CellPhone extra from the intent. The ID path binds cached user and lawyer
 * records and refreshes from the server when a record is missing or stale. The phone path only
 * shows a name and an SMS invite button. Each DataBind overload toggles the shared ViewHolder
 * buttons, and the add, agree and reject buttons run background tasks that share one progress
 * dialog and reload the profile when they finish.
 */
package com.mellatra.lawyer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.UserInfo;
import com.mellatra.model.EFriend;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatUserDetailsActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * ID of the profile being shown. It stays 0 on the phone path and is updated by each
	 * successful user bind, so the button handlers and the head-image click act on the latest
	 * value.
	 */
	private int PeerUserID = 0;
	public ImageLoader imageLoader = ImageLoader.getInstance();

	private Dialog dialog;
	
	private UserInfo userinfo;
	private Lawyer lawyer;
	private Friend friend;
	private LoadingDialog loading;

	/**
	 * Set only by the phone-number path; the invite button builds its smsto: address from it.
	 */
	private String CellPhone;
	/**
	 * Built in onCreate after setContentView, since its constructor looks the views up in that
	 * layout.
	 */
	private ViewHolder viewHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_friend_details);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(getString(R.string.chat_details));

		loading=new LoadingDialog(this);
		Intent intent = getIntent();
		// Shown before loading starts; the LoadData paths or the network callbacks dismiss it.
		loading.show();
		userinfo=UserInfo.getInstance(this);
		lawyer=Lawyer.getInstance(this);
		friend=new Friend(this);
		viewHolder=new ViewHolder();

		viewHolder.doAdd.setOnClickListener(this);
		viewHolder.doAgree.setOnClickListener(this);
		viewHolder.doReject.setOnClickListener(this);
		viewHolder.doSendMessage.setOnClickListener(this);
		viewHolder.doInvite.setOnClickListener(this);

		// A positive UserID takes precedence; the phone number is read only when the ID extra is
		// absent or not positive.
		PeerUserID = intent.getIntExtra("UserID", 0);
		if (PeerUserID > 0) {
			LoadData(PeerUserID);
		} else {
			String CellPhone=intent.getStringExtra("CellPhone");
			if (!TextUtils.isEmpty(CellPhone)) {
				LoadData(CellPhone);
			}
		}


	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the loading dialog from outliving the activity while a request is
		// still pending.
		if (loading != null && loading.isShowing())
			loading.dismiss();
		super.onDestroy();
	}

	/**
	 * Phone-only profile: every action button and the lawyer section are hidden, then only the
	 * invite button is shown, with the name taken from the intent's Name extra. Nothing is
	 * fetched, so the loading dialog is closed at once.
	 */
	private void LoadData(String CellPhone) {
		viewHolder.doAdd.setVisibility(View.GONE);
		viewHolder.doAgree.setVisibility(View.GONE);
		viewHolder.doReject.setVisibility(View.GONE);
		viewHolder.doSendMessage.setVisibility(View.GONE);
		viewHolder.doInvite.setVisibility(View.GONE);
		viewHolder.law_info.setVisibility(View.GONE);

		this.CellPhone=CellPhone;
		// Clears any gender icon, since there is no user record to pick one from.
		viewHolder.tvNickName.setCompoundDrawables(null, null, null, null);

		viewHolder.tvNickName.setText(getIntent().getStringExtra("Name"));

		viewHolder.tvAccount.setText(" 手机号码:" + CellPhone);
		viewHolder.tvArea.setVisibility(View.GONE);
		viewHolder.doAdd.setVisibility(View.GONE);
		viewHolder.doInvite.setVisibility(View.VISIBLE);
		loading.dismiss();
	}

	/**
	 * Hides all action buttons first so that the binds that follow decide which ones reappear. A
	 * missing cached user goes straight to the server. A cached user is shown immediately and
	 * refreshed only when stale, and in that case the network callbacks close the loading dialog.
	 */
	private void LoadData(int uid) {
		viewHolder.doAdd.setVisibility(View.GONE);
		viewHolder.doAgree.setVisibility(View.GONE);
		viewHolder.doReject.setVisibility(View.GONE);
		viewHolder.doSendMessage.setVisibility(View.GONE);
		viewHolder.doInvite.setVisibility(View.GONE);

		EUserInfo user = userinfo.getItem(uid);
		if(user==null) {
			GetRemoteItem(uid);
		}else{
			DataBind(user);
			// refresh from the server when the cached copy is older than 5 minutes
			if(TimeHelper.getDate().getTime()- user.LastUpdated.getTime()>300000){
				GetRemoteItem(uid);
			}else{
				loading.dismiss();
			}
		}
		PeerUserID=uid;
		// The cached lawyer record, if any, is bound after the user, so its button choices apply
		// on top.
		ELawyer law=lawyer.getItem(uid);
		if(law!=null){
			DataBind(law);
		}
	}

	/**
	 * Asks the server for the info of the given userid. The reply may carry a Lawyer object, a
	 * UserInfo object or both; each is bound to the screen and written to its local cache when its
	 * UserID is positive. The Lawyer part is handled first. Bad JSON is only printed, and both
	 * success and failure close the loading dialog.
	 */
	public void GetRemoteItem(final int uid) {

		RequestParams params=new RequestParams();
		params.put("userid",uid);
		HttpHelper.invoke("lawyer", "getinfo", true,"",params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				String res=new String(bytes);
				try{
					JSONObject json=new JSONObject(res);
					if(json!=null){
						if(!json.isNull("Lawyer")){
							ELawyer model=new ELawyer(json.getJSONObject("Lawyer"));
							DataBind(model);
							if(model!=null&&model.UserID>0){
								lawyer.Insert(model);
							}
						}
						if(!json.isNull("UserInfo")){
							EUserInfo model=new EUserInfo(json.getJSONObject("UserInfo"));
							DataBind(model);
							if(model!=null&&model.UserID>0){
								userinfo.Insert(model);
							}
						}
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
				loading.dismiss();
			}
			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				loading.dismiss();
			}
		} );
	}

	/**
	 * Fills the name, account, gender icon, area and head image from a user record. A null record
	 * or a UserID below 1 counts as a missing user: a message is shown, a 404 EMessage is handed
	 * to friend.AnalyzeFailure with both IDs, and the activity closes.
	 */
	private void DataBind(EUserInfo model) {
		if(model!=null&&model.UserID>=1){
			PeerUserID=model.UserID;
			viewHolder.tvNickName.setText(model.RealName);
			viewHolder.tvAccount
					.setText(String.format(
							getString(R.string.account_format),
							userinfo.getUserID(model)));

			// Gender 1 selects the man icon; any other value, including 0, selects the woman icon.
			int Gender=model.Gender;//性别
			Drawable drawable = getResources().getDrawable(
					(Gender == 1) ? R.drawable.icon_man
							: R.drawable.icon_woman);
			// setCompoundDrawables draws each drawable within its own bounds, so they are fixed to
			// 32 by 32 first.
			drawable.setBounds(0, 0, 32, 32);
			viewHolder.tvNickName.setCompoundDrawables(null, null, drawable,
					null);

			viewHolder.tvArea.setText(String.format("%1$s %2$s",
					model.Province, model.City));
			FriendUserID=model.UserID;
			imageLoader.displayImage(
					Config.getUserFaceUrl(PeerUserID),
					viewHolder.ivHead, HeadOptions);
			// No add or message buttons are shown when the profile's ID equals app.getUserID().
			if(app.getUserID()==model.UserID) {
				viewHolder.doAdd.setVisibility(View.GONE);
				viewHolder.doSendMessage.setVisibility(View.GONE);
			}
		}else{
			showMessage("用户不存在");
			friend.AnalyzeFailure(new EMessage(404) , app.getUserID(), PeerUserID);
			finish();
		}
	}

	/**
	 * Chooses the friend buttons from the relation record. With no record, add is offered unless
	 * the peer is app.getUserID(). A record with bit value 2 set in Status hides add. Otherwise,
	 * if the record's PeerUserID is app.getUserID(), agree and reject appear instead of add; in
	 * the remaining case add stays visible.
	 */
	private void DataBind(EFriend _friend) {
		if (_friend == null) {
			if (app.getUserID() != PeerUserID)
				viewHolder.doAdd.setVisibility(View.VISIBLE);
		} else {
			// True only when bit value 2 is set: Status 3 gives 3|2 = 3, a match, while Status 1
			// gives 1|2 = 3, no match.
			if ((_friend.Status | 2) == _friend.Status) {
				viewHolder.doAdd.setVisibility(View.GONE);
			} else {
				if (_friend.PeerUserID == app.getUserID()) {
					viewHolder.doAdd.setVisibility(View.GONE);
					viewHolder.doAgree.setVisibility(View.VISIBLE);
					viewHolder.doReject.setVisibility(View.VISIBLE);
				} else {
					Date date = new Date(System.currentTimeMillis());
					// A record updated less than 300000 ms (5 minutes) ago leaves add visible but
					// disabled. At 299000 ms the button is disabled; at 301000 ms its enabled
					// state is left as it was.
					if (date.getTime() - _friend.Updated.getTime() < 300000) {
						viewHolder.doAdd.setEnabled(false);
					}
					viewHolder.doAdd.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Shows the lawyer section: firm, fields from ColumnIds, important cases, lawyer type and work
	 * age. The profession line and the case block are hidden when their text is empty. It then
	 * looks up the friend relation between app.getUserID() and the lawyer, falling back to the
	 * verify record, and passes the result, possibly null, to the friend binder.
	 */
	private void DataBind(ELawyer model) {
		if (model == null) {
			viewHolder.llLawfirm.setVisibility(View.GONE);
			viewHolder.law_info.setVisibility(View.GONE);
		} else {
			// The message button appears only for a lawyer other than app.getUserID().
			viewHolder.doSendMessage.setVisibility(app.getUserID() != model.UserID ? View.VISIBLE : View.GONE);
			viewHolder.law_info.setVisibility(View.VISIBLE);
			viewHolder.llLawfirm.setVisibility(View.VISIBLE);
			viewHolder.tvLawfirm.setText(model.LawFirmName);

			if( TextUtils.isEmpty(model.ColumnIds)){
				viewHolder.tv_law_profession.setVisibility(View.GONE);
			}else{
				viewHolder.tv_law_profession
						.setText(lawyer.getColumnNames(model.ColumnIds,""));
				viewHolder.tv_law_profession.setVisibility(View.VISIBLE);
			}
			if( TextUtils.isEmpty(model.ImportantCase)){
				viewHolder.ll_law_important_case.setVisibility(View.GONE);
			}else{
				viewHolder.tv_law_important_case.setText(model.ImportantCase);
				viewHolder.ll_law_important_case.setVisibility(View.VISIBLE);
			}

			viewHolder.tv_law_type.setText(lawyer.getLawyerType(model.LawyerLevel));
			viewHolder.tv_law_workage.setText(lawyer.getWorkAge(model.WorkAge));

			EFriend _friend=friend.getItem(app.getUserID(), model.UserID);
			if(_friend==null){
				_friend=  friend.getVerifyItem(app.getUserID(),model.UserID);
			}
			DataBind(_friend);

		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the view ID: add, agree and reject start their tasks, while invite and
		// send-message start other activities.
		switch (v.getId()) {
		case R.id.doAdd:
			doAdd();
			break;
			case R.id.doInvite:
				// Opens the SMS composer addressed to CellPhone, with a preset body ending in
				// app.getUserID().
				Uri smsToUri=Uri.parse("smsto:"+CellPhone);
				Intent intent=new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body","分享一款法律服务产品(律伴)给亲,用后感:海量精细行业划分客户资源和各领域专业律师,值得看看.下载地址:http://download.example/downlawyer/ 记得安装后加我的律伴号："+app.getUserID());
				startActivity(intent);
				break;
		case R.id.doAgree:
			doAgree();
			break;
		case R.id.doReject:
			doReject();
			break;
		case R.id.doSendMessage:
			// The chat screen gets the peer ID and the name currently displayed.
			startActivity(new Intent(this, ChatDialogActivity.class).putExtra("DestUserID", PeerUserID)
					.putExtra("DestUserName", viewHolder.tvNickName.getText().toString()));
			break;
		}
	}

	/**
	 * Non-null while an accept is running; doAgree ignores taps until onPostExecute clears it.
	 */
	private AcceptTask acceptTask = null;

	private void doAgree() {
		if (acceptTask == null) {
			// All three actions store their progress dialog in the one shared dialog field, which
			// each task cancels when it completes.
			dialog = ProgressDialog.show(this, null,
					getString(R.string.chat_friend_send_request));
			acceptTask = new AcceptTask();
			acceptTask.execute();
		}
	}

	/**
	 * Non-null while a reject is running, which blocks repeat taps.
	 */
	private RejectTask rejectTask;

	private void doReject() {
		if (rejectTask == null) {
			dialog = ProgressDialog.show(this, null,
					getString(R.string.chat_friend_send_request));
			rejectTask = new RejectTask();
			rejectTask.execute();
		}
	}

	/**
	 * Non-null while an add is running, which blocks repeat taps.
	 */
	private AddTask addTask = null;

	private void doAdd() {
		if (addTask == null) {
			dialog = ProgressDialog.show(this, null,
					getString(R.string.chat_friend_send_request));
			addTask = new AddTask();
			addTask.execute();
		}
	}

	/**
	 * Runs friend.doAccept off the UI thread; a null reply counts as failure and leaves the screen
	 * untouched. On a reply, any code other than 200 goes to friend.AnalyzeFailure, the message
	 * text is shown, and the profile is reloaded to refresh the buttons.
	 */
	public class AcceptTask extends AsyncTask<Void, Void, Boolean> {
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... arg0) {
			msg = friend.doAccept(app.getUserID(), PeerUserID);
			return msg != null ? true : false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Cleared first so that another tap can start a new task.
			acceptTask = null;
			if (dialog != null)
				dialog.cancel();
			if (result) {
				if (msg.Code != 200)
					friend.AnalyzeFailure(msg, app.getUserID(), PeerUserID);
				showMessage(msg.Message);
				LoadData(PeerUserID);
			}
		}

	}

	/**
	 * Same flow as AcceptTask but with friend.doAdd, and no message is shown.
	 */
	public class AddTask extends AsyncTask<Void, Void, Boolean> {
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... arg0) {
			msg= friend.doAdd(app.getUserID(), PeerUserID);
			return msg != null ? true : false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			addTask = null;
			if (dialog != null)
				dialog.cancel();
			if (result) {
				if (msg.Code != 200)
					friend.AnalyzeFailure(msg, app.getUserID(), PeerUserID);
				LoadData(PeerUserID);
				// Disabled after the reload so the add button stays greyed whatever the rebind
				// shows.
				viewHolder.doAdd.setEnabled(false);
			}
		}

	}



	/**
	 * Same flow with friend.doReject; the reply text is not shown.
	 */
	public class RejectTask extends AsyncTask<Void, Void, Boolean> {
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... arg0) {
			msg= friend.doReject(app.getUserID(), PeerUserID);
			return msg != null ? true : false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			rejectTask = null;
			if (dialog != null)
				dialog.cancel();
			if (result) {
				if (msg.Code != 200)
					friend.AnalyzeFailure(msg, app.getUserID(), PeerUserID);
				LoadData(PeerUserID);
			}
		}

	}

	/**
	 * Looks up every view once from the layout set in onCreate, so it must be built after
	 * setContentView. It starts with the lawyer section hidden.
	 */
	class ViewHolder {
		public ImageView ivHead;
		public TextView tvNickName;
		public TextView tvAccount;
		public TextView tvArea;
		public LinearLayout llLawfirm;
		public TextView tvLawfirm;
		public Button doAdd, doAgree, doReject, doSendMessage,doInvite;
		public TextView tv_law_workage;
		public TextView tv_law_type;
		public TextView tv_law_profession;
		public TextView tv_law_important_case;
		public View law_info;
		public View ll_law_important_case;
		public ViewHolder(){
			ivHead = (ImageView) findViewById(R.id.iv_head);
			tvNickName = (TextView) findViewById(R.id.tv_nickname);
			tvAccount = (TextView) findViewById(R.id.tv_account);
			tvArea = (TextView) findViewById(R.id.tv_area);
			tvLawfirm = (TextView) findViewById(R.id.tv_lawfirm);
			llLawfirm = (LinearLayout) findViewById(R.id.ll_lawfirm);
			doAdd = (Button) findViewById(R.id.doAdd);
			doAgree = (Button) findViewById(R.id.doAgree);
			doReject = (Button) findViewById(R.id.doReject);
			doSendMessage = (Button) findViewById(R.id.doSendMessage);
			doInvite=(Button) findViewById(R.id.doInvite);
			tv_law_workage=(TextView) findViewById(R.id.tv_law_workage);
			tv_law_type=(TextView) findViewById(R.id.tv_law_type);
			tv_law_profession=(TextView) findViewById(R.id.tv_law_profession);
			tv_law_important_case=(TextView) findViewById(R.id.tv_law_important_case);
			ll_law_important_case=findViewById(R.id.ll_law_important_case);
			law_info=(View) findViewById(R.id.law_info);
			law_info.setVisibility(View.GONE);
			// Tapping the head opens ShowPicturesActivity with a one-item list holding the large
			// face URL for PeerUserID, as read at tap time.
			ivHead.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<String> data = new ArrayList<>();
					data.add(Config.getUserFaceBigUrl(PeerUserID));
					Intent intent = new Intent(ChatUserDetailsActivity.this,
							ShowPicturesActivity.class);
					intent.putExtra("items",
							(Serializable) data);
					startActivity(intent);
				}
			});
		}
	}

	private int FriendUserID;
}
