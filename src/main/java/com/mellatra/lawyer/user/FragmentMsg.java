/*
 * Shows consultation sessions through AbstractGroupFragment with data type 1. Each resume waits
 * 100 ms, then sets the current user id and reloads. Tapping a session opens TaskDetailsActivity
 * for its ItemID at page index 1, with request code 10601.
 */
package com.mellatra.lawyer.user;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.mellatra.im.AbstractGroupFragment;
import com.mellatra.lawyer.task.TaskDetailsActivity;
import com.mellatra.model.EChatSession;

public class FragmentMsg extends AbstractGroupFragment {

	@Override
	public void Init() {
		setDataType(1);
	}

	@Override
	public void onCreated() {
		setTitle("我的咨询");
	}

	@Override
	public void onResume() {
		super.onResume();
		new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setUserid(app.getUserID());
					Reload();
				}
		}, 100);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		EChatSession item = (EChatSession) parent.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(), TaskDetailsActivity.class);
		intent.putExtra("TaskID", item.ItemID);
		intent.putExtra("PageIndex", 1);
		startActivityForResult(intent, 10601);
	}


}
