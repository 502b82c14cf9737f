/*
 * Shows payment platforms as a single-choice list using the checkbox_item1 row layout. select
 * holds the chosen index, with -1 for none. Tapping a row sets it, redraws the list so at most one
 * row shows the selected icon, and then notifies OnSelectedListener. getSelectd and getSelectId
 * read the choice back and treat an out-of-range index as no choice.
 */
package com.mellatra.core.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.core.R;
import com.mellatra.core.domain.PaymentPlatform;
import com.mellatra.core.interfaces.OnSelectedListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付方式列表（单选），行布局同 CheckAdapter
 */
public class PaymentPlatformAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private OnSelectedListener onSelectedListener;
	private List<PaymentPlatform> data = new ArrayList<PaymentPlatform>();
	private int select = -1;

	public PaymentPlatformAdapter(Context context, OnSelectedListener onSelectedListener) {
		this.context = context;
		this.onSelectedListener = onSelectedListener;
	}

	public void setData(List<PaymentPlatform> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	/**
	 * 选中第 position 项；超出范围为不选
	 */
	public void setSelect(int position) {
		select = position;
		notifyDataSetChanged();
	}

	/**
	 * 选中的支付方式；没有时为 null
	 */
	public PaymentPlatform getSelectd() {
		return select >= 0 && select < data.size() ? data.get(select) : null;
	}

	/**
	 * 选中的支付方式 id；没有时为 0
	 */
	public int getSelectId() {
		PaymentPlatform item = getSelectd();
		// A platform whose id is null also yields 0, so 0 means there is no usable id.
		return item == null || item.getId() == null ? 0 : item.getId().intValue();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PaymentPlatform getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.checkbox_item1, null);
			// The listener is attached once per inflated row; the tag refreshed below tells
			// onClick which position a recycled row now shows.
			v.setOnClickListener(this);
		}
		PaymentPlatform item = getItem(position);
		v.setTag(position);
		((TextView) v.findViewById(R.id.tv_title)).setText(item.getName());
		TextView tv_intro = (TextView) v.findViewById(R.id.tv_intro);
		tv_intro.setText(item.getIntro());
		tv_intro.setVisibility(TextUtils.isEmpty(item.getIntro()) ? View.GONE : View.VISIBLE);
		v.findViewById(R.id.tv_subtitle).setVisibility(View.GONE);
		// The divider is hidden on the last row.
		v.findViewById(R.id.bottom_line).setVisibility(position >= getCount() - 1 ? View.GONE : View.VISIBLE);
		ImageView iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
		String icon = item.getIcon();
		// An icon starting with http is fetched remotely; any other non-empty value is looked up
		// as a drawable name in this package; an empty one hides the icon view.
		if (icon != null && icon.startsWith("http"))
			ImageLoader.getInstance().displayImage(icon, iv_icon);
		else if (!TextUtils.isEmpty(icon))
			iv_icon.setImageResource(context.getResources().getIdentifier(icon, "drawable",
					context.getPackageName()));
		iv_icon.setVisibility(TextUtils.isEmpty(icon) ? View.GONE : View.VISIBLE);
		((ImageView) v.findViewById(R.id.iv_select)).setImageResource(position == select
				? R.drawable.icon_green_select : R.drawable.icon_green_unselect);
		return v;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		// Tapping the selected row again keeps it selected; a tap never clears the choice.
		setSelect(position);
		if (onSelectedListener != null)
			onSelectedListener.OnSelected(this, position);
	}
}
