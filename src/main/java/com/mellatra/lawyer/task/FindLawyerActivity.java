/*
 * Lets the user pick a legal service type and then browse matching lawyer products, loaded a page
 * at a time from the "LawyerProduct" doSearch API. The activity owns one shared ERequest holding
 * the search filters and paging, filled from intent extras in onCreate. getItems posts that
 * request, shows a loading dialog and hands the parsed rows to the list fragment. A region
 * returned from another screen resets paging and reruns the search.
 */
package com.mellatra.lawyer.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.bll.ProductColumnByUser;
import com.mellatra.lawyer.BaseFragmentActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.EProductList;
import com.mellatra.model.ERequest;
import com.mellatra.utils.HttpHelper;
import com.mellatra.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindLawyerActivity extends BaseFragmentActivity {

	private String TAG = FindLawyerActivity.class.getSimpleName();
	private FindLawyer_List findLawyer_List;
	public ProductColumnByUser pc;
	public String ServiceTypeName;
	/**
	 * Region used by the last search, compared with new results in onActivityResult to detect a
	 * change.
	 */
	private int RegionID;
	/**
	 * Index of the fragment shown first; 1 opens the list and starts a search at once.
	 */
	private int PageIndex = 0;
	
	private LoadingDialog loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Intent intent = getIntent();
		PageIndex = intent.getIntExtra("PageIndex", 0);
		loading = new LoadingDialog(this);
		
		setContentView(R.layout.task_apply);
		ServiceTypeName = intent.getStringExtra("Title");
		setTitle("法律超市");
		pc = ProductColumnByUser.getInstance(this);
		// Defaults are 10 rows per page starting at page 1, with TypeID from the intent (0 if
		// absent) as IntKeyword3.
		request = new ERequest();
		request.PageSize = 10;
		request.Status = 4;
		request.CurrentPage = 1;
		request.IntKeyword3 = intent.getIntExtra("TypeID", 0);
		// Called last, after request and loading exist.
		super.onCreate(savedInstanceState);
	}

	public ERequest request;

	@Override
	protected void onDestroy() {
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected int InitTabs(List<Fragment> fragments) {

		/**
		 * fragment添加顺序不能变
		 */
		// 选择服务类型界面
		fragments.add(new FindLawyer_SelServiceType());
		// 律师列表界面
		findLawyer_List = new FindLawyer_List();
		fragments.add(findLawyer_List);
		// PageIndex indexes the list above: 0 is service-type selection, 1 is the lawyer list.
		SwitchPage(PageIndex);
		if (PageIndex == 1) {
			getItems();
		}
		return PageIndex;
	}

	public void getItems() {
		// The fragment's holder is touched only while it is attached.
		if (findLawyer_List.isAdded()) {
			findLawyer_List.holder.actionBar.setTitle(ServiceTypeName);
		}
		// Remembers the region this search uses.
		RegionID = request.RegionID;
		RequestParams params = new RequestParams();
		try {
			// If conversion throws, the empty params created above are sent.
			params = HttpHelper.toRequestParams(request, "");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		Fetch.Debug(TAG, params.toString());
		HttpHelper.doInvoke(Config.getApiUrl() + "LawyerProduct", "doSearch",
				true, "", params, new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						ShowLoading(true, "正在加载中...");
					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						ShowLoading(false, "");
						// The page that failed is asked for again on the next pull-up.
						if (request.CurrentPage > 1) {
							request.CurrentPage--;
						}
						if (findLawyer_List.isAdded()) {
							findLawyer_List.holder.mPullRefreshListView.onRefreshComplete();
						}
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						String tmp = new String(arg2);
						try {
							JSONObject json = new JSONObject(tmp);
							// Totals are kept on the request for later paging.
							request.RecordCount = json.getInt("total");
							request.PageCount = json.getInt("pagecount");
							JSONArray array = json.getJSONArray("rows");
							List<EProductList> list = new ArrayList<EProductList>();
							for (int i = 0; i < array.length(); i++) {
								list.add(new EProductList(array
										.getJSONObject(i)));
							}
							if (findLawyer_List.isAdded()) {
								// On a JSON error the list keeps its old data.
								findLawyer_List.setData(list);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after parsing, so the dialog closes even when the JSON is bad.
						ShowLoading(false, "");
					}

				});
	}

	public void ShowLoading(boolean show, String message) {
		if (show) {
			// An empty message keeps the dialog's previous text.
			if (!TextUtils.isEmpty(message)) {
				loading.setText(message);
			}
			if (!loading.isShowing()) {
				loading.show();
			}
		} else {
			loading.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		// Only result code 4003 is handled; a missing RegionID extra reads as 0.
		case 4003:
			if (data == null)
				break;
			request.RegionID = data.getIntExtra("RegionID", 0);
			// A changed region, e.g. 5 to 7, reloads from page 1; the same region does nothing.
			if (RegionID != request.RegionID) {
				RegionID = request.RegionID;
				request.CurrentPage = 1;
				getItems();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
