/*
 * Lists the estates that CellActivity loads so the user can pick one. onCreateView sets up the
 * list and asks the host to load with getItems; the host delivers the rows through setData. A tap
 * copies the estate's name, region plus address, and region id into the shared order model, then
 * switches the host to page 1.
 */
package com.mellatra.lawyer.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.adapter.CellListAdapter;
import com.mellatra.lawyer.BaseFragment;
import com.mellatra.lawyer.R;
import com.mellatra.model.ECell;
import com.mellatra.model.ETaskInfo;

import java.util.List;

/**
 * First page of CellActivity: the estates to pick from. The picked estate becomes the order's
 * company and push region, and the order form follows.
 */
public class Cell_List extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Cached in onCreate; onCreateView and onItemClick rely on the host being a CellActivity.
	 */
	private CellActivity context;
	private CellListAdapter adapter;

	public Cell_List() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (CellActivity) getActivity();
		// The adapter exists from onCreate with no rows, so setData works even if the host answers
		// before the view is built.
		adapter = new CellListAdapter(context, app.getUserID(), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.actionbar_list, container, false);
		ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(context.getTitle());
		ListView listView = (ListView) view.findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Called every time the view is built, so returning to this page reloads the list.
		context.getItems();
		return view;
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
		// For example, RegionName "North" and Address "5 Lane" give "North 5 Lane".
		model.CompanyRegionName = item.RegionName + " " + item.Address;
		model.PushRegionID = item.RegionID;
		// The model is written back before SwitchPage, so page 1 sees the picked estate.
		context.setModel(model);
		context.SwitchPage(1);
	}
}
