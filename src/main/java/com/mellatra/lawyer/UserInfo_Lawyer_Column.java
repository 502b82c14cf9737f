/*
 * Shows every column from LawColumn as a checkable list, lets the logged-in lawyer pick up to
 * five, and saves the picks as the comma-joined ColumnIds of the lawyer record. adapter.array
 * holds the selected ids and is read or changed by onCreate, DataBind, the row click handler and
 * doSave. onStart calls Reload, which binds the local record and starts GetLawyerTask when there
 * is no local record or it is older than five minutes. Each click calls doSave, which updates the
 * record locally, starts SetLawyerTask to push it and registers column tags. When that push
 * finishes, it saves again if the selection changed meanwhile.
 */
package com.mellatra.lawyer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatra.bll.LawColumn;
import com.mellatra.bll.Lawyer;
import com.mellatra.model.EColumn;
import com.mellatra.model.ELawyer;
import com.mellatra.utils.TextHelper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class UserInfo_Lawyer_Column extends BaseFragment {
	protected String TAG = "UserInfo";
	private LawColumn lawColumn;
	private Lawyer lawyer;
	private ELawyer _Lawyer;
	public SetLawyerTask setLawyerTask = null;
	private ColumnAdapter adapter;
	private List<EColumn> list = new ArrayList<EColumn>();

	@Override
	public void onStart() {
		super.onStart();
		Reload();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lawColumn = new LawColumn(getActivity());
		lawyer = new Lawyer(getActivity());
		// When there is no local record, _Lawyer stays null and the adapter starts with no
		// selected ids.
		_Lawyer = lawyer.getItem(app.getUserID());
		List<Integer> array = new ArrayList<Integer>();
		if (_Lawyer != null) {
			// Entries that TryParseInt32 rejects are skipped, so "3,7" gives [3, 7] and an empty
			// string adds nothing.
			String[] ids = _Lawyer.ColumnIds.split(",");
			for (String id : ids) {
				TextHelper.ObjectHolder obj = new TextHelper.ObjectHolder();
				if (TextHelper.TryParseInt32(id, obj)) {
					array.add(obj.Int32);
				}
			}
		}
		list = lawColumn.getItems();
		// The adapter keeps this same list object, so later in-place changes to adapter.array
		// change the checked state it draws.
		adapter = new ColumnAdapter(getActivity(), list, array);
	}

	/**
	 * Non-null while a fetch runs; Reload checks it so only one GetLawyerTask runs at a time.
	 */
	private GetLawyerTask getLawyerTask = null;

	private void Reload() {
		ELawyer _law = lawyer.getItem(app.getUserID());
		if (_law != null) {
			DataBind(_law);
			// 5 * 60 * 1000 is 300000 ms, so a record updated six minutes ago is refetched and one
			// updated four minutes ago is not.
			if (TimeHelper.getDate().getTime() - _law.LastUpdated.getTime() > 5 * 60 * 1000
					&& getLawyerTask == null) {
				getLawyerTask = new GetLawyerTask();
				getLawyerTask.execute();
			}
		} else {
			if (getLawyerTask == null) {
				getLawyerTask = new GetLawyerTask();
				getLawyerTask.execute();
			}
		}
	}

	public class GetLawyerTask extends AsyncTask<Void, Void, Boolean> {
		ELawyer model = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			// A null remote record makes the result false, and onPostExecute then binds nothing.
			model = lawyer.getRemoteItem(app.getUserID());
			if (model != null) {
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared before binding so the next Reload may start a new fetch.
			getLawyerTask = null;
			if (result) {
				DataBind(model);
			}
		}
	}

	/**
	 * Replaces the cached model and rebuilds the adapter's selected ids from its ColumnIds.
	 */
	private void DataBind(ELawyer model) {
		_Lawyer = model;
		// The list is cleared and refilled in place rather than replaced, because the adapter and
		// the click handler both hold this same object.
		adapter.array.clear();
		for (String id : model.ColumnIds.split(",")) {
			TextHelper.ObjectHolder obj = new TextHelper.ObjectHolder();
			if (TextHelper.TryParseInt32(id, obj)) {
				adapter.array.add(obj.Int32);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.userinfo_lawyer_column, container,
				false);
		// The ViewHolder constructor attaches the adapter and click listener to the list view; the
		// instance itself is not kept.
		new ViewHolder(view);
		return view;
	}

	public class SetLawyerTask extends AsyncTask<String, Void, Boolean> {
		private ELawyer model;

		public SetLawyerTask(ELawyer model) {
			this.model = model;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] names the field to push; doSave passes "ColumnIds".
			lawyer.setRemoteItem(model, params[0]);
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared first so that doSave below can start a new task.
			setLawyerTask = null;
			// With "3,7" saved and 9 clicked while the push ran, the current selection joins to
			// "3,7,9", which differs, so it is saved again.
			if (_Lawyer != null
					&& !TextUtils.join(",", adapter.array.toArray()).equals(_Lawyer.ColumnIds)) {
				doSave();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (getLawyerTask != null)
			getLawyerTask.cancel(true);
		super.onDestroy();
	}

	private class ViewHolder {

		private ListView listView;

		public ViewHolder(View view) {
			listView = (ListView) view.findViewById(R.id.listView1);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ColumnAdapter.ViewHolder holder = (ColumnAdapter.ViewHolder) view
							.getTag();

					// The check runs before toggling: checking a sixth column is refused, but
					// unchecking is allowed at any count.
					if (!holder.item_cb.isChecked()
							&& adapter.array.size() >= 5) {
						showMessage("专业方向最多选择5个");
						return;
					}
					holder.item_cb.setChecked(!holder.item_cb.isChecked());
					EColumn item = adapter.getItem(position);
					if (holder.item_cb.isChecked()) {
						if (!adapter.array.contains(item.ColumnID)) {
							adapter.array.add(item.ColumnID);
						}
					} else {
						if (adapter.array.contains(item.ColumnID)) {
							// Removing by indexOf avoids calling remove(int) with the column id,
							// which would be taken as a position.
							adapter.array.remove(adapter.array
									.indexOf(item.ColumnID));
						}
					}
					doSave();
				}
			});
		}
	}

	private void doSave() {
		// While a save is in flight, a click only changes adapter.array; that change is saved
		// once the running save finishes.
		if (setLawyerTask == null && _Lawyer != null) {
			// The selection [3, 7] becomes "3,7".
			_Lawyer.ColumnIds = TextUtils.join(",", adapter.array.toArray());
			// The local record is updated before the remote push starts.
			lawyer.Update(_Lawyer, "", "ColumnIds", "");
			setLawyerTask = new SetLawyerTask(_Lawyer);
			setLawyerTask.execute("ColumnIds");
			// Tags are derived from the lawyer record that has just been saved.
			app.AddTag(lawyer.getColumnTags(_Lawyer));
		}
	}

	/**
	 * 自定义适配器
	 */
	private class ColumnAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<EColumn> list;
		public List<Integer> array;

		public boolean isChecked(int id) {
			return array.contains(id);
		}

		public ColumnAdapter(Context context, List<EColumn> list,
				List<Integer> array) {
			inflater = LayoutInflater.from(context);
			this.list = list;
			this.array = array;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public EColumn getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Each call inflates a new row, so the recycled view v is not reused.
			v = inflater.inflate(R.layout.column_item, null);
			ViewHolder holder = new ViewHolder();
			holder.column_name = (TextView) v.findViewById(R.id.column_name);
			holder.item_cb = (CheckBox) v.findViewById(R.id.item_cb);
			v.setTag(holder);
			EColumn item = getItem(position);
			holder.column_name.setCompoundDrawables(null, null, null, null);
			holder.column_name.setText(item.Title);
			if (holder.item_cb != null) {
				holder.item_cb.setVisibility(View.VISIBLE);
				// The checkbox reflects whether this column's id is in array.
				holder.item_cb.setChecked(isChecked(item.ColumnID));
			}
			return v;
		}

		public class ViewHolder {
			TextView column_name;
			CheckBox item_cb;
		}

	}

}
