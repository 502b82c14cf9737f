/*
 * Shows the service-type picker of the find-lawyer flow as a swipeable set of grids of product
 * columns. GuidePage asks the activity's pc object for a page count and builds one grid page per
 * count through MakeView. Each grid is backed by an Adapter over that page's column items. Tapping
 * a column writes its ids into the activity's shared request, switches the activity to page 1, and
 * 500 ms later resets the request to its first page and loads items.
 */
package com.mellatra.lawyer.task;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.R;
import com.mellatra.model.EProductColumnByUser;
import com.mellatra.widget.Guide;

import java.util.ArrayList;
import java.util.List;

public class FindLawyer_SelServiceType extends BaseFragment implements
View.OnClickListener {
	public String TAG = FindLawyer_SelServiceType.class.getSimpleName();
	private ViewHolder holder;
	private FindLawyerActivity context;
	private LayoutInflater inflater;
	private int PageSize = 12;
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.ReLoadSharedPreferences();
		context =  (FindLawyerActivity) getActivity();
		// The PageSize extra, 12 if absent, sets both the page count and how many columns each
		// page fetches, so the two stay in step.
		PageSize = context.getIntent().getIntExtra("PageSize", 12);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lawyer_service_sel_page, container, false);
		holder = new ViewHolder(view);
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The guide needs holder.vp and holder.ll, which exist only after onCreateView has run.
		new GuidePage(context, holder.vp,holder.ll);
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onClick(View v) {
	}
	private class ViewHolder{
		private ViewPager vp;
		private LinearLayout ll;
		private TextView tv_title;
		public ActionBar actionBar;
		public ViewHolder(View v) {
			vp = (ViewPager)v.findViewById(R.id.viewpager);
			ll = (LinearLayout)v.findViewById(R.id.ll);
			tv_title = (TextView)v.findViewById(R.id.tv_title);

			actionBar = (ActionBar)v.findViewById(R.id.actionBar1);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new BackAction());
			actionBar.setTitle("法律超市");

			tv_title.setText(Html.fromHtml("开创法律服务新模式"));
			v.findViewById(R.id.rl_head).setVisibility(View.GONE);
		}
	}
	/**
	 * Page is 1-based. The returned view is a grid of that page's columns, and its click handler
	 * drives the move to the list page.
	 */
	private View MakeView(int Page) {
		LinearLayout view = (LinearLayout)inflater
				.inflate(R.layout.activity_sel_column, null);
		GridView gv = (GridView)view.findViewById(R.id.gridView1);

		Adapter adapter = new Adapter(context,context.pc.getItems(PageSize,Page,""));
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				EProductColumnByUser item = (EProductColumnByUser)parent.getItemAtPosition(position);
				// The column id is turned into text and then parsed, so an id whose text is not an
				// integer throws NumberFormatException.
				context.request.IntKeyword3 = Integer.valueOf(item.getColumnId().toString());
				context.request.Keyword3 = item.SearchLawColumnIds;
				context.SwitchPage(1);
				context.ServiceTypeName = item.getName();
				// The load is delayed 500 ms after SwitchPage(1), and it resets to page 1 so an
				// earlier paging position is not reused.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						context.request.CurrentPage = 1;
						context.getItems();
					}
				}, 500);
			}
		});
		return view;
	}

	class GuidePage extends Guide {
		public GuidePage(Context context, ViewPager vp, LinearLayout ll) {
			super(context, vp, ll);
		}
		@Override
		protected int AddView(List<View> views) {
			setDotResid(R.drawable.dot2);
			// Pages are passed to MakeView counting from 1, so a count of 3 builds grids for pages
			// 1, 2 and 3. With fewer than two pages the dot row is hidden.
			int PageCount = context.pc.getPageCount(PageSize,"");
			for (int i = 0; i < PageCount; i++) {
				views.add(MakeView(i + 1));
			}
			if (PageCount < 2) {
				dotContainer.setVisibility(View.GONE);
			}
			return 0;
		}
	}
	/**
	 * Grid adapter over one page's columns. Each cell shows the column name with an icon above it,
	 * found by a drawable name derived from the column id.
	 */
	class Adapter extends BaseAdapter {
		private Activity context;
		private List<EProductColumnByUser> items = new ArrayList<EProductColumnByUser>();
		Resources resources;
		public Adapter(Activity context, List<EProductColumnByUser> items) {
			this.context = context;
			this.items = items;
			resources = context.getResources();
		}

		/**
		 * 设置显示数据
		 * @param data
		 */
		public void setData(List<EProductColumnByUser> data) {
			this.items = data;
		}

		public Adapter(Activity context, List<EProductColumnByUser> items,
				int layout, int Height) {
			this.context = context;
			this.items = items;
			resources = context.getResources();
		}

		/**
		 * 获取适配器所显示数据的总量
		 * 
		 * @return 数据总量
		 */
		public int getCount() {
			return items.size();
		}

		/**
		 * 通过位置，获取适配器中的实体对象
		 * 
		 * @param position
		 *            位置
		 * @return 数据对象
		 */
		public EProductColumnByUser getItem(int position) {
			return items.get(position);
		}

		/**
		 * 通过位置，获取其在适配器中的id
		 * 
		 * @param position
		 *            位置
		 * @return id
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			LayoutInflater mInflater = context.getLayoutInflater();
			// A new cell layout is inflated only when there is no recycled view. Otherwise the
			// view and its holder are reused through the view's tag.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.column_item, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			EProductColumnByUser item = items.get(position);
			// A null entry skips binding, so the view is returned without new text or icon.
			if (item != null) {
				holder.column_name.setText(item.getName());
				// The icon is found by drawable name, for example column 7 looks up "icon_st_7". A
				// result of 0 means no such drawable, and then the icon is cleared.
				int iconid = resources.getIdentifier("icon_st_"+item.getColumnId(), "drawable", context.getPackageName());
				if (iconid > 0) {
					holder.column_name.setCompoundDrawablesWithIntrinsicBounds(0, iconid, 0, 0);
				} else {
					holder.column_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
			return view;
		}


		public class ViewHolder {

			public TextView column_name;
			public ImageView vIcon;


			/**
			 * Only the column name view is looked up, and it carries both the text and the top
			 * icon.
			 */
			public ViewHolder(View v) {
				column_name = (TextView) v.findViewById(R.id.column_name);
			}
		}
	}

}
