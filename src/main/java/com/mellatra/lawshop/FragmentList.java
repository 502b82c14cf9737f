/*
 * Shows a paged, filterable product list inside a host ListActivity, whose request object holds
 * every filter and paging value. Opening a filter button shows a full-screen drop-down menu, and
 * picking an entry writes fields on context.request, resets it to page 1 and calls
 * context.getItems(). Results come back through setData, which either replaces or extends the
 * adapter and stops the pull-to-refresh indicator. Only one popup exists at a time; popupWindow
 * and currentButton are shared by the click handler, the menu holders and closePopupWindow. The
 * letter overlay is added to the WindowManager in onActivityCreated and removed in onDestroy, so
 * those calls must stay paired.
 */
package com.mellatra.lawshop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Fetch;
import com.mellatra.adapter.ColumnAdapter;
import com.mellatra.adapter.ProductColumnAdapter;
import com.mellatra.adapter.ProductListAdapter;
import com.mellatra.adapter.RegionListAdapter;
import com.mellatra.bll.Cache;
import com.mellatra.bll.LawColumn;
import com.mellatra.bll.ProductColumnByUser;
import com.mellatra.bll.Region;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.FindLawyer_List;
import com.mellatra.model.ECache;
import com.mellatra.model.EColumn;
import com.mellatra.model.EProductColumnByUser;
import com.mellatra.model.EProductList;
import com.mellatra.model.ERegion;
import com.mellatra.org.MyOrgActivity;
import com.mellatra.utils.TextHelper;
import com.mellatra.widget.MyLetterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentList extends BaseFragment implements View.OnClickListener {

	/**
	 * Used only as the tag for Fetch.Debug logging.
	 */
	private String TAG = FindLawyer_List.class.getSimpleName();
	/**
	 * Seeded from the cache in onCreate and later replaced or extended by setData; MenuHolder4
	 * also resets its service type.
	 */
	public ProductListAdapter adapter;
	private WindowManager windowManager;
	private LayoutInflater inflater;
	private ListActivity context;
	private TextView overlay;
	/**
	 * Maps an index letter to a list position; RegionListAdapter receives it in MenuHolder2 and
	 * LetterListViewListener reads it to jump the region list.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private OverlayThread overlayThread;
	private Handler handler;
	/**
	 * Label TextView inside the last clicked filter button; setArrow swaps its right-hand drawable
	 * and does nothing while this is still null.
	 */
	private TextView currentButton;
	/**
	 * Non-null while a filter menu is open; onClick ignores further clicks until closePopupWindow
	 * or the dismiss listener clears it.
	 */
	public PopupWindow popupWindow;
	private LawColumn column;
	private ProductColumnByUser pcu;
	/**
	 * Kept so the letter listener can scroll the region list; it is set only when the area menu is
	 * opened.
	 */
	private MenuHolder2 menuHolder2;
	/**
	 * Service type fixed by the caller through Keyword2, or 0 when none is fixed; item clicks use
	 * it to choose the next screen.
	 */
	private int serviceType;
	public ViewHolder holder;
	private String detailUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host activity must be a ListActivity, because its request, getCacheKey, apis and Title
		// drive every filter and page load here.
		context = (ListActivity) getActivity();
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		inflater = context.getLayoutInflater();
		column = LawColumn.getInstance(context);
		pcu = ProductColumnByUser.getInstance(context);
		
		// getCache can return null when nothing is cached, and the adapter is created with that
		// value as is.
		adapter = new ProductListAdapter(context, 0, getCache());

		// Keyword2 must hold a decimal integer when present, because Integer.valueOf throws
		// NumberFormatException on any other text.
		if (!TextUtils.isEmpty(context.request.Keyword2)) {
			serviceType = Integer.valueOf(context.request.Keyword2);
			adapter.setServiceType(serviceType);
		}

		alphaIndexer = new HashMap<String, Integer>();
		overlayThread = new OverlayThread();
		handler = new Handler();
	}

	/**
	 * Rebuilds the last stored list from the cache entry under the host's cache key, or returns
	 * null when no entry exists. New-version data is a bare JSON array, and each element is
	 * rebuilt from its string form. Older data is an object whose "rows" array holds the items,
	 * for example {"rows":[{...},{...}]} gives two items. On a JSONException the items parsed so
	 * far are kept and returned.
	 */
	public List<EProductList> getCache() {
		ECache cache = Cache.getInstance(getActivity()).getItem(
				context.getCacheKey());

		List<EProductList> items = null;

		if (cache != null) {
			items = new ArrayList<EProductList>();
			try {
				if (app.isNewVersion()) {
					JSONArray array = new JSONArray(cache.getData());
					for (int i = 0; i < array.length(); i++) {
						items.add(new EProductList(array.getJSONObject(i).toString()));
					}
				} else {
					JSONArray array = (new JSONObject(cache.getData()))
							.getJSONArray("rows");
					for (int i = 0; i < array.length(); i++) {
						items.add(new EProductList(array.getJSONObject(i)));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return items;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Not attached here, because the fragment framework adds the returned view to the
		// container itself.
		View layout = inflater.inflate(R.layout.shop_product_list, container, false);
		// ViewHolder binds the list to the adapter, so this must run after onCreate has built it.
		holder = new ViewHolder(layout);

		return layout;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The overlay must be in the window before any letter is touched, since
		// LetterListViewListener writes to it directly.
		initOverlay();
		setCityName(context.request.RegionID);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Closing here keeps a menu from staying open over another screen.
		closePopupWindow();
		Fetch.Debug(TAG, "onPause");
	}
	
	/**
	 * The anchor must be a RelativeLayout whose first child is the label. Picking "不限" puts back
	 * the filter's default label, so choosing it in the area menu shows "地区" again. Other text is
	 * cut by TextHelper.SubString to a limit of 6.
	 */
	private void setText(View anchor,String text){
		TextView tv = (TextView) ((RelativeLayout)anchor).getChildAt(0);
		if (tv != null) {
			if (text.equalsIgnoreCase("不限")) {
				switch (tv.getId()) {
				case R.id.tv_area:
					text = "地区";
					break;
				case R.id.tv_workage:
					text = "执业年限";
					break;
				case R.id.tv_profession:
					text = "产品分类";
					break;
				default:
					break;
				}
			}
			tv.setText(TextHelper.SubString(text, 6));
		}
	}

	private void setArrow(int resId){
		if (currentButton!=null) {
			currentButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0); 
		}
	}
	
	@Override
	public void onDestroy() {
		closePopupWindow();
		// Pairs with addView in initOverlay.
		windowManager.removeView(overlay);
		super.onDestroy();
	}
	
	/**
	 * The overlay is its own window that cannot be touched or focused, so it floats above the
	 * letter bar without taking touches. It stays invisible until a letter is touched.
	 */
	private void initOverlay(){
		overlay = (TextView) LayoutInflater.from(context).inflate(
				com.mellatra.core.R.layout.text_overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(overlay, lp);
	}
	
	public void closePopupWindow(){
		// The arrow is reset even when no popup is showing, so calling this twice is harmless.
		setArrow(R.drawable.arrow_down3);
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (popupWindow == null) {
			
			// Each filter button must be a RelativeLayout whose first child is the label TextView.
			currentButton = (TextView) ((RelativeLayout) v).getChildAt(0);
			setArrow(R.drawable.arrow_up3);

			View view = null;
			switch (v.getId()) {
			case R.id.rl_area:
				view = inflater.inflate(R.layout.search_dialog_region, null, false);
				menuHolder2 = new MenuHolder2(v, view);
				break;
			case R.id.rl_workage:
				view = inflater.inflate(R.layout.shop_search_dialog_workage, null, false);
				new MenuHolder1(v, view);
				break;
			case R.id.rl_profession:
				view = inflater.inflate(R.layout.shop_search_dialog_profession, null, false);
				new MenuHolder4(v, view);
				break;
			default:
				break;
			}
			popupWindow = new PopupWindow(view);
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// Touches that reach the popup's root view itself, such as on the area around the
			// list, close it; returning false leaves the event unconsumed.
			view.setOnTouchListener(new View.OnTouchListener() {
						@SuppressLint("ClickableViewAccessibility")
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							closePopupWindow();
							return false;
						}
					});
			view.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_DOWN
									&& keyCode == KeyEvent.KEYCODE_BACK) {
								closePopupWindow();
							}
							return false;
						}

					});
			// Focus lets the back key reach the key listener, and outside touches dismiss the
			// popup without going through closePopupWindow.
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			// Covers dismissals that bypass closePopupWindow, clearing popupWindow so the next
			// button click can open a menu.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							setArrow(R.drawable.arrow_down3);
							popupWindow = null;
						}
					});
			popupWindow.update();
			// Every menu drops from the same popwin_location view rather than from the button that
			// was clicked.
			popupWindow.showAsDropDown(holder.popwin_location);
		}
	}

	
	@Override
	public void onStart() {
		super.onStart();
		Fetch.Debug(TAG, "onStart");
	}

	
	/**
	 * An empty adapter shows the rl1 view in place of the list.
	 */
	public void switchData() {
		if (adapter.getCount() < 1) {
			holder.rl1.setVisibility(View.VISIBLE);
			holder.mPullRefreshListView.setVisibility(View.GONE);
		} else {
			holder.rl1.setVisibility(View.GONE);
			holder.mPullRefreshListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Page 1 or lower replaces the list contents, and later pages are appended; with CurrentPage
	 * 3, the third page's rows are added after the first two. onRefreshComplete stops whichever
	 * pull indicator started the load.
	 */
	public void setData(List<EProductList> data) {
		if (context.request.CurrentPage <= 1) {
			adapter.clear();
			adapter.putData(data);
		}else{
			adapter.putData(data);
		}
		for (EProductList item : data) {
			Fetch.Debug(TAG, item.prices);
		}
		
		Fetch.Debug(TAG, String.format("当前%1$s页", context.request.CurrentPage));
		switchData();
		adapter.notifyDataSetChanged();
		holder.mPullRefreshListView.onRefreshComplete();
		setCityName(context.request.RegionID);
		
	}

	/**
	 * Checks for an attached fragment and a built view because onActivityResult can call this at
	 * other times; the second action-bar action must be a Button. An unknown region keeps the
	 * label "切换城市". Names over five characters are cut, so a seven-character name shows its first
	 * five followed by "...".
	 */
	private void setCityName(int RegionID) {
		if (isAdded() && holder != null && holder.actionBar != null
				&& holder.actionBar.getActionCount() >= 2
				&& holder.actionBar.getActionAt(1) instanceof Button) {
			ERegion item = Region.getInstance(context, "vIFO_Region").getItem(
					RegionID);
			String cName = "切换城市";
			if (item != null) {
				cName = item.Name;
			}
			Button btn = (Button) holder.actionBar.getActionAt(1);
			if (cName.length() > 5) {
				btn.setText(cName.substring(0, 5) + "...");
			} else {
				btn.setText(cName);
			}
		}
	}
	
	/**
	 * actionBar 左上角的图标
	 */
	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			context.finish();
		}
	}
	
	
	// ListView 界面
	class ViewHolder {

		/**
		 * Used only to delay onRefreshComplete when there is no further page.
		 */
		private Handler mHandler = new Handler();
		private TextView bottom_tips;
		private View rl_profession;
		private View rl_workage;
		private View rl_area;
		private View popwin_location;
		private View rl1;
		public ActionBar actionBar;
		public PullToRefreshListView mPullRefreshListView;
		private ListView mListView;

		public ViewHolder(View root){
			this.bottom_tips = (TextView) root.findViewById(R.id.bottom_tips);
			bottom_tips.setVisibility(View.GONE);
			// Hidden at start; a click goes to the logon screen when no user id is set, below 1,
			// and otherwise to MyOrgActivity.
			bottom_tips.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(app.getUserid()<1){
						Intent _intent = new Intent(context,
								LogonActivity.class);
						_intent.putExtra("callback", 1);
						startActivity(_intent);
					}else{
						Intent intent = new Intent(context, MyOrgActivity.class);
						startActivity(intent);
					}
				}
			});
			
			this.rl_profession = root.findViewById(R.id.rl_profession);
			this.rl_workage = root.findViewById(R.id.rl_workage);
			this.rl_area = root.findViewById(R.id.rl_area);
			this.rl_area.setOnClickListener(FragmentList.this);
			this.rl_workage.setOnClickListener(FragmentList.this);
			this.rl_profession.setOnClickListener(FragmentList.this);
			this.popwin_location = root.findViewById(R.id.popwin_location);
			this.rl1 = root.findViewById(com.mellatra.core.R.id.rl1);
			
			View include_actionBar = root.findViewById(com.mellatra.core.R.id.include1);
			include_actionBar.setVisibility(View.VISIBLE);
			this.actionBar = (ActionBar) root.findViewById(R.id.actionBar1);
			this.actionBar.setDisplayHomeAsUpEnabled(true);
			this.actionBar.setHomeAction(new BackAction());
			// Falls back to "法律超市" when the host has no title.
			this.actionBar.setTitle(TextUtils.isEmpty(context.Title)?"法律超市":context.Title);

			this.mPullRefreshListView = (PullToRefreshListView) root
					.findViewById(R.id.pull_refresh_list);

			// BOTH lets a pull down reload page 1 and a pull up load the next page.
			this.mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			this.mPullRefreshListView.getLoadingLayoutProxy(true, false)
					.setLastUpdatedLabel("下拉刷新");
			this.mPullRefreshListView.getLoadingLayoutProxy(true, false)
					.setRefreshingLabel("正在刷新");
			this.mPullRefreshListView.getLoadingLayoutProxy(true, false)
					.setReleaseLabel("放开以刷新");

			this.mPullRefreshListView.getLoadingLayoutProxy(false, true)
					.setLastUpdatedLabel("上拉加载");
			this.mPullRefreshListView.getLoadingLayoutProxy(false, true)
					.setRefreshingLabel("正在加载...");
			this.mPullRefreshListView.getLoadingLayoutProxy(false, true)
					.setReleaseLabel("放开以加载");

			this.mPullRefreshListView.setShowBottomIndicator(true);

			this.mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							String label = DateUtils.formatDateTime(context,
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);

							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							// Resetting to page 1 first makes setData replace the list rather than
							// append to it.
							context.request.CurrentPage = 1;
							context.getItems();
							
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {

							// When the last page is already shown, for example CurrentPage 3 with
							// PageCount 3, no load is made and the indicator is stopped after 500
							// ms.
							if (context.request.CurrentPage < context.request.PageCount) {
								context.request.CurrentPage++;
								context.getItems();
							} else {
								mHandler.postDelayed(new Runnable() { 
									@Override
									public void run() {
										mPullRefreshListView.onRefreshComplete();
									}
								}, 500);
							}
						}
					});

			this.mListView = this.mPullRefreshListView.getRefreshableView();
			this.mListView.setAdapter(adapter);
			this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					EProductList item = (EProductList) parent
							.getItemAtPosition(position);
					if (null != item) {
						// 根据需要进入详细页面
						String url = "";
						// In the new version the detail API URI has "{primarykey}" replaced by the
						// product id, so a URI ending in "/{primarykey}" with ProductID 42 ends in
						// "/42". The URL stays empty when the host has no "detail" API.
						if(app.isNewVersion()){
							if (context.apis!=null&&context.apis.get("detail") != null) {
								url = context.apis.get("detail").getUri();
								url = url.replaceAll("\\{primarykey\\}",String.valueOf(item.ProductID));
							}
							
							// A product that offers service types goes to SelServiceTypeActivity
							// first, unless the fragment already has a fixed service type; the
							// return skips the detail screen.
							if(item.serviceType>0&&serviceType<=0){
								Intent intent = new Intent(context,SelServiceTypeActivity.class);
								intent.putExtra("productId", item.ProductID);
								intent.putExtra("serviceType", item.serviceType);
								intent.putExtra("ApiUri", url);
								startActivity(intent);
								return;
							}
						}
						// Also the path for old-version data, in which case detailUri is passed as
						// an empty string.
						Intent intent = new Intent(context,ProductDetailsActivity.class);
						intent.putExtra("UserID", item.UserID);
						intent.putExtra("ProductID", item.ProductID);
						intent.putExtra("ProductName", item.ProductName);
						intent.putExtra("serviceType", serviceType);
						intent.putExtra("detailUri", url);
						startActivity(intent);

					}
				}
			});
		}

	}


	/**
	 * Working-age filter: entry 0 is "不限", and each string from law_user_workage_values gets
	 * ColumnID i + 1, so the first value sends 1. The chosen ColumnID goes to IntKeyword1.
	 */
	class MenuHolder1 {
		private ListView listView1;

		public MenuHolder1(final View anchor, View root) {

			this.listView1 = (ListView) root.findViewById(R.id.listView1);
			List<EColumn> list = new ArrayList<EColumn>();
			EColumn not_limit = new EColumn();
			not_limit.Title = "不限";
			list.add(0, not_limit);
			List<String> _list = TextHelper.getStringList(context,
					R.array.law_user_workage_values);
			for (int i = 0; i < _list.size(); i++) {
				EColumn item = new EColumn();
				item.Title = _list.get(i);
				item.ColumnID = i + 1;
				list.add(item);
			}
			ColumnAdapter adapter = new ColumnAdapter(context, list);
			adapter.setLayout(R.layout.column_item2);
			adapter.setLoadIcon(false);
			this.listView1.setAdapter(adapter);
			this.listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					closePopupWindow();
					EColumn item = (EColumn) parent.getItemAtPosition(position);
					setText(anchor, item.Title);

					context.request.CurrentPage = 1;
					context.request.IntKeyword1 = item.ColumnID;
					context.getItems();
				}
			});
			// onClick keeps no reference to this holder, and the tag keeps it reachable from the
			// menu view.
			root.setTag(this);
		}
	}

	/**
	 * Region filter with a letter index bar; alphaIndexer is shared with the adapter so
	 * LetterListViewListener can jump to a letter.
	 */
	class MenuHolder2 {

		private MyLetterListView myLetterListView1;
		private ListView listView1;

		public MenuHolder2(final View anchor, View root) {

			this.myLetterListView1 = (MyLetterListView) root
					.findViewById(R.id.myLetterListView1);
			this.myLetterListView1
					.setOnTouchingLetterChangedListener(new LetterListViewListener());
			RegionListAdapter adapter = new RegionListAdapter(context,
					alphaIndexer, null, "vIFO_Province");
			this.listView1 = (ListView) root.findViewById(R.id.listView1);
			this.listView1.setAdapter(adapter);
			this.listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ERegion item = (ERegion) parent.getItemAtPosition(position);
					// Entries of kind 4 do nothing and leave the popup open; any other kind sets
					// RegionID and reloads from page 1.
					if (item.kind != 4) {
						setText(anchor, item.Name);
						context.request.RegionID = item.RegionID;
						context.request.CurrentPage = 1;
						context.getItems();
						closePopupWindow();
					}
				}
			});
			// 列表顶部的“不限”项
			ERegion item = new ERegion();
			item.RegionID = 0;
			item.Name = "不限";
			item.Alif = "☆";
			item.ShortAlif = "☆";
			item.kind = 1;
			adapter.addTopItem(item, true);
			root.setTag(this);
		}
	}

	/**
	 * Law-column filter: "不限" is put before the columns from LawColumn, and a ColumnID of 0 or
	 * lower clears ColumnIds to an empty string.
	 */
	class MenuHolder3 {

		private ListView listView1;

		public MenuHolder3(final View anchor, View root) {

			this.listView1 = (ListView) root.findViewById(R.id.listView1);
			List<EColumn> list = column.getItems();
			EColumn not_limit = new EColumn();
			not_limit.Title = "不限";
			list.add(0, not_limit);
			ColumnAdapter adapter = new ColumnAdapter(context, list);
			adapter.setLayout(R.layout.column_item2);
			adapter.setLoadIcon(false);
			this.listView1.setAdapter(adapter);
			this.listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					closePopupWindow();
					EColumn item = (EColumn) parent.getItemAtPosition(position);
					setText(anchor, item.Title);
					context.request.CurrentPage = 1;
					context.request.ColumnIds = item.ColumnID>0?String.valueOf(item.ColumnID):"";
					context.getItems();
				}
			});
			root.setTag(this);
		}
	}

	/**
	 * Product-category filter: a pick sets the title, clears Keyword2 and the fixed service type
	 * so product clicks may route through SelServiceTypeActivity again, and reloads from page 1.
	 */
	class MenuHolder4 {

		private ListView listView1;

		public MenuHolder4(final View anchor, View root) {

			this.listView1 = (ListView) root.findViewById(R.id.listView1);
			List<EProductColumnByUser> list = pcu.getItems("");
			ProductColumnAdapter adapter = new ProductColumnAdapter(context,list,true);
			this.listView1.setAdapter(adapter);
			this.listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					closePopupWindow();
					EProductColumnByUser item = (EProductColumnByUser) parent.getItemAtPosition(position);
					setText(anchor, item.getName());
					context.Title = item.getName();
					holder.actionBar.setTitle(item.getName());
					context.request.Keyword2 = "";
					serviceType = 0;
					FragmentList.this.adapter.setServiceType(serviceType);
					context.request.CurrentPage = 1;
					// The column id is parsed from its string form, so it must be numeric or
					// Integer.valueOf throws.
					context.request.IntKeyword3 = Integer.valueOf(item.getColumnId().toString());
					context.request.Keyword3 = item.SearchLawColumnIds;
					context.getItems();
				}
			});
			root.setTag(this);
		}
	}	
	
	
	/**
	 * Each letter change shows the letter and restarts a 1.5 second hide timer. Removing the
	 * pending callback first keeps the overlay visible until 1.5 seconds after the last change.
	 * The list scrolls only when the adapter has indexed that letter and the region menu has been
	 * opened.
	 */
	private class LetterListViewListener implements	MyLetterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {
			overlay.setText(s);
			overlay.setVisibility(View.VISIBLE);
			handler.removeCallbacks(overlayThread);
			handler.postDelayed(overlayThread, 1500);
			if(alphaIndexer.get(s)!=null){
				if(menuHolder2!=null&&menuHolder2.listView1!=null){
					int position = alphaIndexer.get(s);
					menuHolder2.listView1.setSelection(position);
				}
			}
		}
	}

	/**
	 * A Runnable posted on the fragment's handler rather than a separate thread; it hides the
	 * overlay.
	 */
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only result code 4003 is handled; it updates the city button from the "RegionID" extra,
		// and a missing extra passes 0.
		switch (resultCode) {
		case 4003:
			if (data != null)
				setCityName(data.getIntExtra("RegionID", 0));
			break;
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

}
