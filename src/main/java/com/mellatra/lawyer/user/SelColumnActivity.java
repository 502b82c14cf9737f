/*
 * Lets the user pick a column from a paged grid. The Column data source is split into pages of 12,
 * and the GuidePage subclass of Guide turns each page into a GridView inside the ViewPager. A tap
 * returns the chosen column to the caller. onCreate must assign inflater and column before
 * constructing GuidePage, because pages are built through MakeView, which reads both fields. The
 * result uses code 4007 with ColumnID and ColumnName extras, the same contract as
 * SelectColumnActivity.
 */
package com.mellatra.lawyer.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.adapter.ColumnAdapter;
import com.mellatra.bll.Column;
import com.mellatra.lawyer.R;
import com.mellatra.model.EColumn;
import com.mellatra.widget.Guide;
import com.mellatra.widget.GuideDialog;

import java.util.List;

public class SelColumnActivity extends BaseActivity {
	protected String TAG = "SelColumn"; // Log相关
	private Column column;
	private LayoutInflater inflater;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_page);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);		
		actionBar.setTitle("选择分类");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.lawyer.BaseActivity.BackAction());
		
		inflater = LayoutInflater.from(this); 

		column=new Column(this);
		ViewPager vp=(ViewPager)findViewById(R.id.viewpager);
		LinearLayout linearLayout=(LinearLayout)findViewById(R.id.ll);
		new GuidePage(this, vp, linearLayout);

		
		GuideDialog.ShowGuide(this, 12306, R.drawable.guide_direction2);
	}
	/**
	 * Builds one page. Page numbers start at 1, and getItems(12, Page) must use the same page size
	 * of 12 as getPageCount in AddView, or items would be skipped or repeated across pages.
	 */
	private View MakeView(int Page){
		LinearLayout view=(LinearLayout)inflater.inflate(R.layout.activity_sel_column, null); 

		GridView gv=(GridView)view.findViewById(R.id.gridView1);
		ColumnAdapter adapter=new ColumnAdapter(this,column.getItems(12,Page));
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long l) {
				EColumn entity = (EColumn) adapterView.getItemAtPosition(i);
				Intent intent = new Intent();
				intent.putExtra("ColumnID", entity.ColumnID);
				intent.putExtra("ColumnName", entity.Title);
				// The result is set before finish so the caller receives it, and Click records the
				// selection on the Column object before the activity closes.
				setResult(4007, intent);
				column.Click(entity.ColumnID);
				finish();
			}
		});
		return view;
	}
	class GuidePage extends Guide{

		public GuidePage(Context context, ViewPager vp,
				LinearLayout linearLayout) {
			super(context, vp, linearLayout);
		}

		@Override
		protected int AddView(List<View> views) {
			setDotResid(R.drawable.dot2);
			int PageSize=column.getPageCount(12);
			// If getPageCount(12) returns 3, this adds pages 1, 2 and 3 in order; a count of 0
			// leaves the pager with no pages.
			for(int i=0;i<PageSize;i++){
				views.add(MakeView(i+1));
			}
			return 0;
		}
		
	}
}
