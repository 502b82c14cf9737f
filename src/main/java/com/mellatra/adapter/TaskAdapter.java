/*
 * Renders task rows in a layout that setLayout can swap, filling each view only when that layout
 * contains it. Status goes through Fetch.statusValue to pick an icon and a background from two
 * fixed resource lists. The column label comes from LawColumn or Column depending on setIsLawyer
 * and may be replaced by service type or kind. A click on the row's button is passed, with the
 * item and its position, to each listener registered through setButtonListener.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.Fetch;
import com.mellatra.bll.Column;
import com.mellatra.bll.Dictionary;
import com.mellatra.bll.LawColumn;
import com.mellatra.lawyer.R;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends BaseAdapter {
	private Context mContext;
	private List<ETaskInfo> arrays = null;
	private List<Integer> Icons = new ArrayList<Integer>();
	private List<Integer> Bgs = new ArrayList<Integer>();
	private boolean isLawyer = false;
	private int Layout;
	private LawColumn lawColumn;
	private Column column;
	private Dictionary dictionary;

	public TaskAdapter(Context mContext, List<ETaskInfo> arrays) {
		this.mContext = mContext;
		this.arrays = arrays;
		lawColumn = new LawColumn(this.mContext);
		column = new Column(this.mContext);
		// Index 0 and 1 both hold task_white_1, giving 11 icons; Bgs holds 9 backgrounds.
		Icons.add(R.drawable.task_white_1);
		Icons.add(R.drawable.task_white_1);
		Icons.add(R.drawable.task_white_2);
		Icons.add(R.drawable.task_white_3);
		Icons.add(R.drawable.task_white_4);
		Icons.add(R.drawable.task_white_5);
		Icons.add(R.drawable.task_white_6);
		Icons.add(R.drawable.task_white_7);
		Icons.add(R.drawable.task_white_8);
		Icons.add(R.drawable.task_white_9);
		Icons.add(R.drawable.task_white_10);
		Bgs.add(R.drawable.circle_btn_1);
		Bgs.add(R.drawable.circle_btn_2);
		Bgs.add(R.drawable.circle_btn_3);
		Bgs.add(R.drawable.circle_btn_4);
		Bgs.add(R.drawable.circle_btn_5);
		Bgs.add(R.drawable.circle_btn_6);
		Bgs.add(R.drawable.circle_btn_7);
		Bgs.add(R.drawable.circle_btn_8);
		Bgs.add(R.drawable.circle_btn_9);
		dictionary = Dictionary.getInstance(mContext);
	}

	public void setIsLawyer(boolean val) {
		isLawyer = val;
	}

	public static interface OnItemListener {

		public void onClick(ETaskInfo item, int position);
	}

	/**
	 * Stays null until setButtonListener runs; until then button clicks do nothing.
	 */
	private OnItemListener[] ButtonListeners;

	public void setButtonListener(OnItemListener... ItemListener) {
		ButtonListeners = ItemListener;
	}

	public void setData(List<ETaskInfo> data) {
		this.arrays = data;
	}

	private int getIcon(int Status) {
		int value = Fetch.statusValue(Status);

		// Only status values 1 to 9 pick the icon at that index, because the bound is size minus
		// 1; 0, negatives and 10 or more fall back to index 0.
		if (value > 0 && value < Icons.size() - 1) {
			return Icons.get(value);
		}
		return Icons.get(0);
	}

	private int getIconBg(int Status) {
		int value = Fetch.statusValue(Status);

		// With 9 backgrounds only values 1 to 7 are used directly; e.g. value 8 falls back to
		// circle_btn_1 at index 0.
		if (value > 0 && value < Bgs.size() - 1) {
			return Bgs.get(value);
		}
		return Bgs.get(0);
	}

	public void setLayout(int Layout) {
		this.Layout = Layout;
	}

	@Override
	public int getCount() {
		// arrays must be non-null here, unlike getItem, which guards against null.
		return arrays.size();
	}

	@Override
	public ETaskInfo getItem(int position) {
		if (arrays == null || position >= arrays.size() || position < 0)
			return null;
		return arrays.get(position);
	}

	public long getItemId(int position) {
		// The id is the position itself.
		return position;
	}

	static final class ViewHolder {
		TextView vTitle;
		TextView vUpdated;
		TextView vIntro;
		TextView vStatus;
		ImageView vIcon;
		TextView vClientName;
		Button vButton1;
		TextView vColumnName;
		TextView new_msg_count;

	}

	class ItemListener implements View.OnClickListener {
		private int m_position;

		public ItemListener(int pos) {
			m_position = pos;
		}

		public void onClick(View v) {
			if (ButtonListeners != null) {
				// The item is fetched at click time using the position captured at bind time, so
				// if the list changed in between it may be a different item or null.
				ETaskInfo model = getItem(m_position);
				for (OnItemListener item : ButtonListeners) {
					item.onClick(model, m_position);
				}

			}

		}

	}

	public void removeItem(int position) {
		arrays.remove(position);
		// Notifying right after removal makes the list redraw without the removed row.
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new ViewHolder();
			// Layout 0, the default, falls back to task_item; each optional view below is null
			// when the chosen layout lacks it, hence the null checks.
			view = LayoutInflater
					.from(mContext)
					.inflate(Layout > 0 ? Layout : R.layout.task_item, null);
			viewHolder.vTitle = (TextView) view
					.findViewById(com.mellatra.core.R.id.title);
			viewHolder.vUpdated = (TextView) view
					.findViewById(R.id.updated);
			viewHolder.vStatus = (TextView) view
					.findViewById(R.id.status);
			viewHolder.vIntro = (TextView) view.findViewById(R.id.intro);
			viewHolder.vIcon = (ImageView) view
					.findViewById(R.id.imageView1);
			viewHolder.vButton1 = (Button) view
					.findViewById(com.mellatra.core.R.id.button1);
			viewHolder.vColumnName = (TextView) view
					.findViewById(R.id.columnName);
			viewHolder.new_msg_count = (TextView) view
					.findViewById(R.id.new_msg_count);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		ETaskInfo item = getItem(position);
		if (item != null) {
			viewHolder.vTitle.setText(String.format("%1$s", item.TaskName,
					item.TaskID));

			if (viewHolder.vStatus != null)
				viewHolder.vStatus.setText(Fetch.statusText(item.Status));

			if (viewHolder.vUpdated != null)
				viewHolder.vUpdated.setText(TimeHelper.toString(item.Updated,
						"yyyy-MM-dd HH:mm"));

			if (viewHolder.vIntro != null)
				viewHolder.vIntro.setText(item.Descriptions);

			if (viewHolder.vIcon != null) {
				viewHolder.vIcon.setImageResource(getIcon(item.Status));
				viewHolder.vIcon.setBackgroundResource(getIconBg(item.Status));
				int padding = Fetch.dip2px(mContext, 7);
				viewHolder.vIcon.setPadding(padding, padding, padding, padding);
			}
			if (viewHolder.vColumnName != null) {
				// The label is chosen in rising priority: the lawyer or client column title, then
				// the dictionary value for a positive serviceType, then the fixed label when Kind
				// is 2; e.g. Kind 2 with serviceType 3 shows the fixed label.
				String ColumnName = "";
				if (isLawyer)
					ColumnName = lawColumn.getTitleByColumnID(item.ColumnID);
				else
					ColumnName = column.getTitle(item.ColumnID);
				if (item.serviceType > 0) {
					ColumnName = dictionary.getValue(2,
							String.valueOf(item.serviceType));
				}
				if (item.Kind == 2) {
					ColumnName = "社区律师服务";
				}
				viewHolder.vColumnName.setText(ColumnName);
			}

			if (viewHolder.vButton1 != null) {
				// A fresh listener per bind makes a recycled button report the row's current
				// position.
				ItemListener listener = new ItemListener(position);
				viewHolder.vButton1.setOnClickListener(listener);
			}
			if (viewHolder.vClientName != null) {
				viewHolder.vClientName.setText(item.RealName);
			}
			if (viewHolder.new_msg_count != null) {
				// Both branches set visibility so a recycled row does not keep a previous count.
				if (item.UserNewMsg > 0) {
					viewHolder.new_msg_count
							.setText(String.valueOf(item.UserNewMsg));
					viewHolder.new_msg_count.setVisibility(View.VISIBLE);
				} else {
					viewHolder.new_msg_count.setVisibility(View.GONE);
				}
			}
		}
		return view;
	}

}
