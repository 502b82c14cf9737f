/*
 * Drives the older order forms through their field checks, pickers, callback-number dialog and
 * payment, against the local server whose users and tasks tables the tests read and write
 * directly. The helpers share one pattern. submit clicks the visible button1 and returns the
 * newest toast, and pick runs the picker activity the form asked for and feeds its result back.
 * phone fills and confirms the dialog, and money sets or reads user 1's balance. Each test logs in
 * user 1 and walks its form from the first failing check up to payment. It then reads the created
 * task through the intent of the screen opened afterwards and checks its fields and the balance
 * change. The last test enters through the web bridge and also records the reload messages posted
 * to a handler registered on the application.
 */
package com.mellatra.lawyer.task.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.MyApplication;
import com.mellatra.lawyer.RemoteInvokeService;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.ApplyActivity;
import com.mellatra.lawyer.task.CellActivity;
import com.mellatra.lawyer.task.TaskDetailsActivity;
import com.mellatra.lawyer.task.TaskDialogActivity;
import com.mellatra.lawyer.task.order.OrderTest;
import com.mellatra.lawyer.user.TaskApplyActivity;
import com.mellatra.userinfo.LawyerDetailsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** O8: the older order forms (ApplyActivity with Apply_Lawyer / Apply_Ent, CellActivity, TaskApplyActivity). */
@RunWith(RobolectricTestRunner.class)
public class OlderOrderFormsTest {
	static final String DESCRIPTION = "公司拖欠我三个月工资，老板一直推脱不给，我该怎么办才好？";

	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	/** The app from its start, logged in as account through the account tab's logon button. */
	static ActivityController<? extends Activity> loggedIn(String account) throws Exception {
		ActivityController<? extends Activity> main = OrderTest.loggedIn(account);
		AppHost.pump(4500); // the app seeds its local tables a few seconds after its start
		return main;
	}

	static List<String> texts(Activity a) {
		return AppHost.texts(a.getWindow().getDecorView());
	}

	/** Opens the picker the form asked for, taps text in it and hands its result back to the form. */
	static void pick(ActivityController<? extends Activity> form, String text) throws Exception {
		// The request is read before the picker is opened so its intent can be handed back to
		// receiveResult later; peek does not remove it from the queue.
		ShadowActivity.IntentForResult asked = shadowOf(form.get()).peekNextStartedActivityForResult();
		ActivityController<? extends Activity> p = AppHost.open(form);
		AppHost.pump(1000);
		OrderTest.tap(p.get(), text);
		assertTrue(AppHost.waitFinish(p, 2000));
		// Result code and data are read once the picker has finished, before it is closed back
		// onto the form.
		int code = shadowOf(p.get()).getResultCode();
		Intent data = shadowOf(p.get()).getResultIntent();
		AppHost.close(p, form);
		shadowOf(form.get()).receiveResult(asked.intent, code, data);
		AppHost.pump(300);
	}

