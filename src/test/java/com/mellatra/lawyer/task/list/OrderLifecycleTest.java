/*
 * Robolectric tests that take a placed order through later states: finishing and rating,
 * confirming without a rating, timing out twice, and calling the lawyer on a phone order. Each
 * test places an order with OrderListTest.order and moves it on with the stub server's
 * lawyerAction. It then works the chat and details screens through OrderRowActionsTest's dialog
 * helpers. After each step both the server row (task) and the local Task copy are checked, so a
 * status word the app writes must match on both sides.
 */
package com.mellatra.lawyer.task.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.AppHost;
import com.mellatra.bll.Task;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.TaskDetailsActivity;
import com.mellatra.lawyer.task.TaskDialogActivity;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** O6: confirming, rating, a timed-out order, calling the lawyer. */
@RunWith(RobolectricTestRunner.class)
public class OrderLifecycleTest {
	@BeforeClass
	public static void up() throws Exception {
		// Uses OrderListTest's server field and per-test cleanup, so this class shares the same
		// stub server and starts each test with empty tables.
		OrderListTest.up();
	}

	@AfterClass
	public static void down() {
		AppHost.stopServer();
	}

	@Before
	public void clean() throws Exception {
		new OrderListTest().clean();
	}

	static JsonObject task(int id) {
		// Returns the server's own row object, so a value read after a pump reflects what the app
		// has sent.
		return OrderListTest.task(id);
	}

	/** the order's details, opened from its chat's order-info action */
	static ActivityController<? extends Activity> details(ActivityController<? extends Activity> chat) throws Exception {
		((ActionBar) chat.get().findViewById(R.id.actionBar1)).getActionAt(1).performClick();
		// Action 1 of the chat's action bar leads to the details, and the pump lets that screen
		// load and show any dialog it opens.
		ActivityController<? extends Activity> a = AppHost.open(chat);
		AppHost.pump(1500);
		assertTrue(a.get() instanceof TaskDetailsActivity);
		return a;
	}

	@Test
	public void detailsAskToConfirmAFinishedOrderAndSendTheRating() throws Exception {
		OrderListTest.logon();
		int id = OrderListTest.order(12, 2, "电话咨询：交通事故伤残鉴定后如何索赔");
		// The lawyer accepts and then finishes, so the details open with the dialog that confirms
		// completion.
		OrderListTest.server.lawyerAction(id, "accept", 14);
		OrderListTest.server.lawyerAction(id, "finish", 0);
		ActivityController<? extends Activity> chat = OrderDetailsTest.chat(0);
		// Closes the dialog the chat shows first, before the action bar is used.
		OrderRowActionsTest.tapDialog("确定");
		ActivityController<? extends Activity> a = details(chat);
		// The radio buttons and the remark field sit in the same dialog as the confirm button and
		// are found through that dialog's root view.
		View box = OrderRowActionsTest.dialogView("确认完成").getRootView();
		((RadioButton) box.findViewById(R.id.radio4)).setChecked(true);
		((EditText) box.findViewById(R.id.et_RatingRemark)).setText("解答很专业");
		OrderRowActionsTest.tapDialog("确认完成");
		AppHost.pump(1500);
		// Confirming with a rating adds 0x2000 to 0x400 | 32; checking radio4 sends rating 4, and
		// the remark is kept as typed.
		assertEquals(0x400 | 32 | 0x2000, task(id).get("Status").getAsInt());
		assertEquals(4, task(id).get("Rating").getAsInt());
		assertEquals("解答很专业", task(id).get("RatingRemark").getAsString());
		assertTrue(OrderDetailsTest.texts(a).toString(), OrderDetailsTest.texts(a).containsAll(java.util.Arrays.asList(
				"已完成", "订单已完成，感谢您的支持。")));
		assertEquals(0x400 | 32 | 0x2000, new Task(a.get()).getItemLocal(id).Status);
	}

