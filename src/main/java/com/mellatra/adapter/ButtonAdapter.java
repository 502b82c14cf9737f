/*
 * Fills list or grid rows from ButtonItem entries. A row's layout comes from the resource named in
 * item.layout, or else from item.type (1, 5, 6, 11, anything else). The holder class, by contrast,
 * is always chosen by type. Each holder finds its views, stores itself as the view's tag and binds
 * the item within its constructor, so getView only has to construct it. A recycled view is reused
 * only when its tag is the holder class for the new item's type; otherwise a fresh one is
 * inflated. Icons come from drawable names looked up in the app package or from icon_url via
 * imageLoader, and a positive iconsize forces square icon dimensions.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellatra.core.R;
import com.mellatra.core.domain.ButtonItem;
import com.mellatra.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ButtonAdapter extends BaseAdapter {
    /**
     * Owned by the adapter; setData copies into it instead of keeping the caller's list.
     */
    private List<ButtonItem> data = new ArrayList<ButtonItem>();
    private LayoutInflater inflater;
    private Context context;
    private Resources res;

    public ButtonAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.res = context.getResources();
    }

    /**
     * Copies the given items, so later changes to the caller's list don't show until setData is
     * called again. data must not be null.
     */
    public void setData(List<ButtonItem> data) {
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ButtonItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

	/**
	 * 得到按钮使用的布局文件
	 */
    public int getLayoutId(ButtonItem item) {
        // A named layout wins over the type. getIdentifier returns 0 when no layout has that name.
        // Type 1 takes its layout from com.mellatra.core.R, while the other types use
        // com.mellatra.lawyer.R.
        int res_id;
        if (!TextUtils.isEmpty(item.layout)) {
            res_id = res.getIdentifier(item.layout, "layout",
                    context.getPackageName());
        } else {
            switch (item.type) {
                case 1:
                    res_id = R.layout.button_item1;
                    break;
                case 5:
                    res_id = com.mellatra.lawyer.R.layout.button_item5;
                    break;
                case 6:
                    res_id = com.mellatra.lawyer.R.layout.button_item6;
                    break;
                case 11:
                    res_id = com.mellatra.lawyer.R.layout.button_item11;
                    break;
                default:
                    res_id = com.mellatra.lawyer.R.layout.button_item0;
                    break;
            }
        }
        return res_id;
    }

    /**
     * Base holder. Views that a layout lacks are left null and skipped in DataBind, except
     * tv_title, which every layout must have.
     */
    abstract class ItemHolder {
        public TextView tv_title;
        public TextView tv_subtitle;
        public TextView tv_intro;
        public ImageView iv_icon;
        public ImageView iv_right_corner;

        public ItemHolder(View v, ButtonItem item, int position) {
            tv_title = (TextView) v.findViewById(com.mellatra.lawyer.R.id.tv_title);
            tv_subtitle = (TextView) v.findViewById(com.mellatra.lawyer.R.id.tv_subtitle);
            tv_intro = (TextView) v.findViewById(com.mellatra.lawyer.R.id.tv_intro);
            iv_icon = (ImageView) v.findViewById(com.mellatra.lawyer.R.id.iv_icon);
            iv_right_corner = (ImageView) v.findViewById(com.mellatra.lawyer.R.id.iv_right_corner);

            // With iconsize 0, the default, the layout's own size is kept. Otherwise new params of
            // iconsize by iconsize replace the icon's old ones. Under a RelativeLayout the icon is
            // also centred horizontally, with -1 being RelativeLayout.TRUE. Any other parent type
            // is left as is.
            if (getIconsize() > 0 && iv_icon != null) {
                if (iv_icon.getParent() instanceof LinearLayout) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            getIconsize(), getIconsize());
                    iv_icon.setLayoutParams(params);
                } else if (iv_icon.getParent() instanceof RelativeLayout) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            getIconsize(), getIconsize());
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                    iv_icon.setLayoutParams(params);
                }
            }
        }

        public void DataBind(ButtonItem item, int position) {
            if (tv_intro != null) {
                // intro is parsed as HTML, so markup in it is rendered as styling.
                tv_intro.setText(Html.fromHtml(item.intro));
            }
            tv_title.setText(item.title);
            if (iv_icon != null) {
                // When both are set, the named drawable shows until the image from icon_url
                // replaces it.
                if (!TextUtils.isEmpty(item.icon)) {
                    Drawable icon = getDrawable(item.icon);
                    iv_icon.setImageDrawable(icon);
                }
                if (!TextUtils.isEmpty(item.icon_url)) {
                    imageLoader.displayImage(item.icon_url, iv_icon);
                }
            }
            if (iv_right_corner != null) {
                // The corner badge is shown only when a drawable name is given, so reused rows
                // don't keep an old badge.
                if (!TextUtils.isEmpty(item.right_corner)) {
                    Drawable res = getDrawable(item.right_corner);
                    iv_right_corner.setImageDrawable(res);
                    iv_right_corner.setVisibility(View.VISIBLE);
                } else {
                    iv_right_corner.setVisibility(View.GONE);
                }
            }
            // An empty subtitle hides its view rather than leaving a blank line.
            if (tv_subtitle != null) {
                if (TextUtils.isEmpty(item.subtitle)) {
                    tv_subtitle.setVisibility(View.GONE);
                } else {
                    tv_subtitle.setVisibility(View.VISIBLE);
                    tv_subtitle.setText(item.subtitle);
                }
            }
        }
    }

    class ItemHolder0 extends ItemHolder {
        public ItemHolder0(View v, ButtonItem item, int position) {
            super(v, item, position);
            v.setTag(this);
            DataBind(item, position);
        }

        @Override
        public void DataBind(ButtonItem item, int position) {
            super.DataBind(item, position);
        }
    }

    /**
     * Construction alone does the work: the new holder is reachable only through the view's tag.
     */
    class ItemHolder1 extends ItemHolder {
        public ItemHolder1(View v, ButtonItem item, int position) {
            super(v, item, position);
            v.setTag(this);
            DataBind(item, position);
        }
    }

    class ItemHolder5 extends ItemHolder {
        public ItemHolder5(View v, ButtonItem item, int position) {
            super(v, item, position);
            v.setTag(this);
            DataBind(item, position);
        }
    }

    class ItemHolder11 extends ItemHolder {
        public ItemHolder11(View v, ButtonItem item, int position) {
            super(v, item, position);
            v.setTag(this);
            DataBind(item, position);
        }
    }

    class ItemHolder6 extends ItemHolder {
        public ItemHolder6(View v, ButtonItem item, int position) {
            super(v, item, position);
            v.setTag(this);
            DataBind(item, position);
        }

        /**
         * Also puts the icon left of the title. setCompoundDrawables needs bounds set first:
         * iconsize 48 gives 48x48, while 0 keeps the drawable's intrinsic size.
         */
        @Override
        public void DataBind(ButtonItem item, int position) {
            super.DataBind(item, position);
            if (!TextUtils.isEmpty(item.icon)) {
                Drawable icon = getDrawable(item.icon);
                if (getIconsize() > 0) {
                    icon.setBounds(0, 0, getIconsize(), getIconsize());
                } else {
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                }
                tv_title.setCompoundDrawables(icon, null, null, null);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ButtonItem item = getItem(position);

        // A new view gets a holder by type; constructing the holder tags and binds the view.
        if (v == null) {
            v = inflater.inflate(getLayoutId(item), null);
            switch (item.type) {
                case 1:
                    new ItemHolder1(v, item, position);
                    break;
                case 5:
                    new ItemHolder5(v, item, position);
                    break;
                case 6:
                    new ItemHolder6(v, item, position);
                    break;
                case 11:
                    new ItemHolder11(v, item, position);
                    break;
                default:
                    new ItemHolder0(v, item, position);
                    break;
            }
        } else {
            // A tag of another holder class means the recycled view came from a different type, so
            // it is replaced by a freshly inflated view.
            Object tag = v.getTag();
            switch (item.type) {
                case 1:
                    if (tag instanceof ItemHolder1) {
                        ((ItemHolder1) tag).DataBind(item, position);
                    } else {
                        v = inflater.inflate(getLayoutId(item), null);
                        new ItemHolder1(v, item, position);
                    }
                    break;
                case 5:
                    if (tag instanceof ItemHolder5) {
                        ((ItemHolder5) tag).DataBind(item, position);
                    } else {
                        v = inflater.inflate(getLayoutId(item), null);
                        new ItemHolder5(v, item, position);
                    }
                    break;
                case 6:
                    if (tag instanceof ItemHolder6) {
                        ((ItemHolder6) tag).DataBind(item, position);
                    } else {
                        v = inflater.inflate(getLayoutId(item), null);
                        new ItemHolder6(v, item, position);
                    }
                    break;
                case 11:
                    if (tag instanceof ItemHolder11) {
                        ((ItemHolder11) tag).DataBind(item, position);
                    } else {
                        v = inflater.inflate(getLayoutId(item), null);
                        new ItemHolder11(v, item, position);
                    }
                    break;
                default:
                    if (tag instanceof ItemHolder0) {
                        ((ItemHolder0) tag).DataBind(item, position);
                    } else {
                        v = inflater.inflate(getLayoutId(item), null);
                        new ItemHolder0(v, item, position);
                    }
                    break;
            }
        }
        return v;
    }

    /**
     * A name that matches no drawable gives id 0, and Resources.getDrawable then throws
     * Resources.NotFoundException.
     */
    public Drawable getDrawable(String res_name) {
        int res_id = res.getIdentifier(res_name, "drawable",
                context.getPackageName());
        Drawable icon = res.getDrawable(res_id);
        return icon;
    }

    /**
     * Edge length for icons; 0 leaves icon sizes to the layout or the drawable.
     */
    private int iconsize;

    public int getIconsize() {
        return iconsize;
    }

    public void setIconsize(int iconsize) {
        this.iconsize = iconsize;
    }
}
