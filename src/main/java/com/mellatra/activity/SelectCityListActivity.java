/*
 * Activity that lists regions from a local database table (vIFO_Region unless the TableName extra
 * names another) through RegionListAdapter, with a letter bar beside the list. Touching a letter
 * looks it up in alphaIndexer, the map also handed to RegionListAdapter, scrolls to that position
 * and shows the letter in a floating overlay for 1.5 seconds. Tapping a row returns its RegionID
 * and Name with result code 4003 and finishes, unless the row's kind is 4 or the Sender extra
 * blocks it.
 */
package com.mellatra.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.adapter.RegionListAdapter;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.ERegion;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.widget.MyLetterListView;
import com.mellatra.widget.MyLetterListView.OnTouchingLetterChangedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectCityListActivity extends BaseActivity {
	private ListView mCityLit;
	private MyLetterListView letterListView;
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;
	private List<ERegion> list;
	private Handler handler;
	private OverlayThread overlayThread;
	private TextView overlay;
	private String TableName = "vIFO_Region";
	private RegionListAdapter adapter;
	private String Sender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city_list);

		String tmp = getIntent().getStringExtra("TableName");
		if (!TextUtils.isEmpty(tmp))
			TableName = tmp;
		
		Sender=getIntent().getStringExtra("Sender");
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("选择地区");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());

		mCityLit = (ListView) findViewById(R.id.city_list);
		letterListView = (MyLetterListView) findViewById(R.id.cityLetterListView);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		alphaIndexer = new HashMap<String, Integer>();
		handler = new Handler();
		overlayThread = new OverlayThread();
		initOverlay();

		adapter = new RegionListAdapter(this,alphaIndexer,null,TableName);
		mCityLit.setAdapter(adapter);
		mCityLit.setOnItemClickListener(new CityListOnItemClick());

		// With the addunlimited extra, a "不限" row with RegionID 0, star letters and kind 1 is put
		// at the top, so picking it returns region 0.
		if (getIntent().getBooleanExtra("addunlimited", false)) {
			ERegion item = new ERegion();
			item.Name="不限";
			item.RegionID = 0;
			item.Alif = "☆";
			item.ShortAlif = "☆";
			item.kind = 1;
			adapter.addTopItem(item,true);
		}
	}

	public void AddItem(int location,ERegion item) {
		list.add(location, item);
		adapter.notifyDataSetChanged();
	}
	public void AddItem(ERegion item) {
		list.add(item);
		adapter.notifyDataSetChanged();
	}

	class CityListOnItemClick implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// contains is called on the literal, so any substring of "FiendLawyer" matches, for
			// example "Lawyer" or an empty Sender, and the tap only shows a message.
			if (Sender!=null&&"FiendLawyer".contains(Sender)) {
				showMessage("此功能暂未开放，体验期结束后将开放此功能");				
			}else {
				ERegion item = (ERegion) mCityLit.getAdapter().getItem(pos);
				// Rows of kind 4 ignore taps and leave the activity open.
				if (item.kind != 4) {
					Intent data = new Intent();
					data.putExtra("RegionID", item.RegionID);
					data.putExtra("Name", item.Name);
					setResult(4003, data);
					Helper.Debug("SelectCity", "返回数据");
					finish();
				}
			}
		}
	}

	/**
	 * Reads every row of TableName, ordered by Alif, from region.db in the cache directory, opened
	 * through DBHelper.OpenRawDB with the raw region resource. On any exception it logs and
	 * returns the rows read so far, possibly none.
	 */
	private ArrayList<ERegion> getItems() {
		ArrayList<ERegion> names = new ArrayList<ERegion>();
		try {
			DBHelper dbHelper = new DBHelper(getApplicationContext(), TableName, null,1);
			File dbPath = new File(Helper.getCacheDir(this), "region.db");
			SQLiteDatabase db = dbHelper.OpenRawDB(dbPath.toString(), R.raw.region);
			Cursor cursor=db.rawQuery("SELECT * FROM [" + TableName + "] ORDER BY Alif",null);
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				ERegion model = new ERegion();
				model.Name=cursor.getString(cursor.getColumnIndex("Name"));
				model.Alif=cursor.getString(cursor.getColumnIndex("Alif"));
				model.ShortAlif=cursor.getString(cursor.getColumnIndex("ShortAlif"));
				// Alif is cut to its first character, so "BJ" becomes "B"; empty or null values
				// are kept as they are.
				if (!TextUtils.isEmpty(model.Alif))
					model.Alif=model.Alif.substring(0, 1);
				
				model.RegionID=cursor.getInt(cursor.getColumnIndex("RegionID"));
				names.add(model);
			}
			db.close();
			return names;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return names;
	}

	private class ListAdapter extends BaseAdapter {

		private List<ERegion> list;
		private LayoutInflater inflater;

		/**
		 * Builds a new alphaIndexer and assigns it to the activity field, so the letter listener
		 * reads this map from then on. Each Alif maps to the first index where it differs from the
		 * previous row, and the first row is compared with a space. For Alifs A, A, B the map is
		 * {A=0, B=2} and sections is [A, null, B].
		 */
		public ListAdapter(Context context, List<ERegion> list) {
			this.inflater = LayoutInflater.from(context);
			this.list = list;
			alphaIndexer = new HashMap<String, Integer>();
			sections = new String[list.size()];

			for (int i = 0; i < list.size(); i++) {
				// 当前英文名首字母
				String currentStr = list.get(i).Alif;

				// 上一个首字母，如果不存在为空格
				String previewStr = (i - 1) >= 0 ? list.get(i - 1).Alif : " ";

				if (!previewStr.equals(currentStr)) {
					String name = list.get(i).Alif;
					alphaIndexer.put(name, i);
					sections[i] = name;
				}
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.region_item, null);
				holder = new ViewHolder();
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ERegion item = list.get(position);

			holder.name.setText(item.Name);

			String currentStr = item.Alif;
			String previewStr = (position - 1) >= 0 ? list.get(position - 1).Alif
					: " ";
			// The header letter shows only on the first row of each Alif group and only when
			// ShortAlif is non-empty; otherwise it is hidden, which also clears a header left on a
			// recycled view.
			if (!TextUtils.isEmpty(item.ShortAlif)&& !currentStr.equals(previewStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(item.ShortAlif);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView alpha;
			TextView name;
		}

	}

	private class LetterListViewListener implements OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Letters with no entry in the map are ignored.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				mCityLit.setSelection(position);
				overlay.setText(s);
				overlay.setVisibility(View.VISIBLE);
				// Removing the pending hide before posting again restarts the 1500 ms timer, so
				// the overlay stays until 1.5 seconds after the last letter change.
				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 1500);
			}
		}

	}

	/**
	 * Only the null check uses list; the existing adapter field is set on the list again.
	 */
	private void setAdapter(List<ERegion> list) {
		if (list != null) {			
			mCityLit.setAdapter(adapter);
		}
	}

	/**
	 * A Runnable posted on handler, which is created in onCreate, so the overlay is hidden on that
	 * thread.
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	private WindowManager windowManager;

	/**
	 * The overlay is added straight to the window manager as its own window above the activity; it
	 * starts invisible and cannot take focus or touches, so taps reach the list beneath.
	 */
	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(this);
		overlay = (TextView) inflater.inflate(R.layout.text_overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_FOCUSABLE
						| LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	@Override
	public void onDestroy() {
		// windowManager is null if initOverlay never ran; removing the view before super keeps the
		// overlay window from outliving the activity.
		if (windowManager != null) {
			windowManager.removeView(overlay);
		}
		super.onDestroy();
	}
}
