/*
 * Shows the profile of a lawyer, built from a user record and a lawyer record, and gives buttons
 * to consult, open the space or shop, and view the certificate. onCreate picks one of two loading
 * paths. In the new-version path, a JSON body passed in the intent is parsed once, and its api
 * links are kept in apis for later navigation. In the older path, records are read from the local
 * UserInfo and Lawyer stores by user id, then refreshed from the "lawyer/getinfo" endpoint, or a
 * name and phone number alone are shown. Each path ends in the DataBind overloads, which fill the
 * views held by ViewHolder and set PeerUserID, PeerName and CertificateUrl, which the click
 * handlers read.
 */
package com.mellatra.userinfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellatra.Config;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Product;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawshop.DetailsActivity;
import com.mellatra.lawyer.BaseActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.ApplyActivity;
import com.mellatra.model.EFriend;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EProduct;
import com.mellatra.model.EUserInfo;
import com.mellatra.space.ListActivity;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.MyListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LawyerDetailsActivity extends BaseActivity implements View.OnClickListener {
	private UserInfo userinfo;
	private Lawyer lawyer;
	private Product product;
	private Friend friend;
	private String rawJson;
	private Context context;	
	/**
	 * Created only after setContentView, because the ViewHolder looks up its views as soon as it
	 * is built.
	 */
	private ViewHolder holder;
	private ELawyer lawyerModel;
	private String CertificateUrl;
	/**
	 * Api links keyed by name, copied from a response in the new-version path; toApi and the head
	 * image look them up by key.
	 */
	private Map<String, Api> apis = new HashMap<String, Api>();

	private LoadingDialog loading;

	private String CellPhone;
	private String PeerName;

	private int PeerUserID = 0;
	
	/**
	 * Shared image loader, used for the certificate lookup and the head picture.
	 */
	public ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_lawyer_details);
		context = this;
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(getString(R.string.chat_details));

		loading = new LoadingDialog(this);

		Intent intent = getIntent();

		product = Product.getInstance(this);
		userinfo = UserInfo.getInstance(this);

		lawyer = Lawyer.getInstance(this);
		friend = new Friend(this);
		holder = new ViewHolder();
		
		// Used only when app.isNewVersion(); it is the raw server response forwarded by the
		// caller.
		rawJson = intent.getStringExtra("responseBody");

		if (app.isNewVersion()) {
			DataBind(rawJson);
		} else {
			loading.show();			
			// The id may arrive as an int or a long extra; the long form is read only when the int
			// form is below 1.
			PeerUserID = intent.getIntExtra("UserID", 0);
			if (PeerUserID <1) {
				// A long outside the int range makes Integer.valueOf throw NumberFormatException
				// here.
				PeerUserID = Integer.valueOf(String.valueOf(intent.getLongExtra("UserID", 0)));
			}
			
			if (PeerUserID > 0) {
				LoadData(PeerUserID);
			} else {
				// This local shadows the field; the overload LoadData(String) stores it in the
				// field for the invite SMS.
				String CellPhone = intent.getStringExtra("CellPhone");
				if (!TextUtils.isEmpty(CellPhone)) {
					LoadData(CellPhone);
				}
				// Only the phone-number view is built here and nothing is loaded, so the dialog is
				// closed at once.
				loading.dismiss();
			}
		}
	}

	/**
	 * Returns without doing anything on an empty body, and finishes the activity on any code other
	 * than 200. The user record is bound before the lawyer record, so the lawyer's FullName and
	 * RegionName overwrite the name and area shown.
	 */
	private void DataBind(String rawJson) {
		if (!TextUtils.isEmpty(rawJson)) {
			Response response = new Response(rawJson);

			if (response.getCode() != 200) {
				showTips(R.drawable.tips_error, response.getMessage());
				finish();
				return;
			}
			
			apis.putAll(response.getApis());

			try {
				// A JSONException from here on skips binding and storing of both records, but the
				// activity stays open.
				JSONObject json = new JSONObject(response.getResult());
				if (!json.isNull("userBase")) {
					EUserInfo user = new EUserInfo(json.getJSONObject("userBase").toString());
					userinfo.Insert(user);
					DataBind(user);
				}
				// The lawyer model is built from the whole result object, not from a nested key
				// like "userBase".
				ELawyer law = new ELawyer(response.getResult());
				lawyer.Insert(law);
				DataBind(law);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Fallback view for a peer known only by phone number: the lawyer section, gender icon and
	 * area are hidden, and the name comes from the "Name" extra.
	 */
	private void LoadData(String CellPhone) {
		holder.law_info.setVisibility(View.GONE);
		this.CellPhone = CellPhone;
		holder.tvNickName.setCompoundDrawables(null, null, null, null);
		holder.tvNickName.setText(getIntent().getStringExtra("Name"));
		holder.tvAccount.setText(" 手机号码:" + CellPhone);
		holder.tvArea.setVisibility(View.GONE);
	}

	/**
	 * Cache first. A cached user is shown at once and refreshed remotely only when it is stale. A
	 * missing user is always fetched. The cached lawyer record, if any, is bound either way.
	 */
	private void LoadData(int uid) {
		EUserInfo user = userinfo.getItem(uid);
		if (user == null) {
			GetRemoteItem(uid);
		} else {
			DataBind(user);
			// Staleness test: if the current time is more than 10000 past LastUpdated (ten seconds
			// when both are millisecond Date values), the record is fetched again. Otherwise the
			// loading dialog is closed here.
			if (TimeHelper.getDate().getTime() - user.LastUpdated.getTime() > 10000) {
				GetRemoteItem(uid);
			} else {
				loading.dismiss();
			}
		}

		// Set before the lawyer lookup, so click handlers have the id even when no user record has
		// been bound yet.
		PeerUserID = uid;
		ELawyer law = lawyer.getItem(uid);
		if (law != null) {
			DataBind(law);
		}
	}

	/**
	 * Requests getinfo for one user id. On success it stores every product, binds and stores the
	 * lawyer and user records, and closes the loading dialog; on failure it only closes the
	 * dialog.
	 */
	public void GetRemoteItem(int uid) {
		RequestParams params = new RequestParams();
		params.put("userid", uid);

		HttpHelper.invoke("lawyer", "getinfo", true, "", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// The dialog is the only feedback on failure; the views keep whatever the cache
				// supplied.
				loading.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String res = new String(responseBody);				

				try {
					JSONObject json = new JSONObject(res);
					if (json != null) {
						if (!json.isNull("Products")) {
							JSONArray arr = json.getJSONArray("Products");
							// Each product is parsed in its own try, so one malformed entry does
							// not stop the rest from being stored.
							for (int i = 0; i < arr.length(); i++) {
								try {
									EProduct model = new EProduct(arr.getJSONObject(i));
									// The product's owner is forced to the id that was requested,
									// whatever the JSON holds.
									model.UserID = uid;
									product.Insert(model);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						if (!json.isNull("Lawyer")) {							
							ELawyer model = new ELawyer(json.getJSONObject("Lawyer"));
							// The lawyer record is bound before the UserID check, so the views
							// update even when it is not stored.
							DataBind(model);
							if (model != null && model.UserID > 0) {
								lawyer.Insert(model);
							}
						}
						
						if (!json.isNull("UserInfo")) {							
							EUserInfo model = new EUserInfo(json.getJSONObject("UserInfo"));
							// A UserInfo with UserID below 1 makes DataBind show "user does not
							// exist" and finish the activity.
							DataBind(model);
							if (model != null && model.UserID > 0) {
								userinfo.Insert(model);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Reached after a JSONException too, so the dialog never stays open after a
				// response arrives.
				loading.dismiss();
			}
		});
	}
	
	/**
	 * Navigates only when the key came with the last response; an unknown key is logged and
	 * otherwise ignored.
	 */
	private void toApi(String key, ResponseHandler hander) {
		Helper.Debug(TAG, "GOTO " + key);
		if (apis.containsKey(key)) {
			Api api = apis.get(key);
			GoTo(api.getUri(), hander);
		}
	}

	/**
	 * Binds a user record. A null record or an id below 1 reports a 404 failure through Friend and
	 * finishes the activity.
	 */
	private void DataBind(EUserInfo model) {
		if (model != null && model.UserID >= 1) {			
			PeerUserID = model.UserID;
			// Try the certificate picture first, fall back to the qualifications picture
			imageLoader.loadImage(Config.getCertificateUrl(PeerUserID), new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// The fallback URL is built from PeerUserID when the first load fails, not
					// when it was requested.
					imageLoader.loadImage(Config.getQualificationsPicUrl(PeerUserID), new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// CertificateUrl stays null if both loads fail, and then the
							// certificate button does nothing.
							CertificateUrl = imageUri;
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {}
					});
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					CertificateUrl = imageUri;
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			});
			
			PeerUserID = model.UserID;
			
			// The phone number stands in for the name when RealName is empty.
			if (TextUtils.isEmpty(model.RealName)) {
				holder.tvNickName.setText(model.CellPhone);
			} else {
				holder.tvNickName.setText(model.RealName);
			}
			
			holder.tvAccount.setText(String.format(getString(R.string.account_format), userinfo.getUserID(model)));

			int Gender = model.Gender;
			// Gender 1 selects the male icon; any other value, 0 included, selects the female
			// icon.
			Drawable drawable = getResources().getDrawable(Gender == 1 ? R.drawable.icon_man2: R.drawable.icon_woman2);
			// setCompoundDrawables draws with the drawable's own bounds, so without this 32 by 32
			// box the icon would not be sized.
			drawable.setBounds(0, 0, 32, 32);
			holder.tvAccount.setCompoundDrawables(null, null, drawable, null);
			holder.tvArea.setText(String.format("%1$s %2$s", model.Province, model.City));

			// The new-version path takes the small head image from the api map and shows nothing
			// when that key is missing. The older path builds the URL from the user id.
			if (app.isNewVersion()) {
				Api api = apis.get("personal_lawyerinfo_head_small");
				if (api != null) {
					imageLoader.displayImage(api.getUri(), holder.ivHead, HeadOptions, imageLoadingListener);
				}
			} else {
				imageLoader.displayImage(Config.getUserFaceUrl(PeerUserID), holder.ivHead, HeadOptions, imageLoadingListener);
			}
		} else {
			showMessage("用户不存在");
			friend.AnalyzeFailure(new EMessage(404), app.getUserID(), PeerUserID);
			finish();
		}
	}

	public void DataBind(EFriend _friend) {

	}

	/**
	 * Binds the lawyer section, or hides it and the certificate button when model is null.
	 * lawyerModel is kept so the certificate click can check that a lawyer was bound.
	 */
	private void DataBind(ELawyer model) {
		lawyerModel = model;
		if (model == null) {
			holder.tv_lawfirm.setVisibility(View.GONE);
			holder.law_info.setVisibility(View.GONE);
			holder.btn_auth.setVisibility(View.GONE);
		} else {
			holder.btn_auth.setVisibility(View.VISIBLE);
			
			// Status bit 4 marks a certified lawyer
			if ((model.Status | 4) != model.Status) {
				if (holder.btn_auth.getTag() == null) {
					// The button's original text is saved in its tag once, so a later bind of a
					// certified record can put it back.
					holder.btn_auth.setTag(holder.btn_auth.getText());
				}
				holder.btn_auth.setText("未认证");
				holder.btn_auth.setEnabled(false);
				holder.btn_consult.setVisibility(View.GONE);
				holder.ll_btns1.setVisibility(View.GONE);
			}else{
				holder.btn_consult.setVisibility(View.VISIBLE);
				if (holder.btn_auth.getTag() != null) {
					holder.btn_auth.setText((CharSequence) holder.btn_auth.getTag());
				}
				holder.btn_auth.setEnabled(true);
				holder.ll_btns1.setVisibility(View.VISIBLE);
			}
			
			holder.law_info.setVisibility(View.VISIBLE);
			holder.tv_lawfirm.setVisibility(View.VISIBLE);
			holder.tv_lawfirm.setText(model.LawFirmName);
			holder.tv_description.setText(model.Description);
			if (TextUtils.isEmpty(model.Description)) {
				holder.ll_description.setVisibility(View.GONE);
			}
			
			if (TextUtils.isEmpty(model.ColumnIds)) {
				holder.tv_law_profession.setVisibility(View.GONE);
			} else {
				holder.tv_law_profession.setText(lawyer.getColumnNames(model.ColumnIds, ""));
				holder.tv_law_profession.setVisibility(View.VISIBLE);
			}

			if (TextUtils.isEmpty(model.ImportantCase)) {
				holder.ll_law_important_case.setVisibility(View.GONE);
				holder.tv_law_important_case.setVisibility(View.GONE);
			} else {
				holder.tv_law_important_case.setText(model.ImportantCase);
				holder.tv_law_important_case.setVisibility(View.VISIBLE);
				holder.ll_law_important_case.setVisibility(View.VISIBLE);
			}

			// Two-line HTML cell: grey label, line break, red value. The three stat cells below
			// all share it.
			String _tmp = "<font color=\"#cccccc\">%1$s</font><br /><font color=\"#ff0000\">%2$s</font>";
			holder.tv_law_type.setText(Html.fromHtml(String
					.format(_tmp,
							getString(R.string.law_user_type),
							model.LawyerLevel > 0 ? lawyer.getLawyerType(model.LawyerLevel) : "-")));
			holder.tv_law_workage.setText(Html.fromHtml(String
					.format(_tmp,
							getString(R.string.law_user_workage),
							model.WorkAge > 0 ? lawyer.getWorkAge(model.WorkAge) : "-")));
			holder.tv_task_count.setText(Html.fromHtml(String.format(_tmp,
					"受理订单",
					model.TaskCount)));

			// Used by the consult intent for the lawyer's name and for the "consult lawyer" title.
			PeerName = model.FullName;
			
			if (app.isNewVersion()) {
				holder.tvNickName.setText(PeerName);		
				holder.tvArea.setText(model.RegionName);
			}
		}
	}	

	/**
	 * With FOCUS_BEFORE_DESCENDANTS and a focusable scroll view, the scroll view takes focus
	 * itself, so a child that gains focus cannot pull the view down to it.
	 */
	public void disableAutoScrollToBottom() {
		holder.scrollView1.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		holder.scrollView1.setFocusable(true);
		holder.scrollView1.setFocusableInTouchMode(true);
	}

	/**
	 * Reverses disableAutoScrollToBottom: descendants get focus again, and any touch listener on
	 * the scroll view is removed.
	 */
	public void enableChildAutoScrollToBottom() {
		holder.scrollView1.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		holder.scrollView1.setFocusable(false);
		holder.scrollView1.setFocusableInTouchMode(false);
		holder.scrollView1.setOnTouchListener(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.doInvite:
			// CellPhone is set only by the phone-number path, LoadData(String).
			Uri smsToUri = Uri.parse("smsto:" + CellPhone);
			Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			intent.putExtra("sms_body", "分享一款法律服务产品(律伴)给亲,用后感:海量精细行业划分客户资源和各领域专业律师,值得看看.下载地址:http://d.app.example/downlawyer/ " + "记得安装后加我的律伴号：" + app.getUserID());
			startActivity(intent);
			break;
		case R.id.doSendMessage:
		case R.id.btn_consult:
			// The invite-message and consult buttons both open a consult request addressed to
			// PeerUserID, with area choice turned off.
			Intent _find = new Intent(context, ApplyActivity.class);
			_find.putExtra("OwnerLawyerID", PeerUserID);
			_find.putExtra("realName", PeerName);
			_find.putExtra("ShowLawyerArea", false);  
			_find.putExtra("TypeID", 2);
			_find.putExtra("Title", String.format("咨询%1$s律师", PeerName));
			startActivityForResult(_find, 10601);
			break;
		case R.id.btn_auth:
			// Both a bound lawyer and a certificate URL that loaded are needed; otherwise the tap
			// is ignored.
			if (lawyerModel == null || TextUtils.isEmpty(CertificateUrl)) {
				return;
			}
			List<String> data = new ArrayList<String>();
			data.add(CertificateUrl);
			Intent inIntent = new Intent(context, ShowPicturesActivity.class);
			inIntent.putExtra("items", (Serializable) data);
			startActivity(inIntent);
			break;
		case R.id.btn_space:
			if (app.isNewVersion()) {
				// In the new-version path the list opens only after the space api call succeeds;
				// if the key is missing, nothing happens.
				toApi("personal_lawyerinfo_space", new ResponseHandler() {
					@Override
					public void onSuccess(Response response, String responseBody) {
						
						Intent intent = new Intent(context, ListActivity.class);
						intent.putExtra("UserID", PeerUserID);
						startActivity(intent);
					}
				});
			} else {
				Intent ListIntent = new Intent(context, ListActivity.class);
				ListIntent.putExtra("UserID", PeerUserID);
				startActivity(ListIntent);
			}
			
			break;
		case R.id.btn_shop:
			Intent DetailsIntent = new Intent(context, DetailsActivity.class);
			DetailsIntent.putExtra("UserID", PeerUserID);
			startActivity(DetailsIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Inner class, so its findViewById calls use the activity's layout. Field initialisers run
	 * before the constructor body, which is why the three buttons are already found when their
	 * listeners are set.
	 */
	class ViewHolder {
		public View law_info;
		public View ll_description;
		public View ll_service;
		public View ll_law_important_case;
		public Button btn_auth;
		public View ll_btns1;
		public ScrollView scrollView1;

		public ImageView ivHead;
		public TextView tvNickName;
		public TextView tvAccount;
		public TextView tvArea;
		public TextView tv_lawfirm;
		public TextView tv_law_profession;
		public TextView tv_description;
		public TextView tv_law_type;
		public TextView tv_law_workage;
		public TextView tv_law_important_case;
		public TextView tv_task_count;

		public MyListView lv_service;

		public Button btn_consult = (Button) findViewById(R.id.btn_consult);
		public Button btn_shop = (Button) findViewById(R.id.btn_shop);
		public Button btn_space = (Button) findViewById(R.id.btn_space);

		public ViewHolder() {
			btn_consult.setOnClickListener(LawyerDetailsActivity.this);
			btn_shop.setOnClickListener(LawyerDetailsActivity.this);
			btn_space.setOnClickListener(LawyerDetailsActivity.this);
			btn_auth = (Button) findViewById(R.id.btn_auth);
			btn_auth.setOnClickListener(LawyerDetailsActivity.this);

			ll_btns1 = findViewById(R.id.ll_btns1);

			// This id comes from the core module's R class, not from the app's own R.
			scrollView1 = (ScrollView) findViewById(com.mellatra.core.R.id.scrollView1);

			ll_service = findViewById(R.id.ll_service);

			ivHead = (ImageView) findViewById(R.id.iv_head);
			tvNickName = (TextView) findViewById(R.id.tv_nickname);
			tvAccount = (TextView) findViewById(R.id.tv_account);
			tvArea = (TextView) findViewById(R.id.tv_area);
			tv_lawfirm = (TextView) findViewById(R.id.tv_lawfirm);
			tv_task_count = (TextView) findViewById(R.id.tv_task_count);
			tv_description = (TextView) findViewById(R.id.tv_description);
			ll_description = findViewById(R.id.ll_description);
			tv_law_workage = (TextView) findViewById(R.id.tv_law_workage);
			tv_law_type = (TextView) findViewById(R.id.tv_law_type);
			tv_law_profession = (TextView) findViewById(R.id.tv_law_profession);

			tv_law_important_case = (TextView) findViewById(R.id.tv_law_important_case);
			law_info = findViewById(R.id.law_info);
			ll_law_important_case = findViewById(R.id.ll_law_important_case);

			lv_service = (MyListView) findViewById(R.id.lv_service);

			// Hidden until DataBind(ELawyer) receives a non-null record.
			law_info.setVisibility(View.GONE);

			ivHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The large face picture opens only when the view's tag reads as true;
					// Boolean.valueOf accepts "true" in any letter case, and any other tag or no
					// tag is ignored.
					if (v.getTag() != null && Boolean.valueOf(v.getTag().toString())) {
						List<String> data = new ArrayList<String>();
						data.add(Config.getUserFaceBigUrl(PeerUserID));
						Intent intent = new Intent(context, ShowPicturesActivity.class);
						intent.putExtra("items", (Serializable) data);
						startActivity(intent);
					}
				}
			});
		}
	}
}
