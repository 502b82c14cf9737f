/*
 * Shows the signed-in user's account balance and the paid service types that still have uses left.
 * onCreate first shows the locally stored balance. A background task then fetches the balance from
 * the server behind a progress dialog, and the reply is written into UserModel, saved and bound
 * again. The two recharge entries open their screens for a result, and a RECHARGE_SUCCESS result
 * starts another fetch. When the shown balance differs from the first one seen, the screen reports
 * USERINFO_CHANGE.
 */
package com.mellatra.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Define;
import com.mellatra.bll.Service;
import com.mellatra.bll.ServiceType;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.lawyer.BaseActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.EService;
import com.mellatra.model.EServiceType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends BaseActivity implements View.OnClickListener {

	ViewHolder holder;
	Dialog dialog;
	ServiceAdapter serviceAdapter;
	UserInfo userinfo;
	/**
	 * Non-null only while a fetch is running. getRemoteData checks it so that a second request
	 * cannot start a parallel fetch, and both completion callbacks reset it.
	 */
	private GetRemoteDataTask getRemoteDataTask;
 
	/**
	 * Minus one means no balance has been seen yet; the first DataBind() stores the starting
	 * balance here, and later binds compare against it.
	 */
	Double old_money=-1d;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_balance);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		PageName = "我的账户";
		actionBar.setTitle(PageName);
		actionBar.setHomeAction(new BackAction());

		userinfo = new UserInfo(this);
		serviceAdapter = new ServiceAdapter(this);
		// Order matters here: serviceAdapter must exist before ViewHolder, whose constructor
		// attaches it to the list, and holder must exist before DataBind() writes the balance
		// text.
		holder = new ViewHolder();
		DataBind();
		getRemoteData();
	}

	@Override
	public void onDestroy() {
		setResult(Define.USERINFO_CHANGE);
		// Cancelling keeps onPostExecute from binding into a destroyed screen; onCancelled
		// dismisses the dialog instead.
		if (getRemoteDataTask != null) {
			getRemoteDataTask.cancel(true);
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PageName);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PageName);
		MobclickAgent.onResume(this);

	}

	private void getRemoteData() {
		if (getRemoteDataTask == null) {
			dialog = ProgressDialog.show(this, null, getString(R.string.loading));
			getRemoteDataTask = new GetRemoteDataTask();
			getRemoteDataTask.execute();
		}
	}
	private void DataBind(JSONObject json)
	{
		if (json != null&&UserModel!=null) {
			try {
				// The value is saved before DataBind() runs, because that method replaces
				// UserModel with a fresh read from userinfo.
				UserModel.UserMoney=JsonUtils.getDouble(json, "UserMoney").floatValue();
				Log.d(TAG, UserModel.UserMoney+";");
				UserModel.Save(user_shp);
				DataBind();
				// The reply may lack Services; the service list is reloaded and redrawn only when
				// that key is present.
				if(!json.isNull("Services"))
				{
					serviceAdapter.setValue(json.getJSONArray("Services"));
					serviceAdapter.notifyDataSetChanged();
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 绑定数据
	 */
	private void DataBind() {
		UserModel = userinfo.getItem(app.getUserID());
		if (UserModel != null) {
			// For example, a first bind at 100.5 stores 100.5; a later bind that reads 80 differs,
			// so USERINFO_CHANGE becomes the result.
			if(old_money<0)old_money=(double)UserModel.UserMoney;
			if(old_money!=UserModel.UserMoney){
				setResult(Define.USERINFO_CHANGE);
			}
			// Prints up to two decimals with grouping commas: 1234.5 shows as ￥1,234.5 and
			// 1234567.891 as ￥1,234,567.89.
			DecimalFormat df = new DecimalFormat("###,###.##");
			holder.tv_balance.setText(String.format("￥%1$s", df.format(UserModel.UserMoney)));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code, not the request code, so any child screen that returns
		// RECHARGE_SUCCESS triggers a refetch; the refetch is skipped if one is already running.
		switch (resultCode) {
		case Define.RECHARGE_SUCCESS:
			 getRemoteData();
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_cz_1:// 充值到账户
			Intent intent = new Intent(this, RechargeActivity.class);
			this.startActivityForResult(intent, Define.RECHARGE);
			break;
		case R.id.ll_cz_2:// 充值卡充值
			Intent intent2 = new Intent(this, RechargeCardActivity.class);
			this.startActivityForResult(intent2, Define.RECHARGE);
			break;
		default:
			break;
		}

	}

	private class GetRemoteDataTask extends AsyncTask<Void, Void, Boolean> {
		JSONObject json = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = false;
			try {
				json = userinfo.getBalance(app.getUserID());
				if (json != null) {
					b = true;
				} else {
					b = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so that a later getRemoteData call can start a new fetch.
			getRemoteDataTask = null;
			dialog.dismiss();
			if (success) {
				DataBind(json);
			}
		}

		@Override
		protected void onCancelled() {
			getRemoteDataTask = null;
			dialog.dismiss();
		}

	}

	public class ServiceAdapter extends BaseAdapter {
		private Context context;

		private List<EServiceType> data = new ArrayList<EServiceType>();
		private Resources resources;

		public ServiceAdapter(Context context) {
			this.context = context;
			resources = context.getResources();
			Load();
		}

		/**
		 * Keeps a type only if its price is above zero and its balance is above zero. The balance
		 * is first copied from the user's matching service record when one exists. A type priced
		 * 10 with 3 uses left is listed; one with 0 left is dropped.
		 */
		private void Load() {
			Service _service = new Service(this.context);
			ServiceType st = new ServiceType(context);
			// Cleared first so that repeated loads replace the list instead of appending to it.
			this.data.clear();
			List<EServiceType> _data= st.getItems();
			for (EServiceType item :_data )
				if (item.Price > 0) {
					EService _st = _service.getItem(app.getUserID(), item.TypeID, 0);
					if (_st != null) {
						item.Balance = _st.Balance;

					}
					if (item.Balance > 0)
						data.add(item);
				}
		}
		public void setValue(JSONArray array) {
			Load();
		}
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public EServiceType getItem(int position) {
			return data.get(position);
		}

		class ViewHolder {
			TextView tv_title ;
			TextView tv_subtitle;
			TextView tv_price ;
			TextView tv_balance ;
			ImageView iv_icon ;
			public ViewHolder(View v){
				tv_title = (TextView) v.findViewById(R.id.tv_title);
				tv_subtitle = (TextView) v.findViewById(R.id.tv_subtitle);
				tv_price = (TextView) v.findViewById(com.mellatra.core.R.id.tv_price);
				tv_balance= (TextView) v.findViewById(R.id.tv_balance);
				iv_icon= (ImageView) v.findViewById(R.id.iv_icon);
			}
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			EServiceType item = getItem(position);
			LayoutInflater mInflater = getLayoutInflater();
			ViewHolder holder ;
			
			if (view == null) {
				view = mInflater.inflate(R.layout.service_type_item, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			holder.tv_title.setText(item.Name);
			holder.tv_subtitle.setText(item.Intro);
			// Looks up a drawable named icon_st_ plus the type id in the com.mellatra.lawyer
			// package, so TypeID 3 maps to icon_st_3. A result of 0 means no such drawable exists,
			// and the icon is then cleared so a recycled row does not keep an old one.
			int icon = resources.getIdentifier("icon_st_" + item.TypeID, "drawable", "com.mellatra.lawyer");
			if(icon>0)
				holder.iv_icon.setImageResource(icon);
			else holder.iv_icon.setImageDrawable(null);
			// The price is printed through %s in its default string form.
			holder.tv_price.setText(String.format("￥%1$s/次", item.Price));
			holder.tv_balance.setText(String.format("剩余%1$s次", item.Balance));
			return view;
		}
	}

	/**
	 * Its field initializers look up views in the activity, so it must be created after
	 * setContentView. The constructor wires both recharge entries to onClick and attaches
	 * serviceAdapter to the list.
	 */
	class ViewHolder {
		TextView tv_balance = (TextView) BalanceActivity.this.findViewById(R.id.tv_balance);
		View ll_cz_1 = (View) BalanceActivity.this.findViewById(R.id.ll_cz_1);
		View ll_cz_2 = (View) BalanceActivity.this.findViewById(R.id.ll_cz_2);
		ListView listView1 ;
		public ViewHolder() {

			ll_cz_1.setOnClickListener(BalanceActivity.this);
			ll_cz_2.setOnClickListener(BalanceActivity.this);

			listView1 = (ListView) BalanceActivity.this.findViewById(R.id.listView1);
			listView1.setAdapter(serviceAdapter);
		}
	}
}
