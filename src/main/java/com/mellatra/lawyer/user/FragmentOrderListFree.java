/*
 * A task list whose request adds orderType -42 and whose hash key is "myFreeOrder_" plus the user
 * id.
 */
package com.mellatra.lawyer.user;

import com.mellatra.core.protocol.RequestParams;
import com.mellatra.lawyer.task.FragmentTaskList;

public class FragmentOrderListFree extends FragmentTaskList {

	@Override
	protected void onBefore(RequestParams request) {
		setTitle("我的咨询");
		setHash("myFreeOrder_" + app.getUserid());
		request.put("orderType", -42);
	}

}
