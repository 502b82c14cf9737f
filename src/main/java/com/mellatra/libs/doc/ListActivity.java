/*
 * Shows a paged list of the user's documents fetched from the media API, with pull-down to reload
 * the first page and pull-up to append the next one. onCreate builds the adapter, then the
 * ViewHolder that wires the action bar and list, then loads page 1. getItems either replaces or
 * appends rows, records currentPage, and lets dataSetChanged turn off pull-up once the last page
 * is in. A row's delete button opens a confirmation dialog that leads to doDelete, and the upload
 * action opens AddActivity, whose successful result starts a refresh.
 */
package com.mellatra.libs.doc;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.AbstractAction;
import com.mellatra.core.Config;
import com.mellatra.core.activity.BaseActivity;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.TimeUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.Alert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class ListActivity extends BaseActivity implements OnItemClickListener,OnClickListener {
	
	private ViewHolder holder;
	private String tag = ListActivity.class.getSimpleName();
	private Adapter adapter;
	private Alert alert;
	private int currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		String title = IntentUtils.getString(getIntent(), "title");
		// A missing or empty title extra falls back to a fixed default title.
		if(TextUtils.isEmpty(title))
		{
			title = "我的文档";
		}
		setTitle(title);
		// Order matters here: the ViewHolder constructor hands adapter to the list and reads
		// getTitle(), so both must be set first, and getItems needs holder for its callbacks.
		adapter = new Adapter(ListActivity.this);
		holder = new ViewHolder(getWindow().getDecorView());
		getItems(1,true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing a dialog that is still showing keeps it from outliving the activity's window.
		if(alert !=null && alert.isShowing())
		{
			alert.dismiss();
		}
	}
	
	private void getItems(final int page,boolean showLoading) {
		// This is recorded when the page has loaded. dataSetChanged compares it with the
		// returned page count, and a pull-up asks for currentPage + 1.
		RequestParams data = new RequestParams();
		data.put("method", "getItems");
		data.put("userid", app.getUserid());
		data.put("lawyerid", app.getUserid());
		data.put("page", page);
		GoTo(new Api("get", Config.getApiUrl()+"media"), data, showLoading, new ResponseHandler() {
			
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);
				try {
					Result result = JsonUtils.fromJson(responseBody, Result.class);
					// Page 1, whether from onCreate or a pull-down, replaces the rows; any later
					// page is appended.
					if(page ==1)
					{
						adapter.setData(result.rows);
					}else {
						adapter.put(result.rows);
					}
					// currentPage changes only after a page parses, so a failed pull-up leaves it
					// as it was and the next pull-up asks for the same page again.
					currentPage = page;
					dataSetChanged(result.pagecount);
				} catch (Exception e) {
					e.printStackTrace();
					// Without this call a parse failure would leave the refresh indicator
					// spinning.
					holder.pullToRefreshListView1.onRefreshComplete();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				holder.pullToRefreshListView1.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Ends the running refresh and turns pull-up off on the last page. For example, pagecount 5
	 * after page 2 keeps BOTH so a pull-up asks for page 3, while pagecount 3 after page 3 leaves
	 * only pull-down.
	 */
	private void dataSetChanged(int pagecount) {
		holder.pullToRefreshListView1.onRefreshComplete();
		if(pagecount <= currentPage)
		{
			holder.pullToRefreshListView1.setMode(Mode.PULL_FROM_START);
		}else {
			holder.pullToRefreshListView1.setMode(Mode.BOTH);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * Holds the activity's action bar and list and wires them up once, in the constructor.
	 */
	class ViewHolder{
		
		private PullToRefreshListView pullToRefreshListView1;
		private ActionBar actionBar;

		public ViewHolder(View root) {
			super();
			actionBar = ViewUtils.findViewById(root, R.id.actionBar1);
			actionBar.setTitle(getTitle());
			actionBar.setHomeAction(new BackAction());
			actionBar.addAction(new AddAction());
			pullToRefreshListView1 = ViewUtils.findViewById(root, R.id.pullToRefreshListView1);
			pullToRefreshListView1.setEmptyView(root.findViewById(R.id.tv_nodata));
			pullToRefreshListView1.setAdapter(adapter);
			pullToRefreshListView1.setOnItemClickListener(ListActivity.this);
			
			pullToRefreshListView1.setMode(Mode.BOTH);
			//设置下拉刷新标签
			pullToRefreshListView1.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("下拉刷新");
			pullToRefreshListView1.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新");
			pullToRefreshListView1.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新");
			//设置上拉加载标签
			pullToRefreshListView1.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
			pullToRefreshListView1.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
			pullToRefreshListView1.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
			
			pullToRefreshListView1.setOnRefreshListener(new OnRefreshListener2<ListView>(){

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Pull-down always reloads from page 1 without the loading dialog.
					getItems(1,false);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					getItems(currentPage+1,false);
				}
				
			});
		}
	}

	/**
	 * Owns the row list; setData and put are its refresh paths, while doDelete removes from list
	 * directly and then notifies.
	 */
	class Adapter extends BaseAdapter
	{
		private Context context;
		private List<EItem> list = new ArrayList<EItem>();
		public Adapter(Context context)
		{
			super();
			this.context = context;
		}
		
		public void setData(List<EItem> data)
		{
			list.clear();
			list.addAll(data);
			notifyDataSetChanged();
		}
		
		public void put(List<EItem> data)
		{
			list.addAll(data);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public EItem getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EItem item = getItem(position);
			// A new row view gets an ItemHolder, whose constructor stores itself as the view's
			// tag, so a recycled view can be cast back at the else branch.
			if(convertView ==null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.doc_item_1,null);
				ItemHolder holder = new ItemHolder(convertView);
				holder.DataBind(item,position);
			}else{
				ItemHolder holder = (ItemHolder) convertView.getTag();
				holder.DataBind(item,position);
			}
			return convertView;
		}
		
		class ItemHolder
		{
			private ImageView iv_icon;
			private TextView tv_title;
			private TextView tv_intro;
			private TextView tv_time;
			private TextView tv_column;
			private TextView tv_del;
			
			public ItemHolder(View root) {
				super();
				tv_title = ViewUtils.findViewById(root, R.id.tv_title);
				tv_intro = ViewUtils.findViewById(root, R.id.tv_intro);
				tv_time = ViewUtils.findViewById(root, R.id.tv_time);
				iv_icon = ViewUtils.findViewById(root, R.id.iv_icon);
				tv_column = ViewUtils.findViewById(root, R.id.tv_column);
				tv_del = ViewUtils.findViewById(root, R.id.tv_del);
				// Every row's delete label shares the activity as listener, and onClick tells rows
				// apart by the position tag set in DataBind.
				tv_del.setOnClickListener(ListActivity.this);
				root.setTag(this);
			}
			
			public void DataBind(EItem item,int position)
			{
				tv_title.setText(item.Title);
				tv_intro.setText(item.Intro);
				// A row with no update time shows "-" in place of a formatted date.
				if(item.Updated != null)
				{
					tv_time.setText(TimeUtils.toString(item.Updated, "yyyy-MM-dd HH:mm"));
				}else {
					tv_time.setText("-");
				}
				tv_column.setText(item.ColumnName);
				// Recycled views are rebound each time, so this tag always holds the position of
				// the row currently shown.
				tv_del.setTag(position);
			}
		}
	}
	
	/**
	 * Resolves a drawable named from the column id, e.g. ColumnID 4 looks up "file_sort_4"; when
	 * there is no such resource the identifier is 0 and null is returned.
	 */
	private Drawable getDrawable(EItem item) {
		Drawable drawable = null;
		Resources res = getResources();
		int resid = res.getIdentifier("file_sort_"+item.ColumnID,"drawable",getPackageName());
		if(resid >0)
		{
			drawable = res.getDrawable(resid);
			drawable.setBounds(1, 1, 60, 60);
		}
		return drawable;
	}
	
	/**
	 * One document row, filled only by JsonUtils.fromJson inside Result; ArticleID is what
	 * doDelete sends to the server.
	 */
	class EItem
	{
		private String Title;
		private int ArticleID;
		private String Intro;
		private Date Updated;
		private String ColumnName;
		private int ColumnID;
	}
	
	/**
	 * Body of a getItems response: rows feeds the adapter and pagecount feeds dataSetChanged.
	 */
	class Result
	{
		private int pagecount;
		public List<EItem> rows;
	}
	
	class AddAction extends AbstractAction
	{

		public AddAction() {
			super(0, "上传");
		}

		@Override
		public void performAction(final View view) {
			Intent intent = new Intent(ListActivity.this, AddActivity.class);
			// Request code 1003 is the one onActivityResult checks for.
			startActivityForResult(intent, 1003);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tv_del)
		{
			// The tag is the adapter position stored by DataBind, so it indexes the adapter's list
			// directly.
			int position = (Integer) v.getTag();
			final EItem item = adapter.getItem(position);
			final int p = position;
			// A second tap while the dialog is open does nothing, so only one dialog is shown at a
			// time.
			if(alert ==null || !alert.isShowing())
			{
				alert = Alert.getInstance(ListActivity.this);
				alert.setTitle("删除确认");
				alert.setContent("删除后不可恢复！\n是否确认删除？");
				alert.addButton(1, "确认删除", new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The request is sent before the dialog closes; the row itself disappears
						// only once the server's reply arrives.
						doDelete(item,p);
						alert.dismiss();
					}
				});
				alert.addButton(2, "取消", new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						alert.dismiss();
					}
				});
				alert.show();
			}
		}
	}
	
	private void doDelete(final EItem item,final int position)
	{
		RequestParams data = new RequestParams();
		data.put("method", "dodelete");
		data.put("userid", app.getUserid());
		data.put("articleid", item.ArticleID);
		GoTo(new Api("POST", Config.getApiUrl()+"media"), data, true, new ResponseHandler() {
			
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);
				try {
					Emsg msg = JsonUtils.fromJson(responseBody, Emsg.class);
					// Success is judged by the Code in the JSON body, not by the HTTP status; any
					// other code shows the server's Message.
					if(msg.Code==200)
					{
						// This removes the row by the item captured when delete was tapped,
						// not by its position, which a refresh may have changed.
						adapter.list.remove(item);
						adapter.notifyDataSetChanged();
					}else {
						showError(msg.Message);
					}
				} catch (Exception e) {
					// A reply that fails to parse is only logged, and the row stays in the list.
					e.printStackTrace();
				}
			}
		});
	}
	
	class Emsg
	{
		private int Code;
		private String Message;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode ==1003 && resultCode == RESULT_OK)
		{
			// After a successful upload this starts the list's refresh so the new document can
			// appear.
			holder.pullToRefreshListView1.setRefreshing();
		}
	}
	
}
