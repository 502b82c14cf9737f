/*
 * Shows one lawyer's product page. Cached user, lawyer and product records fill the screen at
 * once, and a server call refreshes them when the cached user is missing or more than five minutes
 * old. onCreate reads the product and peer user IDs from the intent, builds the ViewHolder and
 * calls LoadData. The user binding and the lawyer binding run in turn, and the lawyer binding also
 * fills in the product. The loading dialog opened in onCreate is closed when the cache is fresh or
 * when the request ends. The buy button sends users who are not logged in to the logon screen, and
 * otherwise opens OrderPayActivity with the product's fields.
 */
package com.mellatra.lawyer.task;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Product;
import com.mellatra.bll.UserInfo;
import com.mellatra.lawyer.BaseActivity;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EProduct;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.LoadingDialog;

import java.text.DecimalFormat;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsActivity extends BaseActivity {
	private Product product;
	private UserInfo userinfo;
	private Lawyer lawyer;
	private Friend friend;
	private LoadingDialog loading;
	/**
	 * ID of the user being viewed. LoadData and the user binding overwrite it, and it is passed on
	 * as OwnerLawyerID when an order is started.
	 */
	private int PeerUserID =0;
	private int ProductID=0;

	public ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_product_details);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(getString(R.string.chat_details));
		loading = new LoadingDialog(ProductDetailsActivity.this);
		Intent intent = getIntent();
		// Shown before any loading starts. LoadData closes it when the cache is fresh, and both
		// network callbacks close it otherwise.
		loading.show();
		product=Product.getInstance(this);
		userinfo = UserInfo.getInstance(ProductDetailsActivity.this);
		lawyer = Lawyer.getInstance(this);
		friend = new Friend(this);

		// Must come after setContentView, because the ViewHolder constructor calls findViewById.
		// Must also come before LoadData, because every DataBind writes through holder.
		holder = new ViewHolder();
		ProductID = intent.getIntExtra("ProductID", 0);
		PeerUserID=intent.getIntExtra("UserID", 0);

		LoadData(PeerUserID);

	}

	@Override
	protected void onDestroy() {
		// Closes a dialog that is still open, so its window does not outlive the activity, for
		// example when the user leaves mid-request.
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Binds the cached user first and refreshes from the server only when that record is absent or
	 * stale. Stale data stays on screen until the response rebinds it. The cached lawyer record is
	 * bound afterwards either way.
	 */
	private void LoadData(final int uid) {
		EUserInfo user = userinfo.getItem(uid);
		// With no cached user nothing is bound yet, so the user binding's "not found" branch is
		// not reached from here.
		if (user == null) {
			GetRemoteItem(uid);
		} else {
			DataBind(user);
			// 300000 ms is five minutes. For example, a record updated six minutes ago gives
			// 360000 > 300000, so it is refetched. At four minutes (240000) the dialog is simply
			// closed.
			if (TimeHelper.getDate().getTime() - user.LastUpdated.getTime() > 300000) {
				GetRemoteItem(uid);
			} else {
				loading.dismiss();
			}
		}
		PeerUserID=uid;
		ELawyer law =lawyer.getItem(uid);
		if (law !=null)
			DataBind(law);
	}

	/**
	 * Posts userid to lawyer/getinfo. Products, Lawyer and UserInfo are each optional in the
	 * reply. Products are stored first, so the lawyer binding, which looks the product up, runs
	 * after them.
	 */
	public void GetRemoteItem(final int uid) {
		RequestParams params = new RequestParams();
		params.put("userid", uid);
		HttpHelper.invoke("lawyer", "getinfo", true, "", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						loading.dismiss();
					}

					@Override
					public void onSuccess(int arg0,	Header[] arg1, byte[] arg2) {
						String res = new String(arg2);
						try {
							JSONObject json = new JSONObject(res);
							if (json != null) {
								if (!json.isNull("Products")){
									JSONArray arr = json.getJSONArray("Products");
									for (int i=0;i<arr.length(); i++){
										// A per-item catch, so one malformed product only skips
										// itself and not the rest of the array.
										try {
											EProduct model = new EProduct(arr.getJSONObject(i));
											model.UserID=uid;
											product.Insert(model);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								if (!json.isNull("Lawyer")) {
									ELawyer model = new ELawyer(
											json.getJSONObject("Lawyer"));
									DataBind(model);
									// The record is bound before this check, but it is cached only
									// when it carries a positive UserID.
									if (model != null && model.UserID > 0) {
										lawyer.Insert(model);
									}
								}
								if (!json.isNull("UserInfo")) {
									EUserInfo model = new EUserInfo(
											json.getJSONObject("UserInfo"));
									DataBind(model);
									if (model != null && model.UserID > 0)
										userinfo.Insert(model);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Also reached after a parse error, because the outer catch only logs and
						// does not return.
						loading.dismiss();
					}
				});
	}

	/**
	 * A null record or a UserID below 1 counts as a missing user: a message is shown, a 404 is
	 * reported for the own and peer IDs, and the page closes.
	 */
	private void DataBind(EUserInfo model) {
		if (model != null && model.UserID >= 1) {
			PeerUserID = model.UserID;
			holder.tvNickName.setText(model.RealName);
			holder.tvAccount.setText(String.format(
					getString(R.string.account_format),
					userinfo.getUserID(model)));
			int Gender = model.Gender;
			// Gender 1 selects the male icon, and any other value selects the female icon.
			Drawable drawable=getResources().getDrawable( Gender == 1
					? R.drawable.icon_man2
					: R.drawable.icon_woman2);
			// setCompoundDrawables draws with the drawable's own bounds, so without an explicit
			// 32x32 box the icon would have no size.
			drawable.setBounds(0, 0, 32, 32);
			holder.tvAccount.setCompoundDrawables(null, null, drawable, null);
			holder.tvArea.setText(String.format("%1$s %2$s", model.Province,
					model.City));
			imageLoader.displayImage(Config.getUserFaceUrl(PeerUserID),
					holder.ivHead, HeadOptions);

		} else {
			showMessage("用户不存在");
			friend.AnalyzeFailure(new EMessage(404), app.getUserID(),
					PeerUserID);
			finish();
		}
	}

	/**
	 * A null lawyer hides the lawyer section. Otherwise it fills the firm, plus profession and
	 * important case only when they are non-empty, then binds the product.
	 */
	private void DataBind(ELawyer model) {

		if (model==null) {
			holder.tv_lawfirm.setVisibility(View.GONE);
			holder.law_info.setVisibility(View.GONE);
		}else{
			holder.law_info.setVisibility(View.VISIBLE);
			holder.tv_lawfirm.setVisibility(View.VISIBLE);
			holder.tv_lawfirm.setText(model.LawFirmName);
			
			if (TextUtils.isEmpty(model.ColumnIds)) {
				holder.tv_law_profession.setVisibility(View.GONE);
			}else{
				holder.tv_law_profession.setText(lawyer.getColumnNames(model.ColumnIds, ""));
				holder.tv_law_profession.setVisibility(View.VISIBLE);
			}

			if (TextUtils.isEmpty(model.ImportantCase)) {
				holder.ll_law_important_case.setVisibility(View.GONE);
				holder.tv_law_important_case.setVisibility(View.GONE);
			}else{
				holder.tv_law_important_case.setText(model.ImportantCase);
				holder.tv_law_important_case.setVisibility(View.VISIBLE);
				holder.ll_law_important_case.setVisibility(View.VISIBLE);
			}
			// Two-line template: a gray label over a red value. It is reused for type, work age
			// and order count.
			String _tmp ="<font color=\"#cccccc\">%1$s</font><br /><font color=\"#ff0000\">%2$s</font>";
			holder.tv_law_type.setText(Html.fromHtml(String.format(_tmp,
			getString(R.string.law_user_type), lawyer.getLawyerType(model.LawyerLevel))));
			holder.tv_law_workage.setText(Html.fromHtml(String.format(_tmp,	getString(R.string.law_user_workage), lawyer.getWorkAge(model.WorkAge))));
			
			holder.tv_task_count.setText(Html.fromHtml(String.format(_tmp,"受理订单",model.TaskCount)));

			// This is the only path that binds the product, so with no lawyer record the title and
			// prices keep their layout defaults.
			DataBind(model.UserID, ProductID);
		}
	}
	
	/**
	 * Looks up by the ProductID argument alone. A product that is not cached leaves the fields
	 * unchanged.
	 */
	private void DataBind(int UserID, int ProductID) {
		EProduct model = product.getItem(ProductID);
		if (model!=null){
			// For example, a price of 1234.5 formats as "1,234.50" and shows as ￥1,234.50 in both
			// price views.
			DecimalFormat  df = new DecimalFormat("###,##0.00");
			holder.tv_price.setText(String.format("￥%1$s", df.format(model.Price)));
			holder.tv_price2.setText(String.format("￥%1$s", df.format(model.Price)));
			holder.tv_title.setText(model.ProductName);
		}
	}

	/**
	 * Looks up every view of the activity layout when constructed. The lawyer section starts
	 * hidden until a lawyer record is bound.
	 */
	class ViewHolder {
		public TextView tv_title;
		public TextView tv_price;
		public TextView tv_price2;
		public Button btn_now;

		public ImageView ivHead;
		public TextView tvNickName;
		public ScrollView scrollView1;
		public TextView tvAccount;
		public TextView tvArea;
		public TextView tv_lawfirm;
		public TextView tv_task_count;
		public TextView tv_law_workage;
		public TextView tv_law_type;
		public TextView tv_law_profession;
		public TextView tv_law_important_case;
		public View law_info;
		public View ll_law_important_case;
		public ViewHolder(){
			tv_title = (TextView) findViewById(R.id.tv_title);
			tv_price=(TextView) findViewById(R.id.tv_price);
			tv_price2=(TextView) findViewById(R.id.tv_price2);
			btn_now = (Button) findViewById(R.id.btn_now);
			scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
			ivHead = (ImageView) findViewById(R.id.iv_head);
			tvNickName = (TextView) findViewById(R.id.tv_nickname);
			tvAccount = (TextView) findViewById(R.id.tv_account);
			tvArea = (TextView) findViewById(R.id.tv_area);

			tv_lawfirm = (TextView) findViewById(R.id.tv_lawfirm);
			tv_task_count = (TextView) findViewById(R.id.tv_task_count);
			tv_law_workage = (TextView) findViewById(R.id.tv_law_workage);
			tv_law_type = (TextView) findViewById(R.id.tv_law_type);
			tv_law_profession = (TextView) findViewById(R.id.tv_law_profession);
			tv_law_important_case = (TextView) findViewById(R.id.tv_law_important_case);
			law_info = findViewById(R.id.law_info);
			ll_law_important_case = findViewById(R.id.ll_law_important_case);
			law_info.setVisibility(View.GONE);

			btn_now.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A user ID below 1 means no one is logged in. The user is sent to logon with
					// callback 1, and this page closes.
					if (app.getUserID() < 1) {
						Intent _intent = new Intent(getApplication(), LogonActivity.class);
						_intent.putExtra("callback", 1);
						startActivity(_intent);
						finish();
					} else {
						EProduct	item  = product.getItem(ProductID);
						// If the product is not cached yet, the click does nothing.
						if (item == null)
							return;
						Intent intent = new Intent(getApplication(), OrderPayActivity.class);
						// Uses the nickname currently on screen, so it reflects the last user
						// binding.
						intent.putExtra("Title",String.format("%1$s律师 - %2$s",tvNickName.getText().toString(),item.ProductName));
						intent.putExtra("TaskName", item.ProductName);//填写订单名称
						intent.putExtra("ProductID", item.ProductID);
						intent.putExtra("TypeID", item.Kind);//填写订单类型
						intent.putExtra("ShowLawyerArea", false);//不显示选择律师区域
						intent.putExtra("ShowColumn", false);//不显示选择专栏分类
						intent.putExtra("OwnerLawyerID", PeerUserID);//指定生成单的律师
						startActivity(intent);
					}
				}
			});

		}
	}

	private ViewHolder holder;
}
