/*
 * Shows the product columns returned for the host activity's "ids" intent extra as a list where
 * each top-level column heads its child columns. onCreate takes the host activity (which must be a
 * ListActivity) and the column source, onCreateView binds the list and action bar, and
 * onActivityCreated then builds the adapter, so Init can rely on both. Tapping a row writes the
 * column into the host's shared request, switches its page, and reloads items half a second later.
 */
package com.mellatra.lawshop;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.bll.ProductColumnByUser;
import com.mellatra.core.R;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.model.EProductColumnByUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FragmentColumnList extends BaseFragment implements AdapterView.OnItemClickListener
{
	 public String TAG = FragmentColumnList.class.getSimpleName();
	 private ListActivity context;
	 private ActionBar actionBar;
	 private ListView mListView;
	 private Adapter adapter;	 
	 private ProductColumnByUser pcu;	
	 /**
	  * Created when the fragment is constructed, so the delayed reload in onItemClick runs on that
	  * thread's looper.
	  */
	 private Handler handler = new Handler();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.ReLoadSharedPreferences();
		context =  (ListActivity) getActivity();
		pcu= ProductColumnByUser.getInstance(context);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_select_column, container, false);
		mListView= (ListView) view.findViewById(com.mellatra.lawyer.R.id.list);
		actionBar = (ActionBar) view.findViewById(com.mellatra.lawyer.R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BaseFragment.BackAction());
		actionBar.setTitle("选择分类");
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);	
		Init();
	}
	
	 /**
	  * Runs after onCreateView, since it needs mListView to already be bound and pcu to be set in
	  * onCreate.
	  */
	 protected void Init()
	 {
		String ids= context.getIntent().getStringExtra("ids");		
		final List<EProductColumnByUser> list= pcu.getItems(ids);
		adapter=new Adapter(context,list);
		mListView.setAdapter(adapter);		
		mListView.setOnItemClickListener(this);
		
	 }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Reads the row by position because getItemId returns 0 for every row, so the id argument
		// is not meaningful here.
		EProductColumnByUser temp= (EProductColumnByUser)parent.getItemAtPosition(position);
		// Parses the column id's string form as an int, so an id outside the int range throws
		// NumberFormatException.
		context.request.IntKeyword3= Integer.valueOf(temp.getColumnId().toString());		 
		context.request.Keyword3=temp.SearchLawColumnIds;
		context.SwitchPage(1);
		context.Title=temp.getName();
		// After 500 ms, paging is reset to the first page before the host reloads with the new
		// keywords.
		handler.postDelayed(new Runnable(){
			@Override
			public void run()
			{
			   context.request.CurrentPage=1;
			   context.getItems();
			}
		}, 500);
		
	}
	
	/**
	 * Renders two row kinds: a title row for top-level columns (parentID 0) and an item row with
	 * an optional icon for child columns.
	 */
	class Adapter extends BaseAdapter
	{
		private List<EProductColumnByUser> items=new ArrayList<EProductColumnByUser>();
		Resources resources;
		private int iconSize=52;
		private Activity context;
		public Adapter(Activity context,List<EProductColumnByUser> items)
		{
			 this.context=context;
			 this.items=items;
			 InitData();
		}
		
		
		public Adapter(Activity context,List<EProductColumnByUser> items,int layout,int Height)
		{
			 this.context=context;
			 this.items=items;
			 InitData();
		}
		
		
		public void setData(List<EProductColumnByUser> data){
            items=data;
            InitData();
		}
		// Groups each top-level column with its children, ordered by the group key
		private void InitData(){
			resources=context.getResources();
			Map<Long,List<EProductColumnByUser>> tmp=new TreeMap<Long, List<EProductColumnByUser>>();
			for(EProductColumnByUser st : items){				
				long key=st.parentID==0?st.columnId:st.parentID;
				if(tmp.containsKey(key)){
					tmp.get(key).add(st);
				}else{
				   List<EProductColumnByUser> l=new ArrayList<EProductColumnByUser>();
				   l.add(st);
				   tmp.put(key, l);
				}
			}
			// Refills the caller's list object in place, so the list passed in is reordered as
			// well.
			items.clear();
			for(Long key : tmp.keySet()){			
				items.addAll(tmp.get(key));
			}
			tmp.clear();
		}
		
		@Override
		public int getCount()
		{			
			return items.size();
		}

		@Override
		public EProductColumnByUser getItem(int position)
		{			
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{			
			return 0;
		}
		
		/**
		 * Looks up a drawable named "icon_st_" plus the column id; getIdentifier returns 0 when
		 * none exists, so the row then shows no icon.
		 */
		private Drawable getIcon(EProductColumnByUser item){
			Drawable drawable=null;
			int drawableId=resources.getIdentifier("icon_st_"+item.getColumnId(), "drawable", context.getPackageName());
			if(drawableId>0){
				drawable=resources.getDrawable(drawableId);
				// Bounds must be set because setCompoundDrawables, unlike its WithIntrinsicBounds
				// variant, uses the drawable's current bounds.
				drawable.setBounds(1, 1, iconSize, iconSize);
			}
			return drawable;
		}
		
		private void setTitle(TitleHolder holder,EProductColumnByUser item,int position){
			holder.tv_title.setText(item.name);
		}
		private void setItem(ViewHolder holder,EProductColumnByUser item,int position){			
			holder.tv_title.setText(item.getName());
			Drawable drawable=getIcon(item);
			holder.tv_title.setCompoundDrawables(drawable, null,null,null);
		}
		
		/**
		 * No view-type count is declared, so a recycled view may belong to either row kind. The
		 * holder tag decides whether it can be reused or a fresh layout must be inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{			
			EProductColumnByUser item= getItem(position);
		    LayoutInflater mInflater=context.getLayoutInflater();
		    ViewHolder holder;
		    TitleHolder titleHolder;
		    if(convertView==null){
		    	if(item.parentID==0){
		    		convertView=mInflater.inflate(com.mellatra.lawyer.R.layout.column_title, null);
		    		titleHolder=new TitleHolder(convertView);
		    		setTitle(titleHolder,item,position);
		    		convertView.setTag(titleHolder);
		    	}
		    	else {
		    		convertView=mInflater.inflate(com.mellatra.lawyer.R.layout.column_item3, null);
		    		holder=new ViewHolder(convertView);
		    		setItem(holder,item,position);
		    		convertView.setTag(holder);
		    	}
		    }else{
		    	if(item.parentID==0){
		    		if(convertView.getTag() instanceof TitleHolder)
		    			 setTitle((TitleHolder)convertView.getTag(),item,position);
		    		else{
		    			convertView=mInflater.inflate(com.mellatra.lawyer.R.layout.column_title, null);
			    		titleHolder=new TitleHolder(convertView);
			    		setTitle(titleHolder,item,position);
			    		convertView.setTag(titleHolder);
		    		}
		    	}else{
		    		if(convertView.getTag() instanceof ViewHolder)
		    		    setItem((ViewHolder)convertView.getTag(),item,position);
		    		else{
		    			convertView=mInflater.inflate(com.mellatra.lawyer.R.layout.column_item3, null);
			    		holder=new ViewHolder(convertView);
			    		setItem(holder,item,position);
			    		convertView.setTag(holder);
		    		}
		    	}
		    }
			return convertView;
		}
		
		
		class ViewHolder{
			private TextView tv_title;
			public ViewHolder(View v){
			  tv_title = (TextView) v.findViewById(com.mellatra.lawyer.R.id.tv_title);
			}
		}
		
		class TitleHolder{
			private TextView tv_title;
			public TitleHolder(View v){
			  tv_title = (TextView) v.findViewById(com.mellatra.lawyer.R.id.tv_title);
			}
			
		}
	}

}
