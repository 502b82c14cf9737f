/*
 * Builds each product row in code as two lines. The first line is the name, marked when integral
 * use is enabled. The second holds the price, the sales count and, unless hidden, the shelf
 * status. Both flags apply to every row.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellatra.Fetch;
import com.mellatra.model.EProduct;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A lawyer's products: name, price (a range when the price depends on the service type), sales,
 * and optionally the shelf status and the integral mark.
 */
public class ProductAdapter extends BaseAdapter {
	private Context context;
	private List<EProduct> list = new ArrayList<EProduct>();
	private boolean hiddenStatus;
	private boolean integralEnabled;
	/**
	 * Grouped thousands and two decimals: 1234.5 becomes 1,234.50.
	 */
	private DecimalFormat df = new DecimalFormat("###,##0.00");

	public ProductAdapter(Context context, int userId, List<EProduct> list) {
		this.context = context;
		// A null list keeps the empty default.
		if (list != null) {
			this.list = list;
		}
	}

	public void setHiddenStatus(boolean hiddenStatus) {
		this.hiddenStatus = hiddenStatus;
	}

	public void setIntegralEnabled(boolean integralEnabled) {
		this.integralEnabled = integralEnabled;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public EProduct getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).ProductID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout v = (LinearLayout) convertView;
		if (v == null) {
			v = new LinearLayout(context);
			v.setOrientation(LinearLayout.VERTICAL);
			int pad = Fetch.dip2px(context, 10);
			v.setPadding(pad, pad, pad, pad);
			v.addView(new TextView(context));
			v.addView(new TextView(context));
		}
		EProduct item = getItem(position);
		((TextView) v.getChildAt(0)).setText(integralEnabled ? item.ProductName + " [可用积分]"
				: item.ProductName);
		String price;
		// A range is shown only for a typed service whose bounds differ: min 100 and max 300 give
		// ￥100.00-300.00. Otherwise Price is shown with an optional /unit suffix.
		if (item.serviceType > 0 && item.minPrice != item.maxPrice) {
			price = String.format("￥%1$s-%2$s", df.format(item.minPrice), df.format(item.maxPrice));
		} else {
			price = String.format("￥%1$s%2$s", df.format(item.Price),
					TextUtils.isEmpty(item.PriceUnit) ? "" : "/" + item.PriceUnit);
		}
		String line = String.format("%1$s  已售%2$d", price, item.OrdersCount);
		// Bit 4 of Status marks a product on sale.
		if (!hiddenStatus) {
			// Status 6 has the bit, since 6 | 4 = 6, and shows as on sale; status 3 gives 3 | 4 =
			// 7 and shows as off the shelf.
			line += (item.Status | 4) == item.Status ? "  在售" : "  已下架";
		}
		((TextView) v.getChildAt(1)).setText(line);
		return v;
	}
}
