/*
 * A variant of ListActivity that always loads through the old LawyerProduct doSearch call and
 * shows the rows without caching them or storing them through Product. It declares its own private
 * TAG, PageIndex, RegionID, loading and fragmentList, separate from ListActivity's private fields
 * of the same names. It overrides InitTabs, getItems and ShowLoading, so loads use these copies.
 */
package com.mellatra.lawshop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mellatra.Config;
import com.mellatra.Fetch;
import com.mellatra.bll.ProductColumnByUser;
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

public class SearchActivity extends ListActivity{
	private String TAG = SearchActivity.class.getSimpleName();
	private int PageIndex = 0;
    private int RegionID;//将地区ID存入变量，如果地区发生变化才重新加载
	private LoadingDialog loading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// PageIndex and TypeID are read straight from the extras, with 0 as the default.
		Intent intent = getIntent();
		PageIndex = intent.getIntExtra("PageIndex", 0);
		loading = new LoadingDialog(this);
		loading.setlayoutId(R.layout.tips_loading_small);
		setContentView(R.layout.task_apply);
		Title = intent.getStringExtra("Title");
		setTitle("法律超市");
		pc = ProductColumnByUser.getInstance(this);
		request = new ERequest();
		request.PageSize = 10;
		request.Status = 4;
		request.CurrentPage = 1;
		request.IntKeyword3 = intent.getIntExtra("TypeID", 0);
		// super.onCreate here is ListActivity.onCreate, which reads the same intent again, assigns
		// a fresh ERequest and its own loading dialog, and sets product and cache.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		// ListActivity.onDestroy, reached through super, then dismisses ListActivity's own dialog
		// as well.
		if(loading!=null && loading.isShowing()) loading.dismiss();
		super.onDestroy();
	}

	private FragmentList fragmentList;;
	@Override
	protected int InitTabs(List<Fragment> fragments) {
		fragments.add(new FragmentColumnList());
		fragmentList = new FragmentList();
		fragments.add(fragmentList);
		SwitchPage(PageIndex);
		// Unlike ListActivity, this loads at once, with no 200 ms delay and no new-version check.
		if(PageIndex == 1){
			
			getItems();
		}
		return PageIndex;
	}

	/**
	 * 加载后台数据
	 */
	public void getItems() {
		// Titles longer than 8 characters are cut to 8 characters plus "...", and the title is set
		// only when the fragment is attached.
		if(fragmentList.isAdded() && Title != null){
			if(Title.length() > 8) Title = TextUtils.substring(Title, 0, 8) + "...";
			fragmentList.holder.actionBar.setTitle(Title);
		}
		RegionID = request.RegionID;
		
		RequestParams params = new RequestParams();
		try { 
			params = HttpHelper.toRequestParams(request, "");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		Fetch.Debug(TAG, params.toString());
		HttpHelper.doInvoke(Config.getApiUrl() + "LawyerProduct", "doSearch", true, "", params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				ShowLoading(true, "正在加载中...");				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Failure only hides the dialog; no error tip is shown and the pull-to-refresh
				// state is left as it is.
				ShowLoading(false, "");
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Parses the same "total", "pagecount" and "rows" shape as
				// ListActivity.DataBind(String) and writes the counts into the shared request.
				String response = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(response);
					request.RecordCount = jsonObject.getInt("total");
					request.PageCount = jsonObject.getInt("pagecount");
					JSONArray arrays = jsonObject.getJSONArray("rows");
					List<EProductList> list = new ArrayList<EProductList>();
					for(int i = 0; i < arrays.length(); i++){
						EProductList obj = new EProductList(arrays.getJSONObject(i));
						list.add(obj);
					}
					if(fragmentList.isAdded()){
						fragmentList.setData(list);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ShowLoading(false, "");
			}
		});
	}
	
	/**
	 * 显示loading
	 * @param israise 是要显示还是关闭
	 * @param msg 显示的消息
	 */
	public void ShowLoading(boolean israise,String msg){
		if (israise) {
			if(!TextUtils.isEmpty(msg)) loading.setText(msg);
			if(!loading.isShowing()) loading.show();
		} else {
			loading.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(resultCode){
		case 4003:
			if(data!=null){
				request.RegionID = data.getIntExtra("RegionID", 0);
				if(RegionID != request.RegionID){ //当前页面选择地区之后
					RegionID = request.RegionID;
					request.CurrentPage = 1;
					getItems();
				}
    		}
			break;
		}
		// super here is ListActivity.onActivityResult, which then checks the same result code
		// against ListActivity's own RegionID field.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
