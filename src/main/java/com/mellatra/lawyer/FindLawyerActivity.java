/*
 * Shows a short menu of find-a-lawyer options parsed from inline JSON and routes each tap to
 * another screen or to a full-screen popup. onCreate prepares a shared search request and builds
 * the adapter. It then builds the ViewHolder, which binds the list to the adapter and to
 * onItemClick, and finally fills the adapter. The popup pages through product columns in a grid;
 * picking one writes its id into the shared request and starts a search screen for a result. The
 * popupWindow field doubles as a guard: while it is non-null, taps on the menu are ignored.
 */
package com.mellatra.lawyer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.adapter.ProductColumnAdapter;
import com.mellatra.bll.ProductColumnByUser;
import com.mellatra.core.Config;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.model.EProductColumnByUser;
import com.mellatra.model.ERequest;
import com.mellatra.userinfo.FindLawyer2Activity;
import com.mellatra.utils.JsonUtils;
import com.mellatra.widget.Guide;
import com.mellatra.widget.MyListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindLawyerActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private Adapter adapter;
	private ViewHolder holder;
	private PopupWindow popupWindow;
	private ProductColumnByUser pcu;
	/**
	 * Search request reused across column picks; each pick overwrites CurrentPage and IntKeyword3
	 * but leaves PageSize and IntKeyword4 as onCreate set them.
	 */
	private ERequest request;
	private Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_findlawyer);
		Intent intent = getIntent();
		// Must be set before Init, because each EItem constructor resolves its icon name through
		// resources.
		resources = getResources();
		// Created before the ViewHolder, whose constructor attaches this adapter to the list.
		adapter = new Adapter(this);
		pcu = ProductColumnByUser.getInstance(this);
		request = new ERequest();
		request.PageSize = 20;
		request.CurrentPage = 1;
		request.IntKeyword4 = IntentUtils.getInteger(intent, "IntKeyword4");
		// Must follow setContentView, since the holder's field initializer and constructor look up
		// views in the inflated layout.
		holder = new ViewHolder();
		// Two entries: id 1 opens the lawyer-details search and id 2 falls to the popup branch in
		// onItemClick; the actname key is not read by EItem.
		Init("[{\"id\":1,\"title\":\"按律师资料查询\",\"icon\":\"icon_search_card\"},"
				+ "{\"id\":2,\"title\":\"按咨询问题查询\",\"icon\":\"icon_search_case\",\"actname\":\"com.wshl.lawshop.SelServiceTypeActivity\"}]");
	}

	private void Init(String rawJson) {
		try {
			// A malformed entry throws out of the loop and the catch only logs it, so setData is
			// never reached and the adapter keeps its previous contents.
			List<EItem> list = new ArrayList<EItem>();
			JSONArray arr = new JSONArray(rawJson);
			for (int i = 0; i < arr.length(); i++) {
				list.add(new EItem(arr.getJSONObject(i)));
			}
			adapter.setData(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closePopupWindow();
	}

	/**
	 * The field is reset here only when the popup is showing. A popup dismissed any other way is
	 * cleared by its dismiss listener.
	 */
	public void closePopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		// Taps are ignored while a popup exists; the field is cleared by closePopupWindow or by
		// the dismiss listener.
		if (popupWindow == null) {
			EItem item = (EItem) parent.getItemAtPosition(position);
			// Dispatch on the item's JSON id: 1 starts the detailed search, 3 launches the
			// reference-list plugin with a bundle of entry URL, avatar, page title and no search
			// bar, and any other id, such as 2, opens the column popup.
			if (item.getId() == 1) {
				Intent intent = new Intent(this, FindLawyer2Activity.class);
				startActivity(intent);
			} else if (item.getId() == 3) {
				Bundle data = new Bundle();
				data.putString(
						"entry",
						Config.getApi("reference")
								+ "&method=entry&ordertype=2");
				data.putString("avatarUri", Config.getAvatarUri());
				data.putString("pagetitle", "定向咨询");
				data.putBoolean("searchBar", false);
				app.RunPlugins("com.mellatra.plugin.legalcase",
						"com.mellatra.plugin.legalcase.ReferenceListActivity", data);
			} else {
				// Inflated with a null parent, so the popup's size comes only from the
				// MATCH_PARENT width and height set below.
				View view = getLayoutInflater().inflate(R.layout.guide_page,
						null, false);
				// Fills the guide pager inside view; the holder stores itself as view's tag.
				new MenuHolder3(itemView, view);
				popupWindow = new PopupWindow(view);
				popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
				popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
				// Clears the field however the popup goes away, so the next menu tap can open a
				// new one.
				popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						popupWindow = null;
					}
				});
				// A touch that reaches the popup content view closes the popup; returning false
				// leaves the event unconsumed.
				view.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						closePopupWindow();
						return false;
					}
				});
				// Closes only on the down event of the back key; the up event and all other keys
				// pass through unhandled.
				view.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								closePopupWindow();
							}
						}
						return false;
					}
				});
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.update();
				// Anchored below popwin_location, which the ViewHolder looked up.
				popupWindow.showAsDropDown(holder.popwin_location);
			}
		}
	}

	private class ViewHolder {
		/**
		 * This initializer runs before the constructor body, so setContentView must already have
		 * run when the holder is created.
		 */
		public ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		public View popwin_location;
		public MyListView listView1;

		public ViewHolder() {
			// ActionBar
			actionBar.setTitle(getString(R.string.text_find_lawyer));
			actionBar.setHomeAction(new BackAction());
			popwin_location = findViewById(R.id.popwin_location);
			listView1 = (MyListView) findViewById(R.id.listView1);
			listView1.setAdapter(adapter);
			listView1.setOnItemClickListener(FindLawyerActivity.this);
		}
	}

	/**
	 * Alternative popup content listing the user's columns in a plain list; picking one closes the
	 * popup first and then starts the same column search as MenuHolder3.
	 */
	class MenuHolder4 {
		private ListView listView1;

		public MenuHolder4(View anchor, View v) {
			listView1 = (ListView) v.findViewById(R.id.listView1);
			List<EProductColumnByUser> list = pcu.getItems("");
			ProductColumnAdapter adapter = new ProductColumnAdapter(
					FindLawyerActivity.this, list, true);
			listView1.setAdapter(adapter);
			listView1
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							closePopupWindow();
							EProductColumnByUser item = (EProductColumnByUser) parent
									.getItemAtPosition(position);
							// Restart paging for the new column; the request object is shared, so
							// an old page number would otherwise carry over.
							request.CurrentPage = 1;
							// Converts the column id through its string form, e.g. 7 becomes "7"
							// and then Integer 7.
							request.IntKeyword3 = Integer.valueOf(String
									.valueOf(item.getColumnId()));
							Intent intent = new Intent(FindLawyerActivity.this,
									com.mellatra.userinfo.FindLawyerActivity.class);
							intent.putExtra("request", request);
							// A title is passed only for positive column ids; zero or negative ids
							// open the search without one.
							if (item.getColumnId() > 0) {
								intent.putExtra("title", item.getName());
							}
							// Started for a result with request code 2.
							startActivityForResult(intent, 2);
						}
					});
			v.setTag(this);
		}

	}

	/**
	 * One menu entry built from a JSON object; icon holds a drawable resource id, 0 when the name
	 * is empty or getIdentifier finds no drawable of that name.
	 */
	class EItem {
		private String title;
		private int icon;
		private int id;
		public EItem() {

		}

		public EItem(JSONObject json) {
			// If a read throws, fields set before it keep their values, the rest stay at defaults
			// (null title, 0 id), and the entry is still added to the menu.
			try {
				title = JsonUtils.getString(json, "title");
				String tmp = JsonUtils.getString(json, "icon");
				if(!TextUtils.isEmpty(tmp)){
					icon = resources.getIdentifier(tmp, "drawable",
							getPackageName());
				}
				id = JsonUtils.getInt(json, "id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getIcon() {
			return icon;
		}

		public void setIcon(int icon) {
			this.icon = icon;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
	}

	/**
	 * Menu adapter that owns its list; setData replaces the contents and refreshes the list view.
	 */
	class Adapter extends BaseAdapter {
		private List<EItem> list = new ArrayList<EItem>();
		private LayoutInflater inflater;

		public Adapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setData(List<EItem> data) {
			list.clear();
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
			// Every row reports id 0; onItemClick looks items up by position, not by id.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			EItem item = getItem(position);
			// New rows get an ItemHoler that stores itself as the view's tag; recycled rows read
			// it back, so any row view passed in must have been built here.
			if (view == null) {
				view = inflater.inflate(R.layout.horizontal_item1, null);
				ItemHoler holder = new ItemHoler(view);
				holder.DataBind(item);
			} else {
				ItemHoler holder = (ItemHoler) view.getTag();
				holder.DataBind(item);
			}
			return view;
		}

		class ItemHoler {
			private TextView tv_title;
			private ImageView iv_icon;

			public ItemHoler(View v) {
				tv_title = (TextView) v.findViewById(R.id.tv_title);
				iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
				v.setTag(this);
			}

			public void DataBind(EItem item) {
				tv_title.setText(item.getTitle());
				iv_icon.setImageResource(item.getIcon());
			}
		}
	}

	/**
	 * Builds the column popup: hides the header bar included in guide_page when present and hands
	 * the pager and dot container to GuidePage.
	 */
	class MenuHolder3 {
		private ViewPager vp;
		private LinearLayout ll;

		public MenuHolder3(View anchor, View v) {
			View bar = v.findViewById(R.id.include1);
			if (bar != null)
				bar.setVisibility(View.GONE);
			vp = (ViewPager) v.findViewById(R.id.viewpager);
			ll = (LinearLayout) v.findViewById(R.id.ll);
			new GuidePage(FindLawyerActivity.this, vp, ll);
			v.setTag(this);
		}

		/**
		 * One grid page of product columns; pcu.getItems gets 12, this page number and the
		 * parentid>0 filter, the same 12 and filter AddView passes to getPageCount, so the page
		 * count matches the pages built.
		 */
		private View MakeView(final int Page) {
			LinearLayout view = (LinearLayout) LayoutInflater.from(
					FindLawyerActivity.this).inflate(
					R.layout.activity_sel_column, null);
			GridView gv = (GridView) view.findViewById(R.id.gridView1);
			ProductColumnAdapter adapter = new ProductColumnAdapter(
					FindLawyerActivity.this, pcu.getItems(12, Page,
							"parentid>0"), false);
			adapter.setIconSize(72);
			adapter.setTitleLayout(R.layout.column_item4);
			adapter.setItemLayout(R.layout.column_item4);
			adapter.setDirection(1);
			gv.setAdapter(adapter);
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					EProductColumnByUser item = (EProductColumnByUser) parent
							.getItemAtPosition(position);
					// Same column search as MenuHolder4, except here the popup is closed after the
					// activity is started.
					request.CurrentPage = 1;
					request.IntKeyword3 = Integer.valueOf(String.valueOf(item
							.getColumnId()));
					Intent intent = new Intent(FindLawyerActivity.this,
							com.mellatra.userinfo.FindLawyerActivity.class);
					intent.putExtra("request", request);
					if (item.getColumnId() > 0) {
						intent.putExtra("title", item.getName());
					}
					startActivityForResult(intent, 2);
					closePopupWindow();
				}
			});
			return view;
		}

		class GuidePage extends Guide {
			public GuidePage(Context context, ViewPager vp, LinearLayout ll) {
				super(context, vp, ll);
			}

			/**
			 * Adds one grid view per page, numbered from 1: with a page count of 3 it adds
			 * MakeView(1), MakeView(2) and MakeView(3); a count of 0 adds none.
			 */
			protected int AddView(List<View> views) {
				setDotResid(R.drawable.dot2);
				int PageSize = pcu.getPageCount(12, "parentid>0");
				for (int i = 0; i < PageSize; i++) {
					views.add(MakeView(i + 1));
				}
				return 0;
			}
		}
	}
}
