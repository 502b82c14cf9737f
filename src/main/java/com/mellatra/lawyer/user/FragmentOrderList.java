/*
 * A task list whose request adds orderType -20 and whose hash key is "myOrder_" plus the user id.
 */
package com.mellatra.lawyer.user;

import com.mellatra.core.protocol.RequestParams;
import com.mellatra.lawyer.task.FragmentTaskList;

public class FragmentOrderList extends FragmentTaskList {

	@Override
	protected void onBefore(RequestParams request) {
		setTitle("我的订单");
		setHash("myOrder_" + app.getUserid());
		request.put("orderType", -20);
	}

}