	/** The shown view with id (the host keeps its hidden pages). */
	static View shown(View v, int id) {
		// isShown is false when this view or any ancestor is hidden, so the whole subtree is
		// skipped; this is what passes over the hidden pages' copies of the id.
		if (!v.isShown())
			return null;
		if (v.getId() == id)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = shown(((ViewGroup) v).getChildAt(i), id);
				if (r != null)
					return r;
			}
		return null;
	}

	static String submit(Activity a) {
		// The reset keeps a toast from an earlier submit from being taken as this one's; null is
		// returned when the click shows no toast.
		ShadowToast.reset();
		shown(a.getWindow().getDecorView(), R.id.button1).performClick();
		AppHost.pump(500);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types phone into the callback-number dialog the form showed and confirms it; the error shown, if any. */
	static CharSequence phone(String phone) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		TextView tel = (TextView) d.findViewById(R.id.accept_telephone);
		tel.setText(phone);
		d.findViewById(R.id.button1).performClick();
		AppHost.pump(300);
		// The dialog stays open only when it rejects the number, so that field's error is
		// returned; a closed dialog gives null. For example, "123" leaves it open with
		// error_telephone_fault, and "13912345678" closes it.
		return d.isShowing() ? tel.getError() : null;
	}

	/** Sets user 1's balance. */
	static void money(double value) throws Exception {
		// The balance is written straight into the server's row, so the app sees it only on its
		// next request to the server.
		AppHost.server().row("users", "UserID", 1).addProperty("UserMoney", value);
	}

	static double money() throws Exception {
		return AppHost.server().row("users", "UserID", 1).get("UserMoney").getAsDouble();
	}

	static JsonObject opened(Class<?> screen) throws Exception {
		Intent next = AppHost.nextStarted();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The opened screen's TaskID extra picks the task row to read; a missing extra gives 0.
		return AppHost.server().row("tasks", "TaskID", next.getIntExtra("TaskID", 0));
	}

	@Test
	public void lawyerConsultChecksTheFormAndPaysFromTheBalance() throws Exception {
		loggedIn("13800000001");
		ActivityController<? extends Activity> profile = AppHost.start(new Intent(AppHost.app(), LawyerDetailsActivity.class)
				.putExtra("UserID", 14).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		AppHost.pump(2000);
		profile.get().findViewById(R.id.btn_consult).performClick();
		AppHost.pump(300);
		ActivityController<? extends Activity> form = AppHost.open(profile);
		assertTrue(form.get() instanceof ApplyActivity);
		assertTrue(texts(form.get()).containsAll(Arrays.asList("咨询陈思远律师", "给陈思远送心意30.00元", "立即咨询")));
		EditText remarks = (EditText) form.get().findViewById(R.id.descriptions);
		remarks.setText("太短了");
		// The 6-character text fails the 20-character minimum, and the failure is shown as an
		// error on the field, not as a toast.
		submit(form.get());
		assertEquals("请至少输入20个字以上的问题描述", remarks.getError().toString());
		remarks.setText(DESCRIPTION);
		assertEquals("请选择业务类型", submit(form.get()));
		form.get().findViewById(R.id.ll_column).performClick();
		pick(form, "劳动纠纷");
		assertEquals("请选择您的所属区域", submit(form.get()));
		form.get().findViewById(R.id.ll_area).performClick();
		pick(form, "北京市");
		// With type and area chosen, the first full submit moves to the payment step instead of
		// creating the task.
		submit(form.get());
		AppHost.pump(1500);
		assertTrue(texts(form.get()).containsAll(Arrays.asList("在线支付", "￥30.00", "余额支付")));
		// The balance is set only now, so the second submit pays from it: 100 minus the 30.00 fee
		// leaves the 70 checked at the end.
		money(100);
		submit(form.get());
		assertTrue(AppHost.waitFinish(form, 3000));
		JsonObject task = opened(TaskDialogActivity.class);
		assertEquals(14, task.get("OwnerLawyerID").getAsInt());
		assertEquals(2, task.get("TaskType").getAsInt());
		assertEquals(102, task.get("ColumnID").getAsInt());
		assertEquals(DESCRIPTION, task.get("Descriptions").getAsString());
		// Masking with 0x400 checks only that bit of Status, whatever the other bits hold.
		assertEquals(0x400, task.get("Status").getAsInt() & 0x400);
		assertEquals(70, money(), 0.001);
	}

	@Test
	public void freeQuestionIsMadeAtOnceAndOpensTheOrder() throws Exception {
		loggedIn("13800000001");
		ActivityController<? extends Activity> form = AppHost.start(new Intent(AppHost.app(), ApplyActivity.class)
				.putExtra("Title", "免费提问").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		AppHost.pump(1500);
		assertTrue(texts(form.get()).containsAll(Arrays.asList("免费提问", "立即提问")));
		((EditText) form.get().findViewById(R.id.descriptions)).setText(DESCRIPTION);
		form.get().findViewById(R.id.ll_column).performClick();
		pick(form, "劳动纠纷");
		assertEquals("请选择您的所属区域", submit(form.get()));
		form.get().findViewById(R.id.ll_area).performClick();
		pick(form, "北京市");
		double before = money();
		submit(form.get());
		assertTrue(AppHost.waitFinish(form, 3000));
		JsonObject task = opened(TaskDialogActivity.class);
		assertEquals(DESCRIPTION, task.get("Descriptions").getAsString());
		// No lawyer was chosen, so OwnerLawyerID and Total are 0 and the balance is unchanged.
		assertEquals(0, task.get("OwnerLawyerID").getAsInt());
		assertEquals(0.0, task.get("Total").getAsDouble(), 0.001);
		assertEquals(before, money(), 0.001);
	}

	@Test
	public void cellOrderPicksAnEstateAsksTheCallbackNumberAndPays() throws Exception {
		loggedIn("13800000001");
		ActivityController<? extends Activity> form = AppHost.start(new Intent(AppHost.app(), CellActivity.class)
				.putExtra("Title", "小区法律服务").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		OrderTest.tap(form.get(), "国泰豪园");
		EditText remarks = (EditText) form.get().findViewById(R.id.descriptions);
		remarks.setText("太短了");
		submit(form.get());
		// This form's minimum is 10 characters, not the 20 of the lawyer form.
		assertEquals("请至少输入10个字以上的问题描述", remarks.getError().toString());
		remarks.setText(DESCRIPTION);
		((RadioButton) AppHost.find(form.get().getWindow().getDecorView(), "律师回电")).performClick();
		submit(form.get());
		assertEquals(form.get().getString(R.string.error_telephone_fault), phone("123").toString());
		assertEquals(null, phone("13912345678"));
		// After the valid number the form shows the payment step; with the callback option chosen
		// the fee is 50.00, so the balance of 100 drops to 50.
		AppHost.pump(1500);
		assertTrue(texts(form.get()).containsAll(Arrays.asList("在线支付", "￥50.00")));
		money(100);
		submit(form.get());
		assertTrue(AppHost.waitFinish(form, 3000));
		JsonObject task = opened(TaskDetailsActivity.class);
		assertEquals("国泰豪园", task.get("CompanyName").getAsString());
		assertEquals(2, task.get("Kind").getAsInt());
		assertEquals(3, task.get("TaskType").getAsInt());
		assertEquals("13912345678", task.get("Telephone").getAsString());
		assertEquals(50, money(), 0.001);
	}

	@Test
	public void cellOrderLoggedOutLogsInAndKeepsTheForm() throws Exception {
		// The app starts without a login, with the same 4500 ms wait that loggedIn uses.
		AppHost.home();
		AppHost.pump(4500);
		ActivityController<? extends Activity> form = AppHost.start(new Intent(AppHost.app(), CellActivity.class)
				.putExtra("Title", "小区法律服务").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// Because no user is logged in, the form asks for the logon screen for a result as it
		// opens.
		ShadowActivity.IntentForResult asked = shadowOf(form.get()).peekNextStartedActivityForResult();
		ActivityController<? extends Activity> logon = AppHost.open(form);
		AppHost.logon(logon, "13800000001");
		AppHost.close(logon, form);
		// After RESULT_OK with no data, the form must stay open with nothing lost, not finish.
		shadowOf(form.get()).receiveResult(asked.intent, Activity.RESULT_OK, null);
		assertFalse(form.get().isFinishing());
		OrderTest.tap(form.get(), "国泰豪园");
		((EditText) form.get().findViewById(R.id.descriptions)).setText(DESCRIPTION);
		submit(form.get());
		AppHost.pump(1500);
		// Without the callback option the fee shown is 30.00, not the 50.00 of the callback order.
		assertTrue(texts(form.get()).containsAll(Arrays.asList("在线支付", "￥30.00")));
	}

	@Test
	public void webBridgeOrderChecksTheFormAndTellsTheListsToReload() throws Exception {
		ActivityController<? extends Activity> main = loggedIn("13800000001");
		final List<Integer> reloads = new ArrayList<Integer>();
		((MyApplication) AppHost.app()).setHandler(2L, 99L, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				reloads.add(msg.getData().getInt("Method"));
			}
		});
		// The bridge method is called directly as a page would call it, and it starts
		// TaskApplyActivity from main.
		new RemoteInvokeService(main.get(), null, "").doTaskApply(null, 3, 0);
		ActivityController<? extends Activity> form = AppHost.open(main);
		assertTrue(form.get() instanceof TaskApplyActivity);
		assertTrue(texts(form.get()).contains("仅需50元"));
		// the Alipay call reports its result
		((TaskApplyActivity) form.get()).doOk();
		AppHost.pump(500);
		assertEquals("用户中途取消", ShadowToast.getTextOfLatestToast());
		EditText remarks = (EditText) form.get().findViewById(R.id.descriptions);
		remarks.setText("太短了");
		submit(form.get());
		assertEquals("请于少输入10个字以上的简短说明", remarks.getError().toString());
		remarks.setText(DESCRIPTION);
		assertEquals("请选择业务类型", submit(form.get()));
		form.get().findViewById(R.id.ll_column).performClick();
		pick(form, "劳动纠纷");
		submit(form.get());
		// "12345" is rejected by the dialog; the balance is set only after that, so the valid
		// number next both closes the dialog and pays the 50, leaving 50.
		assertEquals(form.get().getString(R.string.error_telephone_fault), phone("12345").toString());
		money(100);
		phone("13912345678");
		assertTrue(AppHost.waitFinish(form, 3000));
		JsonObject task = opened(TaskDetailsActivity.class);
		assertEquals(3, task.get("TaskType").getAsInt());
		assertEquals(102, task.get("ColumnID").getAsInt());
		assertEquals("13912345678", task.get("Telephone").getAsString());
		assertEquals(50, money(), 0.001);
		// The pump lets the reload message queued to the handler run before the list is checked.
		AppHost.pump(300);
		assertEquals(Arrays.asList(3003), reloads);
	}
}
