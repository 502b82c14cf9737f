package com.mellatra.lawyer.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.adapter.CellListAdapter;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.model.ECell;
import com.mellatra.model.ETaskInfo;

import java.util.List;

/**
 * First page of CellActivity: the estates to pick from. The picked estate becomes the order's
 * company and push region, and the order form follows.
 */
public class Cell_List extends BaseFragment implements AdapterView.OnItemClickListener {
	private CellActivity context;
	private CellListAdapter adapter;

	public Cell_List() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (CellActivity) getActivity();
		adapter = new CellListAdapter(context, app.getUserID(), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		ActionBar actionBar = new ActionBar(context);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(context.getTitle());
		root.addView(actionBar);
		ListView listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		root.addView(listView);
		context.getItems();
		return root;
	}

	public void setData(List<ECell> list) {
		adapter.setData(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ECell item = adapter.getItem(position);
		ETaskInfo model = context.getModel();
		model.CompanyName = item.CellName;
		model.CompanyRegionName = item.RegionName + " " + item.Address;
		model.PushRegionID = item.RegionID;
		context.setModel(model);
		context.SwitchPage(1);
	}
}
