/*
 * Lists service types from the local Dictionary, each with an icon looked up by its key, and
 * routes the tapped type onward. onCreate picks the types to show from an "ids" extra or, failing
 * that, from a positive serviceType extra converted by Power.GetLongRightString. The Adapter
 * renders the rows. onItemClick either opens ProductDetailsActivity for a given product and closes
 * this screen, or opens ListActivity on its result page with the chosen type filled into the API
 * URI.
 */
package com.mellatra.lawshop;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Fetch;
import com.mellatra.activity.BaseActivity;
import com.mellatra.bll.Dictionary;
import com.mellatra.core.R;
import com.mellatra.model.EDictionary;
import com.mellatra.utils.IntentUtils;
import com.mellatra.utils.Power;

import java.util.ArrayList;
import java.util.List;

public class SelServiceTypeActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private Adapter adapter;
	private ViewHolder holder;
	private List<EDictionary> list = new ArrayList<EDictionary>();
	private Dictionary dictionary;
	private String ApiUri;
	private long serviceType;
	private int TypeID;
	private int productId;
	private String ids;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_column);
		// The "id" extra is kept as TypeID and passed on to ListActivity unchanged.
		TypeID = IntentUtils.getInteger(getIntent(), "id");
		dictionary = Dictionary.getInstance(this);
		Intent intent = getIntent();
		ApiUri = intent.getStringExtra("ApiUri");
		productId = intent.getIntExtra("productId", 0);
		serviceType = intent.getLongExtra("serviceType", 0);
		ids = intent.getStringExtra("ids");
		Fetch.Debug("selservicetype",ids);
		// An ids extra takes precedence; serviceType is used only when ids is empty and
		// serviceType is above 0. With neither, the raw ids value goes to getItems.
		if(TextUtils.isEmpty(ids) && serviceType > 0){
			ids = Power.GetLongRightString(serviceType);
		}
		list = dictionary.getItems(2, ids); //初始化
		
		adapter = new Adapter(this, list);
		holder = new ViewHolder();
		holder.list.setAdapter(adapter);
		holder.list.setOnItemClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Binds this activity's list view and action bar; it is built after setContentView because it
	 * looks views up in the inflated layout.
	 */
	class ViewHolder {
		private ListView list;
		private ActionBar actionBar;

		public ViewHolder() {
			list = (ListView) findViewById(com.mellatra.lawyer.R.id.list);
			actionBar = (ActionBar) findViewById(com.mellatra.lawyer.R.id.actionBar1);
			actionBar.setTitle("选择服务方式");
			actionBar.setHomeAction(new BackAction());
		}
	}

	class Adapter extends BaseAdapter {
		private List<EDictionary> items = new ArrayList<EDictionary>();
		Resources resources;
		private Context context;
		private LayoutInflater mInflater;
		/**
		 * Icon edge length in pixels; getIcon sets bounds from 1 to this value on both axes.
		 */
		private int iconSize = 52;

		public Adapter(Context context, List<EDictionary> items) {
			this.context = context;
			this.items = items;
			mInflater = LayoutInflater.from(context);
			resources = context.getResources();
		}

		public void setData(List<EDictionary> data) {
			this.items = data;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public EDictionary getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Resolves a drawable named "icon_service_type_" followed by the item key, so key "3"
		 * gives icon_service_type_3. If no such drawable exists, getIdentifier returns 0 and the
		 * row shows no icon.
		 */
		private Drawable getIcon(EDictionary item) {
			Drawable drawable = null;
			int resid = resources.getIdentifier("icon_service_type_" + item.key, "drawable", context.getPackageName());
			if(resid > 0){
				drawable = resources.getDrawable(resid);
				drawable.setBounds(1, 1, iconSize, iconSize);
			}
			return drawable;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			EDictionary item = getItem(position);
			ViewHolder holder;
			// New rows get a holder stored as the view tag, and recycled rows reuse that tag and
			// rebind it to the new item. Inside Adapter, ViewHolder means this inner class, not
			// the activity's ViewHolder.
			if (view == null) {
				view = mInflater.inflate(com.mellatra.lawyer.R.layout.column_item3, null);
				holder = new ViewHolder(view, item);
			} else {
				holder = (ViewHolder) view.getTag();
				holder.DataBind(item);
			}
			return view;
		}

		class ViewHolder {
			private TextView tv_title;
			public ViewHolder(View v, EDictionary item) {
				tv_title = (TextView) v.findViewById(com.mellatra.lawyer.R.id.tv_title);
				v.setTag(this);
				DataBind(item);
			}
			public void DataBind(EDictionary item) {
				tv_title.setText(item.value);
				tv_title.setCompoundDrawables(getIcon(item), null, null, null);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		EDictionary item = (EDictionary)parent.getItemAtPosition(position);
		// A positive productId means the screen was opened for one product. The chosen key is
		// parsed to an Integer and sent to ProductDetailsActivity, and this screen finishes.
		if (productId > 0) {
			Intent intent = new Intent(this, ProductDetailsActivity.class);
			intent.putExtra("serviceType", Integer.valueOf(item.key));
			intent.putExtra("ProductID", productId);
			intent.putExtra("detailUri", ApiUri);
			startActivity(intent);
			finish();
		} else {
			// Otherwise ListActivity opens on its list tab (PageIndex 1), with the key as its
			// serviceTypes filter and the type name as its title.
			Intent intent = new Intent(this, ListActivity.class);
			intent.putExtra("serviceTypes", item.key);
			intent.putExtra("Title", item.value);
			intent.putExtra("PageIndex", 1);
			intent.putExtra("TypeID", TypeID);
			String uri = ApiUri;
			if(!TextUtils.isEmpty(ApiUri)) {
				// Every "{servicetype}" in the URI is replaced by the key, so
				// "/search/{servicetype}" with key "5" becomes "/search/5"; a null or empty ApiUri
				// is passed on as it is.
				uri = ApiUri.replaceAll("\\{servicetype\\}", item.key);
			}
			intent.putExtra("ApiUri", uri);
			startActivity(intent);
		}
	}
}
