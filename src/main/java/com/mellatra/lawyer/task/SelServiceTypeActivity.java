/*
 * Shows the service types of one group as swipeable pages of grids, asking the ServiceType store
 * for PageSize items per page. GroupID and PageSize come from intent extras and default to 0 and
 * 12. Tapping a type opens FindLawyerActivity with a request holding that type and, for a
 * logged-in user, their region, then closes this screen.
 */
package com.mellatra.lawyer.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.adapter.ServiceTypeAdapter;
import com.mellatra.bll.ServiceType;
import com.mellatra.lawyer.BaseActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.ERequest;
import com.mellatra.model.EServiceType;
import com.mellatra.widget.Guide;

import java.util.List;

public class SelServiceTypeActivity extends BaseActivity {
	protected String TAG = "SelColumn";
	private int GroupID = 0;
	private int PageSize = 12;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_page);
		GroupID = getIntent().getIntExtra("GroupID", 0);
		PageSize = getIntent().getIntExtra("PageSize", 12);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("请选择服务类型");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		inflater = LayoutInflater.from(this);
		st = ServiceType.getInstance(this);
		
		ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		// inflater and st are assigned above because the pages built through GuidePage read both
		// of them.
		new GuidePage(this, vp, ll);

	}

	private LayoutInflater inflater;
	private ServiceType st;

	class GuidePage extends Guide {

		public GuidePage(Context context, ViewPager vp, LinearLayout ll) {
			super(context, vp, ll);
		}

		@Override
		protected int AddView(List<View> views) {
			setDotResid(R.drawable.dot2);
			// Pages are numbered from 1. For example, a count of 3 builds MakeView(1), MakeView(2)
			// and MakeView(3).
			int PageCount = st.getPageCount(GroupID, PageSize);
			for (int i = 0; i < PageCount; i++) {
				views.add(MakeView(i + 1));
			}
			return 0;
		}

	}

	/**
	 * Inflates one grid page, fills it with that page's service types, and wires each cell to
	 * start the lawyer search.
	 */
	private View MakeView(int Page) {
		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.activity_sel_column, null);
		GridView gv = (GridView) view.findViewById(R.id.gridView1);
		ServiceTypeAdapter adapter = new ServiceTypeAdapter(this, st.getItems(
				GroupID, PageSize, Page));
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				EServiceType item = (EServiceType) parent
						.getItemAtPosition(position);
				Intent intent = new Intent(getApplication(),
						com.mellatra.userinfo.FindLawyerActivity.class);
				intent.putExtra("ServiceTypeName", item.Name);
				intent.putExtra("GroupID", GroupID);
				ERequest request = new ERequest();
				request.IntKeyword3=item.TypeID;
				// The region is copied only for a logged-in user. Otherwise the request keeps its
				// default RegionID, which is also sent as a separate extra.
				if (app.getUserID() > 0)
					request.RegionID = userinfo.getItem(app.getUserID()).RegionID;
				intent.putExtra("RegionID", request.RegionID);
				intent.putExtra("request", request);
				startActivityForResult(intent, 2);
				finish();
			}
		});
		return view;
	}

}
