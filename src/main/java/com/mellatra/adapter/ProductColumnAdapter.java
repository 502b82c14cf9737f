/*
 * Regroups a flat list of product columns in place so that entries sharing a parent sit together
 * in ascending key order, optionally preceded by a synthetic "unlimited" entry. getView then draws
 * top-level entries (parentID 0) with a title layout and the rest with an item layout whose text
 * carries an icon looked up by column id, on a side chosen by direction. Layout overrides, icon
 * size and direction are read at render time. The unlimited flag only takes effect at the next
 * InitData, which runs in both constructors and in setData.
 */
package com.mellatra.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellatra.lawyer.R;
import com.mellatra.model.EProductColumnByUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProductColumnAdapter extends BaseAdapter {
    private Activity context;
    private List<EProductColumnByUser> items = new ArrayList<EProductColumnByUser>();
    private boolean unlimited;
    private int iconSize = 52;
    private int titleLayout;
    private int itemLayout;
    Resources resources;

    public ProductColumnAdapter(Activity context, List<EProductColumnByUser> items, int layout, int Height) {
        this.context = context;
        this.items = items;
        // Runs while unlimited is still false, so this constructor adds no leading unlimited
        // entry.
        InitData();
    }

    public ProductColumnAdapter(Activity context, List<EProductColumnByUser> items, boolean unlimited) {
        this.context = context;
        this.items = items;
        this.unlimited = unlimited;
        InitData();
    }

    public void setIconSize(int val) {
        this.iconSize = val;
    }

    public void setData(List<EProductColumnByUser> data) {
        // The new list is regrouped in place and kept; this method does not call
        // notifyDataSetChanged.
        this.items = data;

        InitData();
    }

    // Groups items by parent column (top-level items by their own id), keeping key order
    private void InitData() {
        resources = context.getResources();
        Map<Long, List<EProductColumnByUser>> tmp = new TreeMap<Long, List<EProductColumnByUser>>();
        for (EProductColumnByUser item : items) {
            // Top-level items use their own id and children use their parent's, so a parent with
            // columnId 5 and a child with parentID 5 fall into one group keyed 5, in input order;
            // a child whose parent is absent still forms a group under the parent's id.
            long key = item.parentID == 0 ? item.columnId : item.parentID;
            if (tmp.containsKey(key)) {
                tmp.get(key).add(item);
            } else {
                List<EProductColumnByUser> l = new ArrayList<EProductColumnByUser>();
                l.add(item);
                tmp.put(key, l);
            }
        }
        // items is the very list passed in, so the caller's list is cleared and refilled and must
        // be mutable; the entries survive because tmp already holds them.
        items.clear();
        if (isUnlimited()) {
            EProductColumnByUser unlimited = new EProductColumnByUser();
            unlimited.setName("不限");
            unlimited.setColumnId(0L);
            unlimited.SearchLawColumnIds = "";
            // A non-zero parentID makes getView draw this entry with the item layout rather than
            // the title layout, and columnId 0 makes its icon lookup use icon_st_0.
            unlimited.parentID = 99999L;
            items.add(0, unlimited);
        }
        // TreeMap yields keys in ascending order, so groups keyed 12, 3 and 7 come out as 3, 7,
        // 12.
        for (Long key : tmp.keySet()) {
            items.addAll(tmp.get(key));
        }
        tmp.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public EProductColumnByUser getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private Drawable getIcon(EProductColumnByUser item) {
        // getIdentifier returns 0 when no drawable named icon_st_ plus the column id exists; null
        // is then returned and the text shows no icon.
        int iconid = resources.getIdentifier(
                "icon_st_" + item.getColumnId(), "drawable",
                context.getPackageName());
        Drawable drawable = null;
        if (iconid > 0) {
            drawable = resources.getDrawable(iconid);
            // Bounds run from 1 to iconSize, so the default 52 gives a 51 by 51 pixel icon;
            // setCompoundDrawables needs these bounds to draw it.
            drawable.setBounds(1, 1, iconSize, iconSize);
        }
        return drawable;
    }

    private void setTitle(TitleHolder holder, EProductColumnByUser item, int position) {
        holder.tv_title.setText(item.name);

    }


    private void setItem(ViewHolder holder, EProductColumnByUser item, int position) {

        holder.tv_title.setText(item.getName());
        Drawable drawable = getIcon(item);
        // 2 puts the icon right, 3 below, 4 (the default) left, and any other value above the
        // text.
        switch (getDirection()) {
            case 2:
                holder.tv_title.setCompoundDrawables(null, null, drawable, null);
                break;
            case 3:
                holder.tv_title.setCompoundDrawables(null, null, null, drawable);
                break;
            case 4:
                holder.tv_title.setCompoundDrawables(drawable, null, null, null);
                break;
            default:
                holder.tv_title.setCompoundDrawables(null, drawable, null, null);
                break;
        }


    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        // These locals shadow the fields: a field set above 0 overrides the layout, otherwise
        // these defaults are used.
        int titleLayout = R.layout.column_title;
        int itemLayout = R.layout.column_item3;
        EProductColumnByUser item = getItem(position);
        LayoutInflater mInflater = context.getLayoutInflater();
        if (view == null) {
            // parentID 0 marks a top-level entry, which gets the title layout and TitleHolder;
            // every other entry gets the item layout and ViewHolder.
            if (item.parentID == 0) {

                view = mInflater.inflate(getTitleLayout() > 0 ? getTitleLayout() : titleLayout, null);
                TitleHolder titleHolder = new TitleHolder(view);
                setTitle(titleHolder, item, position);
                view.setTag(titleHolder);
            } else {
                view = mInflater.inflate(getItemLayout() > 0 ? getItemLayout() : R.layout.column_item3, null);
                ViewHolder holder = new ViewHolder(view);
                setItem(holder, item, position);
                view.setTag(holder);
            }

        } else {
            if (item.parentID == 0) {
                // A recycled view is reused only when its tag holds the holder type this row
                // needs; otherwise a fresh view is inflated, because title and item rows use
                // different layouts.
                if (view.getTag() instanceof TitleHolder) {
                    setTitle((TitleHolder) view.getTag(), item, position);
                } else {

                    view = mInflater.inflate(getTitleLayout() > 0 ? getTitleLayout() : titleLayout, null);
                    TitleHolder titleHolder = new TitleHolder(view);
                    setTitle(titleHolder, item, position);
                    view.setTag(titleHolder);
                }

            } else {
                if (view.getTag() instanceof ViewHolder) {
                    setItem((ViewHolder) view.getTag(), item, position);
                } else {
                    view = mInflater.inflate(getItemLayout() > 0 ? getItemLayout() : itemLayout, null);
                    ViewHolder holder = new ViewHolder(view);
                    setItem(holder, item, position);
                    view.setTag(holder);
                }

            }
        }
        return view;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    class TitleHolder {
        private TextView tv_title;

        public TitleHolder(View v) {
            tv_title = (TextView) v.findViewById(R.id.tv_title);
        }
    }

    public int getTitleLayout() {
        return titleLayout;
    }

    public void setTitleLayout(int titleLayout) {
        this.titleLayout = titleLayout;
    }

    public int getItemLayout() {
        return itemLayout;
    }

    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    private int direction = 4;

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    class ViewHolder {
        private TextView tv_title;

        public ViewHolder(View v) {
            tv_title = (TextView) v.findViewById(R.id.tv_title);
        }
    }
}
