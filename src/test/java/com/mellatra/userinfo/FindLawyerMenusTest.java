/*
 * Drives the find-lawyer menus, both as an activity and as a fragment on the main screen, plus the
 * two-step search wizard and the search-form fragment, against the fake server's lawyers.
 * columnPopup is the shared path: tap the question entry, pick a column in the popup, open the
 * results screen and check its single lawyer, then close it and resume the host. Tapping, result
 * reading and option reading reuse FindLawyerTest's helpers. The unqualified FindLawyerActivity
 * and FindLawyer2Activity resolve to classes in com.mellatra.userinfo, separate from the
 * com.mellatra.lawyer ones named in full.
 */
package com.mellatra.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mellatra.AppHost;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.FragmentFindLawyer;
import com.mellatra.lawyer.user.FragmentFindLawyer_step1;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ERequest;
import com.mellatra.widget.Alert;
import com.mellatra.widget.PullDownListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** L2: the find-lawyer menus (activity and fragment), the two-step wizard and the search-form fragment. */
@RunWith(RobolectricTestRunner.class)
public class FindLawyerMenusTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	static ActivityController<? extends Activity> start(Class<?> c) throws Exception {
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context, not from an activity.
		return AppHost.start(new Intent(AppHost.app(), c).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Taps 按咨询问题查询, then 合同审查 in the popup grid: the results of that service column. */
	static void columnPopup(View menu, ActivityController<? extends Activity> host) throws Exception {
		// Lets the menu's initial loads finish before the entry is tapped.
		AppHost.pump(1500);
		FindLawyerTest.tapText(menu, "按咨询问题查询");
		PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		FindLawyerTest.tapText(popup.getContentView(), "合同审查");
		// The popup must close on the pick, before the results screen opens.
		assertFalse("closed after the pick", popup.isShowing());
		ActivityController<? extends Activity> r = AppHost.open(host);
		assertTrue(r.get() instanceof FindLawyerActivity);
		AppHost.pump(1500);
		assertEquals(Arrays.asList("李静"), FindLawyerTest.names(r.get()));
		assertTrue(AppHost.texts(r.get().getWindow().getDecorView()).contains("合同审查"));
		// The results screen is torn down and the host resumed, so the caller can keep tapping the
		// same root view.
		r.pause().stop().destroy();
		host.resume();
	}

	@Test
	public void menuScreenOpensTheCriteriaAndTheColumnPopup() throws Exception {
		ActivityController<? extends Activity> menu = start(com.mellatra.lawyer.FindLawyerActivity.class);
		View root = menu.get().getWindow().getDecorView();
		columnPopup(root, menu);
		FindLawyerTest.tapText(root, "按律师资料查询");
		assertEquals(FindLawyer2Activity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
	}

	@Test
	public void menuFragmentOnTheMainScreenDoesTheSame() throws Exception {
		ActivityController<? extends Activity> main = AppHost.launch();
		AppHost.nextStarted();
		// The fragment is added over android.R.id.content and the transaction is executed at once,
		// so f.getView() is not null when columnPopup uses it.
		Fragment f = new FragmentFindLawyer();
		((FragmentActivity) main.get()).getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		((FragmentActivity) main.get()).getSupportFragmentManager().executePendingTransactions();
		columnPopup(f.getView(), main);
		FindLawyerTest.tapText(f.getView(), "按律师资料查询");
		assertEquals(FindLawyer2Activity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
	}

	@Test
	public void wizardStepOneWorkAgeDialogLeadsToStepTwoResults() throws Exception {
		ActivityController<? extends Activity> w = start(com.mellatra.lawyer.user.FindLawyerActivity.class);
		w.get().findViewById(R.id.button1).performClick();
		// Searching before any criterion is chosen shows this toast.
		assertEquals("请至少选择一个检索条件", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		w.get().findViewById(R.id.rl_workage).performClick();
		Alert d = (Alert) ShadowDialog.getLatestDialog();
		assertEquals("the 3rd and 4th options are hidden", Arrays.asList("不限", "5年以下"), FindLawyerTest.shownOptions(d.holder.rg));
		((RadioButton) d.holder.rg.findViewById(1)).performClick();
		assertFalse(d.isShowing());
		assertEquals("5年以下", ((TextView) w.get().findViewById(R.id.tv_workage)).getText().toString());

		w.get().findViewById(R.id.rl_law_type).performClick();
		d = (Alert) ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("不限", "专职律师"), FindLawyerTest.shownOptions(d.holder.rg));
		// The law-type dialog is confirmed without any option being clicked.
		d.holder.right_button.performClick();

		w.get().findViewById(R.id.button1).performClick();
		AppHost.pump(1500);
		// Step two's results list appears inside the same activity.
		PullDownListView step2 = (PullDownListView) w.get().findViewById(R.id.pullDownListView1);
		assertNotNull(step2);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < step2.mListView.getAdapter().getCount(); i++)
			if (step2.mListView.getAdapter().getItem(i) instanceof ELawyer)
				names.add(((ELawyer) step2.mListView.getAdapter().getItem(i)).FullName);
		assertEquals(Arrays.asList("王海涛"), names);

		// Back returns to step one within the activity, so its work-age row is shown again.
		w.get().onBackPressed();
		AppHost.pump(300);
		assertTrue("back to step one", w.get().findViewById(R.id.rl_workage).isShown());
	}

	@Test
	public void searchFormFragmentSendsItsCriteria() throws Exception {
		ActivityController<? extends Activity> main = AppHost.launch();
		AppHost.nextStarted();
		Fragment f = new FragmentFindLawyer_step1();
		((FragmentActivity) main.get()).getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		((FragmentActivity) main.get()).getSupportFragmentManager().executePendingTransactions();
		f.getView().findViewById(R.id.rl_law_type).performClick();
		Alert d = (Alert) ShadowDialog.getLatestDialog();
		assertEquals("the 3rd and 4th options are hidden", Arrays.asList("不限", "专职律师"), FindLawyerTest.shownOptions(d.holder.rg));
		((RadioButton) d.holder.rg.findViewById(1)).performClick();
		d.holder.right_button.performClick();
		f.getView().findViewById(R.id.button1).performClick();
		Intent next = AppHost.nextStarted();
		assertEquals(FindLawyerActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<? extends Activity> r = AppHost.start(next);
		AppHost.pump(1500);
		// Picking option 1 in the law-type dialog is sent as IntKeyword2 1 in the ERequest extra.
		assertEquals(1, ((ERequest) next.getSerializableExtra("request")).IntKeyword2);
		assertEquals(Arrays.asList("李静", "王海涛"), FindLawyerTest.names(r.get()));
	}
}
