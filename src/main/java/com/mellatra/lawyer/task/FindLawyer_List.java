/*
 * Shows a paged, pull-to-refresh list of products inside the hosting FindLawyerActivity, whose
 * shared request object holds the current page, the page count and the region. Pulling down resets
 * the page to 1 and pulling up moves to the next page while pages remain; either way the
 * activity's getItems is asked to load. setData then replaces or extends the adapter's rows and
 * switches between the empty view and the list. The action bar shows the chosen city's name, set
 * again after each data load and after the city picker returns with code 4003.
 */
package com.mellatra.lawyer.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Fetch;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.adapter.ProductListAdapter;
import com.mellatra.bll.Region;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.R;
import com.mellatra.model.EProductList;
import com.mellatra.model.ERegion;

import java.util.List;

public class FindLawyer_List extends BaseFragment implements
		View.OnClickListener {
	private String TAG = FindLawyer_List.class.getSimpleName();
	private ProductListAdapter adapter;
	private FindLawyerActivity context;
	public ViewHolder holder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be a FindLawyerActivity. The adapter is created here,
		// before onCreateView, because the ViewHolder built there binds it to the list.
		context = (FindLawyerActivity) getActivity();
		adapter = new ProductListAdapter(context, 0, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pull_to_refresh_list, container, false);
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so holder and its action bar already exist when the city
		// label is set.
		setCityName(context.request.RegionID);
	}

	@Override
	public void onClick(View v) {}

	@Override
	public void onStart() {
		super.onStart();
		Fetch.Debug(TAG, "onStart");
	}

	/**
	 * 设置列表数据
	 * @param data
	 */
	public void setData(List<EProductList> data){
		// Page 1 or lower replaces all rows, and any later page appends. For example, CurrentPage
		// 3 adds the third page's rows below the first two.
		if (context.request.CurrentPage<=1) {
			adapter.clear();
			adapter.putData(data);
		} else {
			adapter.putData(data);
		}
		Fetch.Debug(TAG, String.format("当前%1$s页", context.request.CurrentPage));
		adapter.notifyDataSetChanged();

		
		// The row count is checked after the merge. Zero rows shows the rl1 view and hides the
		// list.
		if (adapter.getCount() < 1) {
			holder.rl1.setVisibility(View.VISIBLE);
			holder.mPullRefreshListView.setVisibility(View.GONE);
		} else {
			holder.rl1.setVisibility(View.GONE);
			holder.mPullRefreshListView.setVisibility(View.VISIBLE);
		}
		// This ends the refresh indicator whichever pull direction started the load.
		holder.mPullRefreshListView.onRefreshComplete();
		setCityName(context.request.RegionID);
	}

	private void setCityName(int RegionID){
		// Skips the work while the fragment is detached or before its view and action bar are
		// built.
		if (this.isAdded() && holder != null && holder.actionBar != null){
			ERegion item = Region.getInstance(context, "vIFO_Region").getItem(RegionID);
			Button btn = (Button)this.holder.actionBar.getActionAt(1);
			// A region that is not found falls back to a fixed switch-city label. Names longer
			// than five characters are cut to their first five characters plus "...", so a
			// seven-character name keeps five characters.
			String cName = item != null ? item.Name : "切换城市";
			if(cName.length()>5){
				btn.setText(TextUtils.substring(cName, 0, 5)+"...");
			} else {
				btn.setText(cName);
			}
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The code checks resultCode, not requestCode, for 4003. A null Intent leaves the label as
		// it is, and a missing RegionID extra looks up region 0.
		switch(resultCode){
		case 4003:
			if (data != null) {
				setCityName(data.getIntExtra("RegionID", 0));
			}	
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Action bar action that opens SelectCityListActivity on the "vIFO_Region" table with request
	 * code 4003. The answer comes back through onActivityResult.
	 */
	public class CitySwitch extends ActionBar.AbstractAction{
		public CitySwitch() {
			super(0, R.string.city_switch);
		}
		@Override
		public void performAction(View view) {
			Intent intent = new Intent(context,SelectCityListActivity.class);
			intent.putExtra("TableName", "vIFO_Region");
			startActivityForResult(intent,4003);
		}
	}
	/**
	 * Binds the views from the pull_to_refresh_list layout, sets up the action bar and both pull
	 * directions, and connects the fragment's adapter and item clicks to the inner list.
	 */
	class ViewHolder{
		public ActionBar actionBar;
		PullToRefreshListView mPullRefreshListView;
		private View rl1;
		private ListView mListView;
		private Handler mHandler = new Handler();

		public ViewHolder(View v) {
			rl1 = v.findViewById(R.id.rl1);
			View include1 = v.findViewById(R.id.include1);
			include1.setVisibility(View.VISIBLE);
			actionBar = (ActionBar)v.findViewById(R.id.actionBar1);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new BackAction());

			String title = context.getIntent().getStringExtra("Title");
			actionBar.setTitle(TextUtils.isEmpty(title) ? "找律师" : title);
			actionBar.addAction(new CitySwitch());
			mPullRefreshListView = (PullToRefreshListView)v.findViewById(R.id.pull_refresh_list);
			// BOTH turns on pull-down refresh and pull-up loading. The proxy with (true, false)
			// labels the header, and the one with (false, true) labels the footer.
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			mPullRefreshListView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("下拉刷新");
			mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新");
			mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新");
			mPullRefreshListView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
			mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
			mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(context, System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					context.request.CurrentPage = 1;
					context.getItems();
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// More rows load only while CurrentPage is below PageCount. For example, at
					// page 3 of 3 nothing loads, and the pull-up indicator is closed here after
					// 500 ms because no load is started.
					if (context.request.CurrentPage < context.request.PageCount) {
						context.request.CurrentPage++;
						context.getItems();
					} else {
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// Call onRefreshComplete when the list has been refreshed.
								mPullRefreshListView.onRefreshComplete();
							}
						}, 500);
					}
				}
			});
			mListView = mPullRefreshListView.getRefreshableView();
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping a row opens ProductDetailsActivity with that product's user id,
					// product id and name. A null row is ignored.
					EProductList item = (EProductList)parent.getItemAtPosition(position);
					if (item != null) {
						Intent intent = new Intent(context,com.mellatra.lawshop.ProductDetailsActivity.class);
						intent.putExtra("UserID", item.UserID);
						intent.putExtra("ProductID", item.ProductID);
						intent.putExtra("ProductName", item.ProductName);
						startActivity(intent);
					}
				}
			});
		}
	}


	/**
	 * Home action that moves the activity back one page by calling SwitchPage with CurrentIndex
	 * minus one.
	 */
	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}
		@Override
		public void performAction(View view) {
			context.SwitchPage(context.CurrentIndex-1);
		}
	}
}
