/*
 * Renders product rows showing the provider's name, product, firm, region, avatar, price and
 * online state. The ViewHolder constructor tags the row with itself and wires the avatar click,
 * and getView stores the user id on the avatar so that click can open that user through
 * EntryUtils. Price text depends on the service type chosen through setServiceType, and the online
 * marker depends on a config flag read once in the constructor.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.core.EntryUtils;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EProductList;
import com.mellatra.widget.BaseAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * imageLoader and HeadOptions are not declared here. They are inherited from
 * com.mellatra.widget.BaseAdapter.
 */
public class ProductListAdapter extends BaseAdapter {
    private Context context;
    private List<EProductList> list = new ArrayList<>();
    /**
     * Groups thousands and always shows two decimals: 1234.5 becomes 1,234.50 and 0.5 becomes
     * 0.50.
     */
    private DecimalFormat df = new DecimalFormat("###,##0.00");
    private Resources res;
    private boolean showOnline;
    private LayoutInflater inflater;

    public ProductListAdapter(Context context, int UserID, List<EProductList> data) {
        // A null list keeps the empty ArrayList, so getCount starts at 0.
        if (data != null) {
            list = data;
        }
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        res = context.getResources();
        String tmp = ((MyApplication) context.getApplicationContext()).getConfigValue("user_config_v1", "showonline");
        // A missing or empty config value enables the online marker; otherwise only the text true,
        // in any letter case, enables it. The application context must be a MyApplication for the
        // cast.
        showOnline = TextUtils.isEmpty(tmp) ? true : tmp.equalsIgnoreCase("true");
    }

    public void setData(List<EProductList> data) {
        list = data;
    }

    public void clear() {
        // clear and putData act on the current list object, which may be the one the caller passed
        // in.
        list.clear();
    }

    public void putData(List<EProductList> data) {
        list.addAll(data);
    }

    public int getCount() {
        return list.size();
    }

    public EProductList getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.lawyer_product_item, null);
            holder = new ViewHolder(view);
        } else {
            // The ViewHolder constructor tagged the row with itself, so a recycled row's tag is
            // its holder.
            holder = (ViewHolder) view.getTag();
        }
        EProductList item = getItem(position);
        if (item == null) {
            return null;
        }
        if (holder.tv_userid != null) {
            // Shows BUserID when it is positive, else UserID, e.g. (1024); the id view is optional
            // in the layout.
            holder.tv_userid.setText(String.format("(%1$s)", item.BUserID > 0 ? item.BUserID : item.UserID));
        }
        holder.tv_nickname.setText(item.FullName);
        holder.tv_LawFirmName.setText(item.ProductName);
        holder.tv_org.setText(item.LawFirmName);
        holder.tv_area.setText(item.RegionName);

        imageLoader
                .displayImage(Config.getUserFaceUrl(item.UserID), holder.iv_userhead, HeadOptions);
        // The avatar click listener reads this tag back through toString and Long.valueOf to open
        // that user.
        holder.iv_userhead.setTag(Long.valueOf(item.UserID));

        // A range applies only when serviceType is positive and the bounds differ: with a selected
        // service type, a positive price from getPrice is shown alone, else min and max, e.g.
        // ￥100.00-2,500.00. Otherwise Price is shown, with /PriceUnit appended when a unit exists.
        if (item.serviceType > 0 && item.minPrice != item.maxPrice) {
            float p = 0.0F;
            if (getServiceType() > 0) {
                p = item.getPrice(String.valueOf(getServiceType()));
            }
            if (p > 0.0F) {
                holder.tv_price.setText(String.format("￥%1$s", df.format(p)));
            } else {
                holder.tv_price.setText(String.format("￥%1$s-%2$s", df.format(item.minPrice),
                        df.format(item.maxPrice)));
            }
        } else {
            holder.tv_price.setText(String.format("￥%1$s%2$s", df.format(item.Price),
                    TextUtils.isEmpty(item.PriceUnit) ? "" : "/" + item.PriceUnit));
        }

        // OR-ing 4 leaves the value unchanged only if the bit worth 4 is set: tag 5 matches, tag 3
        // gives 7 and does not. The else branch clears an icon a recycled row may carry.
        if ((item.ActivityTag | 4) == item.ActivityTag) {
            Drawable drawable1 = res.getDrawable(R.drawable.icon_discount_hui);
            drawable1.setBounds(1, 1, 30, 30);
            holder.tv_LawFirmName.setCompoundDrawables(drawable1, null, null, null);
        } else {
            holder.tv_LawFirmName.setCompoundDrawables(null, null, null, null);
        }
        if (showOnline) {
            if (item.isOnline()) {
                holder.tv_online.setText("[在线]");
                holder.tv_online.setTextColor(res.getColor(R.color.green));
            } else {
                holder.tv_online.setText("[离线]");
                holder.tv_online.setTextColor(res.getColor(R.color.gray));
            }
        } else {
            // showOnline is fixed at construction, so a row hidden here is not asked to show the
            // marker later.
            holder.tv_online.setVisibility(View.GONE);
        }
        return view;
    }

    class ViewHolder {
        TextView tv_nickname;
        TextView tv_LawFirmName;
        TextView tv_org;
        TextView tv_area;
        TextView tv_userid;
        TextView tv_price;
        ImageView iv_userhead;
        TextView tv_online;

        public ViewHolder(View v) {
            tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
            tv_LawFirmName = (TextView) v.findViewById(R.id.tv_LawFirmName);
            tv_org = (TextView) v.findViewById(R.id.tv_org);
            tv_area = (TextView) v.findViewById(R.id.tv_area);
            tv_userid = (TextView) v.findViewById(R.id.tv_userid);
            tv_price = (TextView) v.findViewById(R.id.tv_price);
            iv_userhead = (ImageView) v.findViewById(R.id.iv_userhead);
            tv_online = (TextView) v.findViewById(R.id.tv_online);
            iv_userhead.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    EntryUtils.getInstance(context).showLawyer(
                            Long.valueOf(v.getTag().toString()));
                }
            });
            v.setTag(this);
        }
    }

    private int serviceType;

    /**
     * 选中的服务类型
     */
    public int getServiceType() {
        return serviceType;
    }

    /**
     * 设置选中的服务类型
     */
    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }
}
