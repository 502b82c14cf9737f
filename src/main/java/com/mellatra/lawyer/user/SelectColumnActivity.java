/*
 * Shows the columns from the shared LawColumn instance as a single list and returns the tapped one
 * to the caller with result code 4007 and ColumnID and ColumnName extras. When the starting intent
 * carries showunlimited set to true, a placeholder entry titled 不限 is inserted at the top. That
 * entry sets only Title, so its ColumnID is whatever EColumn leaves by default.
 */
package com.mellatra.lawyer.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.adapter.ColumnAdapter;
import com.mellatra.bll.LawColumn;
import com.mellatra.lawyer.R;
import com.mellatra.model.EColumn;

import java.util.List;

public class SelectColumnActivity extends BaseActivity {
	protected String TAG = "SelColumn"; // Log相关
	private LawColumn column;
	private ListView mListView;
	private ColumnAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_column);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("专业方向");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.lawyer.BaseActivity.BackAction());
		
		Init();
	}

	protected void Init() {
		
		column=LawColumn.getInstance(this);
		
		List<EColumn> list = column.getItems();
		// The extra defaults to false, so callers that don't pass it get no placeholder row.
		if(getIntent().getBooleanExtra("showunlimited", false)){
			EColumn col = new EColumn();
			col.Title="不限";
			list.add(0, col);
		}
		
		adapter = new ColumnAdapter(this,list);
		// Uses the column_item2 row layout and turns off icon loading for this list.
		adapter.setLayout(R.layout.column_item2);
		adapter.setLoadIcon(false);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				EColumn entity = (EColumn) adapterView.getItemAtPosition(i);
				Intent intent = new Intent();
				intent.putExtra("ColumnID", entity.ColumnID);
				intent.putExtra("ColumnName", entity.Title);
				setResult(4007, intent);
				finish();
			}
		});
		

	}

}