	@Test
	public void chatConfirmsWithoutRatingAndDetailsRateLater() throws Exception {
		OrderListTest.logon();
		int id = OrderListTest.order(12, 2, "电话咨询：物业费上涨是否合法");
		OrderListTest.server.lawyerAction(id, "accept", 11);
		ActivityController<? extends Activity> chat = OrderDetailsTest.chat(0);
		OrderRowActionsTest.tapDialog("确定");
		// rl_btn3 in the chat opens the same confirm dialog, here before the lawyer has finished.
		chat.get().findViewById(R.id.rl_btn3).performClick();
		((RadioGroup) OrderRowActionsTest.dialogView("确认完成").getRootView().findViewById(R.id.radioGroup1)).clearCheck();
		// With no radio checked the confirmation goes out without a rating, so the status gains 32
		// but not 0x2000.
		OrderRowActionsTest.tapDialog("确认完成");
		AppHost.pump(1500);
		assertEquals(0x400 | 32, task(id).get("Status").getAsInt());
		// The chat's message toolbar stays visible after this confirmation.
		assertEquals(View.VISIBLE, chat.get().findViewById(R.id.ll_toolbar_msg).getVisibility());

		ActivityController<? extends Activity> a = details(chat);
		// The details then ask for a rating; the 评价 button sends the bar's value of 5 and is
		// hidden once the rating is saved.
		assertTrue(OrderDetailsTest.texts(a).contains("订单已完成，请对本次服务进行评价。"));
		((RatingBar) a.get().findViewById(R.id.ratingBar1)).setRating(5);
		OrderRowActionsTest.find(a.get().getWindow().getDecorView(), "评价").performClick();
		AppHost.pump(1500);
		assertEquals(0x400 | 32 | 0x2000, task(id).get("Status").getAsInt());
		assertEquals(5, task(id).get("Rating").getAsInt());
		assertEquals(View.GONE, a.get().findViewById(R.id.button1).getVisibility());
	}

	@Test
	public void timedOutOrderChangesLawyerInDetailsAndIsCancelledFromTheChat() throws Exception {
		OrderListTest.logon();
		int id = OrderListTest.order(12, 2, "电话咨询：超时无人受理的订单");
		// After the server times the order out, the details offer to change the lawyer, and
		// choosing that returns the order to 0x400 | 2 on both sides.
		OrderListTest.server.lawyerAction(id, "timeout", 0);
		ActivityController<? extends Activity> a = OrderDetailsTest.fromList(0);
		OrderRowActionsTest.tapDialog("更换律师");
		AppHost.pump(1500);
		assertEquals(0x400 | 2, task(id).get("Status").getAsInt());
		assertEquals(0x400 | 2, new Task(a.get()).getItemLocal(id).Status);
		assertTrue(OrderDetailsTest.texts(a).contains("待受理"));
		// Destroys the details so that the next step runs in the chat alone.
		a.pause().stop().destroy();

		// times out again; the status notice opens the chat, as a push does
		OrderListTest.server.lawyerAction(id, "timeout", 0);
		// Starts the chat with TaskID and PageIndex extras directly, as a status notice does,
		// rather than from the list.
		ActivityController<? extends Activity> chat = AppHost.start(new Intent(AppHost.app(), TaskDialogActivity.class)
				.putExtra("TaskID", id).putExtra("PageIndex", 1));
		AppHost.pump(1500);
		// On the second timeout the chat offers to cancel at once; afterwards the status is 0x400
		// | 64 on both sides and the chat hides its input toolbar.
		OrderRowActionsTest.tapDialog("立即退单");
		AppHost.pump(1500);
		assertEquals("cancelled, still marked paid", 0x400 | 64, task(id).get("Status").getAsInt());
		assertEquals("the chat shows the answer", 0x400 | 64, new Task(chat.get()).getItemLocal(id).Status);
		assertEquals(View.GONE, chat.get().findViewById(R.id.chat_toolbar).getVisibility());
		List<String> shown = OrderDetailsTest.texts(details(chat));
		// The details reached from the cancelled chat must show the cancelled status and not the
		// unpaid one.
		assertTrue(shown.toString(), shown.contains("已取消") && !shown.contains("待支付"));
	}

	@Test
	public void phoneOrderGuideDialsTheLawyerAndMarksItProcessing() throws Exception {
		OrderListTest.logon();
		// Type 2 with order type 2; once the lawyer accepts, the chat's dialog offers a call to
		// the lawyer's phone number.
		int id = OrderListTest.order(2, 2, "电话咨询：拖欠装修款能否起诉");
		OrderListTest.server.lawyerAction(id, "accept", 13);
		ActivityController<? extends Activity> chat = OrderDetailsTest.chat(0);
		OrderRowActionsTest.dialogView("本次律伴服务电话13900000013 现在去电？");
		OrderRowActionsTest.tapDialog("确定");
		// AppHost.nextStarted returns the intent that the confirm started, and it must be a direct
		// ACTION_CALL rather than a dial screen.
		Intent dial = AppHost.nextStarted();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13900000013", dial.getData().toString());
		AppHost.pump(1500);
		// After the call the order is marked processing, 0x400 | 4 | 8, both on the server and
		// locally.
		assertEquals(0x400 | 4 | 8, task(id).get("Status").getAsInt());
		assertEquals(0x400 | 4 | 8, new Task(chat.get()).getItemLocal(id).Status);

		// the details offer the call as well
		details(chat);
		// The details offer the same call, and confirming starts another call to the same number.
		OrderRowActionsTest.tapDialog("确定");
		assertEquals("tel:13900000013", AppHost.nextStarted().getData().toString());
	}
}
