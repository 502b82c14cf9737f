/*
 * Builds a home screen from a list of entries read from the configuration array "ent_home_item".
 * Tapping an entry starts the Intent that HomeItemAdapter builds for that position. Below the
 * list, a tip line changes with login state: a signed-out user is sent to LogonActivity with
 * request code 1005, and a signed-in user gets the share panel. Init refreshes the tip in
 * onCreateView and again in every onResume, so a login made elsewhere shows up when the user
 * returns.
 */
package com.mellatra.lawyer.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Fetch;
import com.mellatra.adapter.HomeItemAdapter;
import com.mellatra.bll.Config;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;

public class FragmentEntIndex extends BaseFragment implements AdapterView.OnItemClickListener { 
	private ViewHolder holder;
	private Config config;
	private HomeItemAdapter adapter;
	private Context context;
	public void onCreate(Bundle savedInstanceState){		
		super.onCreate(savedInstanceState);	
		PageName="企业版首页";
		context=getActivity();
		config=new Config(getActivity());
		// The adapter is built in onCreate, before onCreateView creates the ViewHolder that
		// attaches it to the list.
		adapter=new HomeItemAdapter(context,config.getJSONArray("ent_home_item"));  
	}	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.fragment_ent_index, container, false);		
		ActionBar actionBar = (ActionBar)view.findViewById(R.id.actionBar1);
		actionBar.setTitle("企业律伴");						
		actionBar.setHomeAction(new com.mellatra.lawyer.BaseFragment.HomeAction());
		actionBar.addAction(new com.mellatra.lawyer.BaseFragment.ShareAction());	
		holder=new ViewHolder(view);		
		Init();
		return view;
    }
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PageName);
	}
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PageName);
		// Runs again on every resume so the tip reflects a login completed in LogonActivity.
		Init();
	}
	public void Init(){
		// holder is null until onCreateView has run.
		if (holder!=null){
			// Preferences are reloaded first so getUserID sees the current login. An ID below 1 is
			// treated as not signed in.
			ReLoadSharedPreferences();
			if (app.getUserID()<1){
				holder.tip1.setText("我的随身律师团，注册使用更方便！");
				holder.tip1.setVisibility(View.VISIBLE);
			}else{
				holder.tip1.setText("一键分享给您的朋友");
				holder.tip1.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Looks up the list and tip views once and wires their listeners, using the outer fragment's
	 * adapter and click handler.
	 */
	class ViewHolder {
		ListView listView1;    
		TextView tip1;
		public ViewHolder(View v){				
			listView1=(ListView) v.findViewById(R.id.listView1);			
			listView1.setAdapter(adapter); 	
			listView1.setOnItemClickListener(FragmentEntIndex.this);
			tip1=(TextView) v.findViewById(R.id.tip1);
			tip1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right5, 0);
			tip1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Login state is checked at tap time, not taken from the text Init last set.
					if (app.getUserID()<1){
						Intent intent=new Intent(getActivity(),LogonActivity.class);			
						// The logon screen receives callback 0, and its result returns to this
						// fragment under request code 1005.
						intent.putExtra("callback", 0);
						startActivityForResult(intent,1005);
					}else{
						Fetch.getUMSocialService(getActivity(),getString(R.string.app_name),"","",0).openShare(getActivity(),false);
					}
				}
			});
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent=adapter.getIntent(position);
		startActivity(intent);
	}
	  
}
