/*
 * Builds a letter-grouped list of region records for a list view and renders it. Each mutator
 * stores into rawData or topData, and InitData then rebuilds the displayed list: pinned top
 * entries first, then for each sorted key a kind-4 header followed by that group's entries, with
 * the last one marked kind 1. InitData also records each header's position in the shared
 * alphaIndexer. getView inflates one of three layouts by entry kind and reuses a recycled row only
 * when its holder matches.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.bll.Region;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.ERegion;
import com.mellatra.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RegionListAdapter extends BaseAdapter {

	private List<ERegion> list = new ArrayList<ERegion>();
	
	private LayoutInflater inflater;
	
	private Context context;
	
	/**
	 * Shared with the caller; InitData only adds or overwrites entries here and never removes
	 * them.
	 */
	public HashMap<String, Integer> alphaIndexer;
	
	private List<ERegion> rawData = new ArrayList<ERegion>();
	
	private List<ERegion> topData = new ArrayList<ERegion>();
	
	public  String[] sections;
	
	/**
	 * A null data loads the items from Region for tableName, otherwise data is copied into
	 * rawData; alphaIndexer must be non-null because the list is built at once.
	 */
	public RegionListAdapter(Context context,HashMap<String, Integer> alphaIndexer,List<ERegion> data,String tableName) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		this.alphaIndexer = alphaIndexer;
		if(data==null)
			this.rawData = Region.getInstance(context, tableName).getItems();
		else
			this.rawData.addAll(data);
		
		InitData();
	}
		
	private void InitData(){
		// The TreeMap sorts the keys, so groups follow key order; entries within a group keep
		// their rawData order.
		Map<String, List<ERegion>> items = new TreeMap<String,List<ERegion>>();
		
		for(int i=0;i<rawData.size();i++){
			String key = rawData.get(i).Alif;
			if(items.containsKey(key))
			{
				items.get(key).add(rawData.get(i));
			}
			else
			{
				List<ERegion> tmp = new ArrayList<ERegion>();
				tmp.add(rawData.get(i));
				items.put(key, tmp);
			}							
		}
		
		list.clear();
		
		alphaIndexer.put("↑",0);
		// list was just cleared, so both markers map to 0.
		alphaIndexer.put("☆", list.size());
		
		// Top entries get no header and shift every later header position by their count.
		if(topData.size()>0)
			list.addAll(topData);
		
		for(String key:items.keySet()){
			// Example: keys A, A, B and no top entries give rows headerA, a, a, headerB, b, so
			// alphaIndexer gets A=0 and B=3.
			alphaIndexer.put(key, list.size());
			
			ERegion item = new ERegion();
			item.kind = 4;
			item.Alif = key;
			item.ShortAlif = items.get(key).get(0).ShortAlif;
			list.add(item);
								
			// Entries before the last that carry kind 1 drop to 0, undoing a mark left by an
			// earlier rebuild; other kinds are kept.
			List<ERegion> tmp = items.get(key);
			// mark the last entry of each letter group
			for(int j=0;j<tmp.size()-1;j++)
				if(tmp.get(j).kind==1)
					tmp.get(j).kind = 0;
			if(tmp.size()>0)
				tmp.get(tmp.size()-1).kind = 1;
			
			list.addAll(tmp);
		}				
		items.clear();
	}
	
	/**
	 * Empties only the displayed rows and sends no notification; the next rebuild restores them
	 * from rawData and topData.
	 */
	public void clear()
	{
		list.clear();
	}
	
	public void setData(List<ERegion> data){

		rawData.addAll(data);
		
		InitData();

		notifyDataSetChanged();
	}
	
	public void addItem(ERegion item){
		addItem(item,true);
	}
	
	/**
	 * With load false the entry is only stored, so a batch of adds can defer to a single rebuild
	 * on the last call.
	 */
	public void addItem(ERegion item,boolean load){
		
		rawData.add(item);
		
		if(load){
			InitData();
			notifyDataSetChanged();
		}
	}
	public void addTopItem(ERegion item,boolean load){
		
		topData.add(item);
		
		if(load){
			InitData();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ERegion getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	 /**
	  * kind records the layout the view was inflated for, so getView reuses the view only for
	  * entries of the same kind.
	  */
	 class ItemHolder{
		 public ItemHolder(View v){
			 tv_name = (TextView)v.findViewById(R.id.tv_name);
			 iv_face = (ImageView)v.findViewById(R.id.iv_face);
		 }
	     int kind;
	     TextView tv_name;
	     ImageView iv_face;
	 }
		
	 class SplitHolder {
		 public SplitHolder(View v){
			 tv_alpha = (TextView)v.findViewById(R.id.tv_alpha);
		 }
		 TextView tv_alpha;
	 }
	 
	 private void setItem(ItemHolder holder,ERegion item,int position){
		holder.tv_name.setText(item.Name);
	 }		 
	 
	 /**
	  * The ☆ header hides its letter text; every other header shows its ShortAlif.
	  */
	 private void setSplit(SplitHolder holder,ERegion item,int position){
		if(item.Alif.contentEquals("☆"))
			holder.tv_alpha.setVisibility(View.GONE);
		else
			holder.tv_alpha.setVisibility(View.VISIBLE);
		
		holder.tv_alpha.setText(item.ShortAlif);
	 }
	 
	/**
	 * Kind 1 uses region_item2, kind 4 uses letter_split_item, and any other kind uses
	 * region_item1. A recycled view is kept only when its tag is the matching holder type and, for
	 * item rows, the stored kind is the same; otherwise a new view is inflated and tagged.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ERegion item = getItem(position);
		
		if(view==null)
		{
			if(item.kind==1){
				view = inflater.inflate(R.layout.region_item2, null);
				ItemHolder holder = new ItemHolder(view);
				holder.kind = item.kind;
				setItem(holder,item,position);
				view.setTag(holder);
			}
			else if(item.kind==4)
			{
				view = inflater.inflate(R.layout.letter_split_item, null);
				SplitHolder split = new SplitHolder(view);
				setSplit(split,item,position);
				view.setTag(split);
			}
			else
			{
				view = inflater.inflate(R.layout.region_item1, null);
				ItemHolder holder = new ItemHolder(view);
				holder.kind = item.kind;
				setItem(holder,item,position);
				view.setTag(holder);				
			}				
		}
		else
		{
			if(item.kind==1)
			{
				if((view.getTag() instanceof ItemHolder) && (((ItemHolder)view.getTag()).kind==item.kind))
				{
					setItem((ItemHolder)view.getTag(), item, position);
				} else {
					
					view = inflater.inflate(R.layout.region_item2, null);
					ItemHolder holder = new ItemHolder(view);
					holder.kind = item.kind;
					setItem(holder,item,position);
					view.setTag(holder);					
				}
			}
			else if(item.kind==4)
			{
				if(view.getTag() instanceof SplitHolder)
				{	setSplit((SplitHolder)view.getTag(), item, position);
				} else {
					
					view = inflater.inflate(R.layout.letter_split_item, null);
					SplitHolder split = new SplitHolder(view);
					setSplit(split,item,position);
					view.setTag(split);
				}				
			}
			else
			{
				if((view.getTag() instanceof ItemHolder) && (((ItemHolder)view.getTag()).kind==item.kind)){
					setItem((ItemHolder)view.getTag(), item, position);
				} else {
					view = inflater.inflate(R.layout.region_item1, null);
					ItemHolder holder = new ItemHolder(view);
					holder.kind = item.kind;
					setItem(holder,item,position);
					view.setTag(holder);
				}
			}
		}		
		
		return view;
	}

}
