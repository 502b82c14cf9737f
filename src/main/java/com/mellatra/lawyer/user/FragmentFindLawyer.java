/*
 * Shows a two-entry menu of ways to find a lawyer, built from an inline JSON array in which each
 * object becomes an EItem whose icon name is resolved to a drawable id and whose id decides what a
 * tap does. Adapter feeds those items to the list wired up by ViewHolder. onItemClick starts
 * FindLawyer2Activity for id 1; for any other id it opens a full-screen PopupWindow anchored under
 * popwin_location. The popup holds a ViewPager of service-column grids built by MenuHolder3, and
 * picking a column writes its id into the shared ERequest, resets it to page 1 and starts
 * FindLawyerActivity with request code 2. The popupWindow field is also a guard: while it is
 * non-null, list taps are ignored.
 */
package com.mellatra.lawyer.user;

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
import com.mellatra.lawyer.R;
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

public class FragmentFindLawyer extends BaseFragment implements AdapterView.OnItemClickListener {

	private MainActivity context;
	private Adapter adapter;
	private ViewHolder holder;
	private Resources resources;
	private PopupWindow popupWindow;
	private ERequest request;
	private ProductColumnByUser pcu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the fragment to be hosted by MainActivity; any other host throws
		// ClassCastException here.
		context = (MainActivity) getActivity();
		resources = context.getResources();
		// The adapter must exist before onCreateView, because ViewHolder attaches it to the list
		// in its constructor.
		adapter = new Adapter(getActivity());
		pcu = ProductColumnByUser.getInstance(context);
		// One request object is shared by the column handlers in MenuHolder3 and MenuHolder4,
		// which overwrite its page and column fields before each launch.
		request=new ERequest();
		request.PageSize=20;
		request.CurrentPage=1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_findlawyer, container, false);
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the list already has the adapter that Init fills. The entry
		// with id 1 leads to FindLawyer2Activity, and the entry with id 2 opens the column popup.
		Init("[{\"id\":1,\"title\":\"按律师资料查询\",\"icon\":\"icon_search_card\"},{\"id\":2,\"title\":\"按咨询问题查询\",\"icon\":\"icon_search_case\",\"actname\":\"com.wshl.lawshop.SelServiceTypeActivity\"}]");
	}
	
	/**
	 * If the JSON is malformed, the exception is printed and setData is never reached, so the
	 * adapter keeps its previous list, which is empty at first.
	 */
	private void Init(String rawJson) {
		try {
			List<FragmentFindLawyer.EItem> list=new ArrayList<FragmentFindLawyer.EItem>();
			JSONArray arr = new JSONArray(rawJson);
			for (int i = 0; i < arr.length(); i++) {
				// EItem is an inner class because its constructor reads the fragment's resources
				// and context, both set in onCreate.
				list.add(this.new EItem(arr.getJSONObject(i)));
			}
			adapter.setData(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses a popup that is still showing when the fragment is destroyed.
		closePopupWindow();
	}

    /**
     * Setting popupWindow to null here or in the dismiss listener is what lets onItemClick respond to list clicks again.
     */
    public void closePopupWindow(){
    	if(popupWindow!=null&&popupWindow.isShowing()){
    		popupWindow.dismiss();
    		popupWindow=null;
    	}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// While a popup exists, taps on the list do nothing.
		if(popupWindow==null) {
			EItem item=(EItem)parent.getItemAtPosition(position);
			if(item.getId()==1){
				Intent intent=new Intent(context, FindLawyer2Activity.class);
				startActivity(intent);
			} else {
			   // Inflated with no root; the popup sets its own width and height just below.
			   View v=context.getLayoutInflater().inflate(R.layout.guide_page, null, false);
			   // MenuHolder3 fills the pager and dots inside v and stores itself as v's tag; the
			   // tapped row passed as the first argument is not read by its constructor.
			   new MenuHolder3(view, v);
			   popupWindow=new PopupWindow(v);
			   popupWindow.setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			   popupWindow.setHeight(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			   popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						popupWindow=null;
					}
				});
			   // A touch that reaches v itself closes the popup; returning false leaves the event
			   // unconsumed.
			   v.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						closePopupWindow();
						return false;
					}
				});
			   v.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the key-down of the back key closes the popup, so the matching key-up
					// does not trigger a second call.
					if(event.getAction()==KeyEvent.ACTION_DOWN&&keyCode==KeyEvent.KEYCODE_BACK){
						closePopupWindow();
					}
					return false;
				}
			   });
			   // Focusable lets the popup receive the back key handled above, and
			   // outside-touchable lets touches outside dismiss it; update applies these settings
			   // to the window.
			   popupWindow.setFocusable(true);
			   popupWindow.setOutsideTouchable(true);
			   popupWindow.update();
			   // The anchor comes from holder, so this needs onCreateView to have run first.
			   popupWindow.showAsDropDown(holder.popwin_location);
			}
		}
	}

	
	private class ViewHolder{
		public MyListView listView1;
		public ActionBar actionBar;
		public View popwin_location;
		/**
		 * Looks up the action bar, popup anchor and list, then sets the adapter and the fragment
		 * as the list's click listener.
		 */
		public ViewHolder(View view){
			actionBar=(ActionBar)view.findViewById(R.id.actionBar1);
			actionBar.setTitle(getString(R.string.text_find_lawyer));
			popwin_location=view.findViewById(R.id.popwin_location);
			
			listView1 = (MyListView)view.findViewById(R.id.listView1);
			listView1.setAdapter(adapter);
			listView1.setOnItemClickListener(FragmentFindLawyer.this);
		}
	}
	
	class Adapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<EItem> list = new ArrayList<EItem>();
		/**
		 * Copies into the adapter's own list instead of keeping the caller's list, so later
		 * changes to the argument do not reach the adapter.
		 */
		public void setData(List<EItem> data){
			list.clear();
			list.addAll(data);
			notifyDataSetChanged();
		}
		public Adapter(Context context) {
			inflater = LayoutInflater.from(context);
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
			EItem item = (EItem)getItem(position);
			// A new row gets an ItemHoler that tags itself onto the row; a recycled row reuses
			// that tag, so both branches bind the item at this position.
			if(convertView==null){
				convertView = inflater.inflate(R.layout.horizontal_item1, null);
				new ItemHoler(convertView).DataBind(item);
			}else{
				ItemHoler holder = (ItemHoler)convertView.getTag();
				holder.DataBind(item);
			}
			return convertView;
		}
		
		class ItemHoler{
			private TextView tv_title;
			private ImageView iv_icon;
			public ItemHoler(View v) {
				tv_title = (TextView)v.findViewById(R.id.tv_title);
				iv_icon = (ImageView)v.findViewById(R.id.iv_icon);
				// getView reads this tag back when a row is recycled.
				v.setTag(this);
			}			
			public void DataBind(EItem item){
				tv_title.setText(item.getTitle());
				iv_icon.setImageResource(item.icon);
			}
		}
		
	}
	
	
	class EItem {
		private String title;
		private int icon;
		private int id;
		
		public EItem() {
		}
		
		/**
		 * Fields read before a JSONException keep their values; the rest keep their defaults (null
		 * title, 0 icon, 0 id).
		 */
		public EItem(JSONObject json) {
			try {
				this.title = JsonUtils.getString(json, "title");
				String tmp = JsonUtils.getString(json, "icon");
				if (!TextUtils.isEmpty(tmp)) {
					// Resolves the name against drawables in the app's package; for example
					// "icon_search_card" gives that drawable's id, and a name with no such
					// drawable gives 0.
					this.icon = resources.getIdentifier(tmp, "drawable", context.getPackageName());
				}
				this.id=JsonUtils.getInt(json, "id");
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
	
	
	/*
	 * Paged grid of service columns shown in the popup
	 * */
	class MenuHolder3 {
		private ViewPager vp;
		private LinearLayout ll;
		public MenuHolder3(View parent,View v){
			View bar = v.findViewById(R.id.include1);
			if(bar!=null){
				bar.setVisibility(View.GONE);
			}
			
			// GuidePage builds the pages into vp and the page dots into ll.
			vp = (ViewPager)v.findViewById(R.id.viewpager);
			ll = (LinearLayout)v.findViewById(R.id.ll);
			new GuidePage(context,vp, ll);
			v.setTag(this);
		}
		
		/**
		 * Builds one page of the grid; Page is 1-based and is passed straight to pcu.getItems.
		 */
		private View MakeView(final int Page){
			LinearLayout view=(LinearLayout)LayoutInflater.from(context).inflate(R.layout.activity_sel_column, null);
			
			GridView gv=(GridView)view.findViewById(R.id.gridView1);
			
			// Uses the same page size 12 and filter "parentid>0" as getPageCount in AddView, so
			// the number of pages matches the items fetched per page.
			ProductColumnAdapter adapter=new ProductColumnAdapter(context, pcu.getItems(12, Page,"parentid>0"), false);
			adapter.setIconSize(72);
		    adapter.setTitleLayout(R.layout.column_item4);
			adapter.setItemLayout(R.layout.column_item4);
			adapter.setDirection(1);
	
			gv.setAdapter(adapter);
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					EProductColumnByUser item = (EProductColumnByUser)parent.getItemAtPosition(position);
					
					request.CurrentPage = 1;
					// The column id is converted through its string form into an Integer for
					// IntKeyword3.
					request.IntKeyword3 = Integer.valueOf(String.valueOf(item.getColumnId()));
					
					Intent intent=new Intent(context,com.mellatra.userinfo.FindLawyerActivity.class);
					intent.putExtra("request", request);
				    // A title extra is added only for positive column ids.
				    if(item.getColumnId()>0)
				        intent.putExtra("title",item.getName());
					startActivityForResult(intent,2);
					// The popup is closed only after the activity has been started.
					closePopupWindow();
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
				int PageSize=pcu.getPageCount(12,"parentid>0");
				for (int i = 0; i < PageSize; i++) {
					// Page numbers run from 1 to the page count; for example, a count of 3 builds
					// MakeView(1), MakeView(2) and MakeView(3).
					views.add(MakeView(i+1));
				}
				return 0;
			}
		}
	}
	
	/*
	 * List of service columns
	 * */
	class MenuHolder4 {
		private ListView listView1;
		public MenuHolder4(View parent,View v){
			listView1=(ListView) v.findViewById(R.id.listView1);
			// Lists every column with an empty filter; unlike the grid, this handler closes the
			// popup before starting the activity.
			List<EProductColumnByUser> list=pcu.getItems("");
			ProductColumnAdapter adapter=new ProductColumnAdapter(context,list,true);
			listView1.setAdapter(adapter);
			listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					closePopupWindow();
					EProductColumnByUser item = (EProductColumnByUser)parent.getItemAtPosition(position);
					request.CurrentPage = 1;
					request.IntKeyword3 = Integer.valueOf(String.valueOf(item.getColumnId()));
					
					Intent intent=new Intent(context,com.mellatra.userinfo.FindLawyerActivity.class);
					intent.putExtra("request", request);
				    if(item.getColumnId()>0)
				        intent.putExtra("title",item.getName());
					startActivityForResult(intent,2);
				}
			});
			v.setTag(this);
		}
	}
}
