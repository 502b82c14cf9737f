/*
 * Turns a JSON array of panel definitions into home-screen tiles and into launch data for them.
 * The constructor wraps each array element in an EItem, which reads display fields, resolves the
 * icon name to a drawable id and looks up a price from the service type or product tables. getView
 * binds an EItem through a reused ItemHolder, optionally cycling four backgrounds. getArgs and
 * getIntent copy an entry's "args" object into a Bundle or Intent extras, and getIntent also
 * expands $appver, $islogin and {key} placeholders, the last from the map set with setValues.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.Fetch;
import com.mellatra.MyApplication;
import com.mellatra.bll.Product;
import com.mellatra.bll.ServiceType;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.AddActivity;
import com.mellatra.model.EProduct;
import com.mellatra.model.EServiceType;
import com.mellatra.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @说明 面板布局基础类型
 */
public class HomeItemAdapter extends BaseAdapter {

    private String TAG = HomeItemAdapter.class.getSimpleName();
    private List<EItem> data;
    Context context;
    private boolean autoBackground;
    private MyApplication app;
    Resources resources;
    public ServiceType serviceType;
    public Product product;
    private Map<String, Object> values;
    private int fontSize;
    private String fontColor;

    private int layoutId;

    public HomeItemAdapter(Context context, JSONArray item) {
        data = new ArrayList<EItem>();
        autoBackground = true;
        this.context = context;
        app = (MyApplication) context.getApplicationContext();
        serviceType = new ServiceType(context);
        product = new Product(context);
        resources = context.getResources();
        // serviceType, product and resources are set before this loop because each EItem reads
        // them through the outer instance for its price and icon id.
        if (item != null) {
            for (int i = 0; i < item.length(); i++) {
                try {
                    // An element that is not a JSON object throws here and is left out, so
                    // positions count only the entries that were added.
                    data.add(new EItem(item.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EItem getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EItem item = getItem(position);
        if (item == null)
            return null;
        ItemHolder holder;
        if (convertView == null) {
            // A layout id of 0 selects home_item; setLayoutId has to come before rows are
            // inflated, since recycled views keep the layout they were built with.
            convertView = LayoutInflater.from(context).inflate(layoutId > 0 ? layoutId : R.layout.home_item, null);
            holder = new ItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        if (this.autoBackground) {
            // The backgrounds repeat every four rows: rows 0, 4, 8 get the first, rows 1, 5, 9 the
            // second, and so on.
            switch (position % 4) {
                case 0:
                    convertView.setBackgroundResource(R.drawable.st_bg_1);
                    break;
                case 1:
                    convertView.setBackgroundResource(R.drawable.st_bg_2);
                    break;
                case 2:
                    convertView.setBackgroundResource(R.drawable.st_bg_3);
                    break;
                case 3:
                    convertView.setBackgroundResource(R.drawable.st_bg_4);
                    break;
            }
        }

        holder.DataBind(item);

        return convertView;
    }

    public Bundle getArgs(int postion) {
        EItem item = getItem(postion);

        Bundle bun = new Bundle();

        // A missing or null args object gives an empty Bundle; unlike getIntent, string values are
        // copied without placeholder expansion.
        if (!item.json.isNull("args")) {
            try {
                JSONObject args = item.json.getJSONObject("args");
                Iterator<?> it = args.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    Object val;
                    val = args.get(key);
                    if (val != null) {
                        // JSONObject returns ints as Integer and booleans as Boolean; other
                        // values, including large whole numbers read as Long and decimals read as
                        // Double, are stored as strings.
                        if (val instanceof Integer) {
                            bun.putInt(key, Integer.valueOf(val.toString()));
                        } else if (val instanceof Boolean) {
                            bun.putBoolean(key, Boolean.valueOf(val.toString()));
                        } else {
                            bun.putString(key, val.toString());
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return bun;
    }

    public Intent getIntent(int postion) {
        EItem item = getItem(postion);
        Intent intent = new Intent();
        // A positive actid picks a fixed target: 1 and 2 both open AddActivity, and any other
        // positive value sets no component. Otherwise actname is taken as a class name in this
        // context's package, with AddActivity when it is empty.
        if (item.actid > 0) {
            switch (item.actid) {
                case 1:
                    intent.setClass(context, AddActivity.class);
                    break;
                case 2:
                    intent.setClass(context, AddActivity.class);
                    break;
                default:
            }
        } else {
            if (!TextUtils.isEmpty(item.actname))
                intent.setClassName(context, item.actname);
            else
                intent.setClass(context, AddActivity.class);
        }

        Fetch.Debug(TAG, "actname is " + item.actname);

        // Icon is passed as the raw icon name from the JSON, not the resolved resource id.
        intent.putExtra("Title", item.title);
        intent.putExtra("Icon", item.icon);

        if (!item.json.isNull("args")) {
            try {
                JSONObject args = item.json.getJSONObject("args");
                Iterator<?> it = args.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    Object val;
                    val = args.get(key);
                    if (val != null) {
                        if (val instanceof Integer) {
                            intent.putExtra(key, Integer.valueOf(val.toString()));
                        } else if (val instanceof Boolean) {
                            intent.putExtra(key, Boolean.valueOf(val.toString()));
                        } else {
                            String strtmp = val.toString();
                            // $appver $islogin
                            strtmp = strtmp.replace("$appver", String.valueOf(Fetch.getPackageInfo(context).versionCode));
                            strtmp = strtmp.replace("$islogin", app.getUserid() == 0 ? "0" : "1");
                            intent.putExtra(key, enArgs(strtmp));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(item.uri)) {
            intent.putExtra("ApiUri", item.uri);
        }

        return intent;
    }

    /**
     * 根据key获取值
     *
     * @param key
     * @return
     */
    private String getString(String key) {
        // Returns "" both when no values map was set and when the key is absent, so an unknown
        // placeholder is removed rather than left in the text.
        if (values == null)
            return "";
        Object val = values.get(key);
        return val == null ? "" : val.toString();
    }

    /**
     * 根据定义的Key来替换值
     */
    private String enArgs(String source) {
        if (TextUtils.isEmpty(source))
            return "";
        // Matches an opening brace, at least one character, then anything up to the next closing
        // brace; group 1 is the key. For "id={UserID}&t={Type}" with UserID=5 and no Type, the
        // result is "id=5&t=".
        String regex = "\\{(.[^\\}]*)\\}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(source);
        // The matcher keeps scanning the original string, so reassigning source does not disturb
        // it; replace swaps every copy of the matched token at once, so later matches of the same
        // token find nothing left to change.
        while (m.find()) {
            String key = m.group(1);
            source = source.replace(m.group(), getString(key));
        }
        return source;
    }

    /**
     * 获取价格
     *
     * @param ProductID
     * @param TaskType
     * @return
     */
    public float getPrice(int ProductID, int TaskType) {
        float price = 0f;
        // The task type wins when both ids are positive: ProductID 3 with TaskType 2 returns the
        // service type's price. A missing record, or both ids 0 or below, gives 0.
        if (TaskType > 0) {
            EServiceType st = serviceType.getItem(TaskType);
            if (st != null) {
                price = st.Price;
            }
        } else if (ProductID > 0) {
            EProduct pro = product.getItem(ProductID);
            if (pro != null) {
                price = pro.Price;
            }
        }
        return price;
    }

    /**
     * 每个列表中的项目控制
     */
    public class ItemHolder {
        ImageView imageView1;
        TextView title, subtitle, tv_price;

        public void DataBind(EItem item) {
            // Title colour and size fall back from the item to the adapter settings: with adapter
            // fontSize 14 and item fontSize 0 the title is 14sp, with item fontSize 18 it is 18sp.
            // A colour string Color.parseColor cannot read throws, is printed, and the colour
            // stays as it was.
            if (this.title != null) {
                title.setText(item.title);
                if (!TextUtils.isEmpty(HomeItemAdapter.this.getFontColor())
                        || !TextUtils.isEmpty(item.textColor)) {
                    try {
                        title.setTextColor(Color.parseColor(TextUtils
                                .isEmpty(item.textColor) ? HomeItemAdapter.this
                                .getFontColor() : item.textColor));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (HomeItemAdapter.this.getFontSize() > 0
                        || item.fontSize > 0) {
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (item.fontSize < 1 ? HomeItemAdapter.this.getFontSize() : item.fontSize));
                }
            }
            if (this.subtitle != null) {
                // The text is set even when empty, so a recycled row never keeps the previous
                // item's subtitle.
                if (TextUtils.isEmpty(item.subtitle)) {
                    subtitle.setVisibility(View.GONE);
                } else {
                    subtitle.setVisibility(View.VISIBLE);
                }
                subtitle.setText(item.subtitle);
                if (!TextUtils.isEmpty(item.subColor)) {
                    try {
                        subtitle.setTextColor(Color.parseColor(item.subColor));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (item.subFontSize > 0) {
                    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.subFontSize);
                }
            }
            // The icon goes into imageView1 when the layout has one, else it is drawn above the
            // title; with iconresid 0 neither view is touched.
            if (item.iconresid > 0) {
                if (this.imageView1 != null) {
                    imageView1.setImageResource(item.iconresid);
                } else if (title != null) {
                    title.setCompoundDrawablesWithIntrinsicBounds(0,
                            item.iconresid, 0, 0);
                }
            }

            if (this.tv_price != null) {
                // The price is cast to int before formatting, so 19.9 shows as 19; free items and
                // prices of 0 or below hide the view.
                if (!item.IsFree && item.Price > 0) {
                    tv_price.setVisibility(View.VISIBLE);
                    tv_price.setText(Html.fromHtml(String.format(
                            "￥<font color=\"#ff8800\">%1$s</font>元", (int) item.Price)));
                } else {
                    tv_price.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Lookups return null when the chosen layout lacks an id, which is why DataBind checks
         * each view before use.
         */
        public ItemHolder(View view) {
            this.tv_price = (TextView) view.findViewById(com.mellatra.core.R.id.tv_price);
            this.title = (TextView) view.findViewById(com.mellatra.core.R.id.title);
            this.subtitle = (TextView) view.findViewById(R.id.subtitle);
            this.imageView1 = (ImageView) view.findViewById(R.id.imageView1);
        }
    }

    /**
     * 处理每个项目信息
     */
    public class EItem {

        public String action;
        public int actid;
        public String actname;
        public int iconresid;
        public String icon;
        public String textColor;
        public int fontSize;
        public String title;
        public String subtitle;
        public String subColor;
        public int subFontSize;
        public String uri;

        public String plugin;
        public int columnid, productid, typeid;
        public float Price;
        public boolean IsFree;
        public JSONObject json;

        /**
         * Absent or JSON-null keys default to "" or 0. From args, TypeID keeps its current value,
         * 0 for a new item, when missing. The price is looked up after args because getPrice needs
         * productid and typeid. A JSONException skips the remaining fields and the price, but the
         * icon lookup below still runs.
         */
        public EItem(JSONObject _json) {
            if (_json != null) {
                this.json = _json;
                try {
                    this.action = _json.isNull("action") ? "" : _json
                            .getString("action");
                    this.icon = _json.isNull("icon") ? "" : _json
                            .getString("icon");

                    this.title = _json.isNull("title") ? "" : _json
                            .getString("title");

                    this.subtitle = _json.isNull("subtitle") ? "" : _json
                            .getString("subtitle");
                    this.subColor = _json.isNull("subColor") ? "" : _json
                            .getString("subColor");
                    this.subFontSize = _json.isNull("subFontSize") ? 0 : _json
                            .getInt("subFontSize");

                    this.actid = _json.isNull("actid") ? 0 : _json
                            .getInt("actid");
                    this.actname = _json.isNull("actname") ? ""
                            : _json.getString("actname");
                    this.textColor = _json.isNull("textColor") ? "" : _json
                            .getString("textColor");
                    this.fontSize = _json.isNull("fontSize") ? 0 : _json
                            .getInt("fontSize");
                    this.uri = JsonUtils.getString(_json, "uri");

                    this.plugin = JsonUtils.getString(_json, "plugin");

                    if (!_json.isNull("args")) {
                        JSONObject args = _json.getJSONObject("args");
                        if (args != null) {
                            this.columnid = args.isNull("ColumnID") ? 0 : args
                                    .getInt("ColumnID");
                            this.typeid = args.isNull("TypeID") ? typeid : args
                                    .getInt("TypeID");
                            this.productid = args.isNull("ProductID") ? 0
                                    : args.getInt("ProductID");

                            this.IsFree = args.isNull("IsFree") ? false : args
                                    .getBoolean("IsFree");
                        }
                    }

                    this.Price = getPrice(this.productid, this.typeid);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // getIdentifier gives 0 when the package has no drawable of that name, which
                // DataBind treats as no icon.
                if (!TextUtils.isEmpty(this.icon)) {
                    this.iconresid = resources.getIdentifier(this.icon,
                            "drawable", context.getPackageName());
                }

            }
        }
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public boolean isAutoBackground() {
        return autoBackground;
    }

    public void setAutoBackground(boolean autoBackground) {
        this.autoBackground = autoBackground;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

}
