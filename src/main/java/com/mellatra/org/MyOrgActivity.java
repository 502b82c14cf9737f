/*
 * Lists the current user's organisation memberships, one text row each. onCreate shows locally
 * stored data at once through Reload. It then calls UserOrg.getRemoteItem on a background task and
 * calls Reload again once that finishes. Reload rebuilds every row from UserOrgUser and UserOrg
 * lookups, replaces the adapter contents and toggles the empty-state text. Both Reload calls run
 * on the main thread, since onPostExecute does, so the adapter is only touched there.
 */
package com.mellatra.org;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.bll.UserOrg;
import com.mellatra.bll.UserOrgUser;
import com.mellatra.lawyer.BaseActivity;
import com.mellatra.lawyer.R;
import com.mellatra.model.EUserOrg;
import com.mellatra.model.EUserOrgUser;
import com.mellatra.utils.TimeHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的机构: the organisations the user belongs to, with their member discount, join date and
 * state; shown from the local store at once and again after a refresh from the server.
 */
public class MyOrgActivity extends BaseActivity {
	private ArrayAdapter<String> adapter;
	private TextView tv_nodata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_org);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("我的机构");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		tv_nodata = (TextView) findViewById(R.id.tv_nodata);
		ListView listView = (ListView) findViewById(R.id.listView1);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new ArrayList<String>());
		listView.setAdapter(adapter);
		// The first Reload shows what is already stored, so the list is filled before the network
		// call returns.
		Reload();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The return value is ignored; the second Reload re-reads the local lookups.
				UserOrg.getInstance(MyOrgActivity.this).getRemoteItem(app.getUserid());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Reload();
			}
		}.execute();
	}

	private void Reload() {
		long userid = app.getUserid();
		UserOrgUser users = UserOrgUser.getInstance(this);
		UserOrg orgs = UserOrg.getInstance(this);
		// Drops a trailing zero: a discount of 0.85 prints as 8.5, and 0.8 prints as 8.
		DecimalFormat df = new DecimalFormat("0.#");
		List<String> rows = new ArrayList<String>();
		for (Long orgid : users.getMyOrgIds(userid, 0)) {
			EUserOrgUser member = users.getItem(userid, orgid);
			EUserOrg org = orgs.getItem(orgid);
			String name = org == null ? null : org.name;
			// Falls back to 机构 plus the id when the organisation is not stored or has no name,
			// e.g. 机构12.
			StringBuilder sb = new StringBuilder(TextUtils.isEmpty(name) ? "机构" + orgid : name);
			// Only a discount strictly between 0 and 1 is shown; 0, 1 and values above 1 are
			// skipped.
			if (org != null && org.discount > 0 && org.discount < 1) {
				sb.append(String.format("\n会员折扣：%1$s折", df.format(org.discount * 10)));
			}
			// The join date is printed only when known, formatted as year-month-day.
			if (member.joinTime != null) {
				sb.append("\n加入时间：").append(TimeHelper.toString(member.joinTime, "yyyy-MM-dd"));
			}
			// Bit 4 of the membership status marks an accepted member.
			sb.append((member.status | 4) == member.status ? "  已加入" : "  待审核");
			rows.add(sb.toString());
		}
		// Clearing before adding replaces all rows, so the second Reload does not duplicate
		// entries.
		adapter.clear();
		adapter.addAll(rows);
		// The empty-state text shows only when no membership produced a row.
		tv_nodata.setVisibility(rows.isEmpty() ? TextView.VISIBLE : TextView.GONE);
	}
}
