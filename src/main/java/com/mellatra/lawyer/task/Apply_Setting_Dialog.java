/*
 * Shows a dialog of toggle switches, one per Item, for choosing task apply settings, and reports
 * the choice back through OnListener. Callers set the current values with setValue before handing
 * over the items with setData, because setData copies each item's value from those params at that
 * moment. Toggling a switch updates the bound Item and calls onSwitch. Turning on a disabled item
 * is undone and opens a membership alert whose three buttons come back through onClick. The
 * confirm button gathers enabled items set to "true" into new RequestParams for onSelected and
 * closes the dialog.
 */
package com.mellatra.lawyer.task;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.utils.Log;
import com.mellatra.Config;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.core.domain.Item;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.Alert;
import com.mellatra.core.widget.TipsToast;
import com.mellatra.lawyer.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Apply_Setting_Dialog extends DialogFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Log tag shared by the dialog and its adapter.
	 */
	private String tag = Apply_Setting_Dialog.class.getSimpleName();
	private ViewHolder holder;
	private Adapter adapter;
	private Context context;
	private SpUtils spUtils;
	/**
	 * Receives recharge, switch and confirm events; every call is guarded by a null check, so
	 * without a listener the dialog only updates its items.
	 */
	private OnListener onListener;
	/**
	 * Values used to pre-fill the switches; the adapter's init reads them when setData runs, not
	 * when setValue runs.
	 */
	private RequestParams params;
	/**
	 * The latest membership alert, kept so hideAlert and onDestroy can dismiss it.
	 */
	private Alert alert;
	private static TipsToast tipsToast;
	/**
	 * Object the caller can attach and read back through setModel and getModel; the dialog itself
	 * never reads it.
	 */
	private Object model;

	/**
	 * Used only when the system restores the dialog after a rotation or a restart. The listener
	 * and the items are not kept, so the restored dialog closes itself in onCreateView.
	 */
	public Apply_Setting_Dialog() {
	}

	/**
	 * The only constructor that builds the adapter and the prefs helper; context has to be
	 * non-null because rows are inflated from it and showTips takes the application context from
	 * it.
	 */
	public Apply_Setting_Dialog(Context context, OnListener onListener) {
		this.context = context;
		this.onListener = onListener;
		adapter = new Adapter(context);
		spUtils = SpUtils.getInstance(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate");
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_DialogWhenLarge_NoActionBar);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated");
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy");
		// Dismissing here keeps the alert window from outliving the fragment.
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(tag, "onCreateView");
		if (adapter == null) {
			setShowsDialog(false);
			dismiss();
			return null;
		}
		View view = inflater.inflate(R.layout.task_apply_setting, container);
		holder = new ViewHolder(view);
		// Translucent black window background behind the layout.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));
		return view;
	}

	public void setData(String json) {
		adapter.setData(json);
	}

	public void setData(List<Item> items) {
		adapter.setData(items);
	}

	/**
	 * Only stores and logs the params; switches pick them up on the next setData, so call this
	 * first. With null every item starts with an empty value, which binds as off.
	 */
	public void setValue(RequestParams params) {
		this.params = params;
		if (params == null) {
			Log.d(tag, "params is null   l");
		} else {
			Log.d(tag, JsonUtils.toJson(params.getData()));
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag holds the Item bound in DataBind, so the value written here is the one
		// getSelected reads later.
		Item item = (Item) buttonView.getTag();
		item.setValue("" + isChecked);
		// setChecked(false) runs with the listener attached, so it re-enters this method with
		// isChecked false, which stores "false" and calls onSwitch(key, false); the outer call
		// then returns without reporting true.
		if (isChecked && !item.isEnabled()) {
			// 开关 切换为False
			buttonView.setChecked(false);
			item.setValue("false");
			// 提示用户该项需要会员特权
			GuideUpgrade(item.getDisableTips());
			return;
		}
		if (onListener != null) {
			onListener.onSwitch(this, item.getKey(), isChecked);
		}
	}

	/**
	 * @param tips 提示内容(HTML)
	 */
	private void GuideUpgrade(String tips) {
		// Button ids 1, 2 and 3 are matched in onClick, which is why this dialog is their click
		// listener.
		alert = Alert.getInstance(context);
		alert.setTitle("会员特权");
		alert.setContent(Html.fromHtml(tips));
		alert.addButton(1, "立即购买", this);
		alert.addButton(2, "查看特权", this);
		alert.addButton(3, "取消", this);
		alert.show();
	}

	private void hideAlert() {
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
	}

	/**
	 * tipsToast is static and shared by all instances. It is built once with the application
	 * context and the first text, and later calls only change its icon and text. Cancel is called
	 * only below API 14.
	 */
	public void showTips(int iconResId, String text) {
		if (tipsToast != null) {
			if (android.os.Build.VERSION.SDK_INT < 14) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(context.getApplicationContext(), text, Toast.LENGTH_LONG);
		}

		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(text);
	}

	public void showError(String error) {
		showTips(R.drawable.tips_error, error);
	}

	public void showSuccess(String message) {
		showTips(R.drawable.tips_success, message);
	}

	@Override
	public void onClick(View v) {
		// Cases 1 to 3 are the alert buttons added in GuideUpgrade, and each hides the alert
		// first; the remaining ids are views of this dialog's layout.
		switch (v.getId()) {
		case 1:
			hideAlert();
			if (onListener != null) {
				onListener.onRecharge();
			}
			break;
		case 2:
			hideAlert();
			// 打开会员特权页面 vip?userid=
			doOpenUrl(Config.getClientUrl() + "vip?userid=" + spUtils.getUserid(), false);
			break;
		case 3:
			hideAlert();
			break;
		case R.id.button1:
			if (onListener != null) {
				// Confirm: the listener gets only enabled items whose value is "true", then the
				// dialog closes. Hidden items never enter the list, so they are never included.
				onListener.onSelected(this, adapter.getSelected());
			}
			dismiss();
			break;
		case R.id.task_apply_setting:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Wires the confirm button and the list; built in onCreateView, after the adapter exists.
	 */
	class ViewHolder {
		private Button button1;
		private ListView listView1;

		public ViewHolder(View view) {
			button1 = (Button) ViewUtils.findViewById(view, R.id.button1);
			button1.setOnClickListener(Apply_Setting_Dialog.this);
			listView1 = (ListView) ViewUtils.findViewById(view, R.id.listView1);
			listView1.setAdapter(adapter);
		}
	}

	class Adapter extends BaseAdapter {
		private List<Item> list = new ArrayList<Item>();
		private Type type = new TypeToken<List<Item>>() {
		}.getType();

		public Adapter(Context context) {

		}

		/**
		 * Builds new RequestParams on each call. Example: a (enabled, "TRUE"), b (enabled,
		 * "false"), c (disabled, "true") give only a=TRUE, with the value put as stored.
		 */
		public RequestParams getSelected() {
			RequestParams params = new RequestParams();
			for (Item item : list) {
				Log.d(tag, JsonUtils.toJson(item));
				if (item.isEnabled()) {
					if (item.getValue() != null && item.getValue().equalsIgnoreCase("true")) {

						params.put(item.getKey(), item.getValue());
					}
				}
			}
			return params;
		}

		/**
		 * Overwrites every item's value, including items setData then hides, with the string
		 * params hold for its key, or "" when params is null.
		 */
		private void init(List<Item> items) {
			if (params == null) {
				Log.d(tag, "params is null");
			} else {
				Log.d(tag, params.toUri("", ""));
			}

			for (Item item : items) {
				item.setValue(params == null ? "" : params.getString(item.getKey()));
			}
		}

		/**
		 * null input is ignored and keeps the current rows. Only items whose isVisible() is
		 * exactly false are skipped; null counts as visible.
		 */
		public void setData(List<Item> listList) {
			if (listList == null) {
				return;
			}
			init(listList);
			list.clear();
			for (Item item : listList) {
				if (item.isVisible() != null && item.isVisible() == false) 
				{
					continue;
				}
				list.add(item);
			}
			notifyDataSetChanged();
		}

		@SuppressWarnings("unchecked")
		public void setData(String json) {
			try {
				// Parses a JSON array of Item through the TypeToken type; a parse failure is
				// printed and the rows stay as they were.
				List<Item> listItems = (List<Item>) JsonUtils.fromJson(json, type);
				setData(listItems);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Item getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows carry no id; 0 is returned for every position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item entity = getItem(position);
			View view = convertView;
			// For a new row the ItemHolder constructor stores itself as the view tag; a recycled
			// row fetches that holder and rebinds it to this position's Item.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.setting_switch_item1, null);
				new ItemHolder(view).DataBind(entity);
			} else {
				ItemHolder holder = (ItemHolder) view.getTag();
				holder.DataBind(entity);
			}
			return view;
		}

		class ItemHolder {
			private TextView tv_title;
			private TextView tv_tip;
			private ToggleButton tb_switch;

			public ItemHolder(View view) {
				tv_title = (TextView) view.findViewById(R.id.tv_title);
				tv_tip = (TextView) view.findViewById(R.id.tv_tip);
				tb_switch = (ToggleButton) view.findViewById(R.id.tb_switch);
				tb_switch.setOnCheckedChangeListener(Apply_Setting_Dialog.this);
				view.setTag(this);
			}

			public void DataBind(Item entity) {
				tv_title.setText(entity.getTitle());
				if (TextUtils.isEmpty(entity.getTips())) {
					tv_tip.setVisibility(View.GONE);
				} else {
					tv_tip.setVisibility(View.VISIBLE);
					tv_tip.setText(entity.getTips());
				}
				// The listener is detached while binding, so only user toggles reach
				// onCheckedChanged, which reads the tag.
				tb_switch.setTag(entity);
				// Concatenation turns a null value into the text "null", so null, "" and anything
				// other than "true" in any case show as off.
				String value = entity.getValue() + "";
				tb_switch.setOnCheckedChangeListener(null);
				tb_switch.setChecked(value.equalsIgnoreCase("true"));
				tb_switch.setOnCheckedChangeListener(Apply_Setting_Dialog.this);
			}
		}

	}

	/**
	 * Uses getActivity() as the intent's context, so the fragment has to be attached; the URL and
	 * cache flag travel as extras.
	 */
	public void doOpenUrl(String Url, Boolean UseCache) {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("Url", Url);
		intent.putExtra("UseCache", UseCache);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public Object getModel() {
		return model;
	}

	public void setModel(Object model) {
		this.model = model;
	}

	/**
	 * onRecharge comes from the alert's first button, onSwitch from each user toggle, onSelected
	 * from the confirm button.
	 */
	public static interface OnListener {
		public void onRecharge();

		public void onSwitch(Apply_Setting_Dialog dialog, String key, boolean checked);

		public void onSelected(Apply_Setting_Dialog dialog, RequestParams params);
	}

	public static interface DismissListener {
		public void onDismissComplete(boolean success);
	}
}
