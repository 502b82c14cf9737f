/*
 * Drives small screens one at a time: it taps their views, reads their shown texts through
 * AppHost.texts, and checks results, launches and dismissal. Timed behaviour (the banner closing
 * itself and the countdown) is tested by advancing the main looper's clock with idle rather than
 * by sleeping, so minutes pass in no real time. The guide test relies on state that outlives an
 * activity, since a second start of the same screen must not show the guide again.
 */
package com.mellatra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.AppHost;
import com.mellatra.lawyer.DialogActivity;
import com.mellatra.lawyer.PostDialogActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.TaskDialogActivity;
import com.mellatra.lawyer.user.SelColumnActivity;
import com.mellatra.widget.Alert;
import com.mellatra.widget.GuideDialog;
import com.mellatra.widget.TimeTextView;
import com.mellatra.widget.TopToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** W4: the comment dialog, the message dialog, the guide overlay, the top banner, the countdown and widget.Alert. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	@Test
	public void commentDialogAnswers4005WithTheTextAndNeedsText() throws Exception {
		ActivityController<? extends Activity> post = AppHost.start(new Intent(AppHost.app(), PostDialogActivity.class));
		ActionBar bar = (ActionBar) post.get().findViewById(R.id.actionBar1);
		assertTrue(AppHost.texts(bar).contains("评论"));
		// Action 1 is the send button. With the body still empty, it must leave the screen open.
		bar.getActionAt(1).performClick();
		assertFalse("empty text stays", post.get().isFinishing());
		((TextView) post.get().findViewById(R.id.post_body)).setText("律师回复很及时");
		bar.getActionAt(1).performClick();
		assertTrue(post.get().isFinishing());
		// The text travels back in the result: code 4005, with the text under "Content".
		assertEquals(4005, shadowOf(post.get()).getResultCode());
		assertEquals("律师回复很及时", shadowOf(post.get()).getResultIntent().getStringExtra("Content"));

		// Even when started with no extras, DialogActivity shows the new-message text.
		ActivityController<? extends Activity> dialog = AppHost.start(new Intent(AppHost.app(), DialogActivity.class));
		assertTrue(AppHost.texts(dialog.get().getWindow().getDecorView()).contains("您有新的消息"));
	}

	@Test
	public void guideShowsOncePerPage() throws Exception {
		AppHost.start(new Intent(AppHost.app(), SelColumnActivity.class));
		// SelColumnActivity shows the guide on its first start, and tapping the guide image closes
		// it.
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide instanceof GuideDialog && guide.isShowing());
		guide.findViewById(R.id.imageView1).performClick();
		assertFalse(guide.isShowing());
		// Clearing the latest dialog lets the null check below prove that the second start opened
		// no dialog at all.
		ShadowDialog.reset();
		AppHost.start(new Intent(AppHost.app(), SelColumnActivity.class));
		assertNull("seen once", ShadowDialog.getLatestDialog());
		Activity other = AppHost.start(new Intent(AppHost.app(), DialogActivity.class)).get();
		// Calling ShowGuide for a different activity still shows a guide. Having seen it on one
		// page does not hide it on others.
		assertTrue("another page still shows its guide", GuideDialog.ShowGuide(other, 1, R.drawable.guide_direction2).isShowing());
	}

	@Test
	public void topBannerOpensItsTargetOnTapOrClosesAfterFiveSeconds() throws Exception {
		// The banner carries the class to open and its TaskID extra, which must be passed on to
		// that class.
		Intent banner = new Intent(AppHost.app(), TopToast.class).putExtra("Title", "订单消息").putExtra("Message", "律师已接单")
				.putExtra("className", TaskDialogActivity.class.getName()).putExtra("TaskID", 7);
		ActivityController<? extends Activity> toast = AppHost.start(banner);
		List<String> texts = AppHost.texts(toast.get().getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("订单消息") && texts.contains("律师已接单"));
		// ll1 is the banner body. A tap starts the target and finishes the banner.
		toast.get().findViewById(R.id.ll1).performClick();
		Intent target = AppHost.nextStarted();
		assertEquals(TaskDialogActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(7, target.getIntExtra("TaskID", 0));
		assertTrue(toast.get().isFinishing());

		toast = AppHost.start(banner);
		// The banner is still up at 2.5 s and finished by 5.5 s, so it closes itself in that
		// window. Without a tap, nothing is started.
		idle(2500);
		assertFalse(toast.get().isFinishing());
		idle(3000);
		assertTrue(toast.get().isFinishing());
		assertNull(AppHost.nextStarted());
	}

	@Test
	public void countdownTicksEachSecondAndStopsAtZero() throws Exception {
		Activity a = AppHost.start(new Intent(AppHost.app(), DialogActivity.class)).get();
		TimeTextView t = new TimeTextView(a);
		a.setContentView(t);
		final List<String> events = new ArrayList<String>();
		t.setTicker(new TimeTextView.TickerInterface() {
			public void onTicker(TimeTextView v) {
				events.add("tick");
			}

			public void onFinish(TimeTextView v) {
				events.add("finish");
			}
		});
		t.setTimes(new long[] { 0, 1, 0, 1 });
		t.Start();
		// Right after Start, the text shows one hour left. One second later it must read 59
		// minutes 59 seconds.
		assertEquals("还剩0天1小时0分钟0秒", t.getText().toString());
		idle(1000);
		assertEquals("borrows from the hour", "还剩0天0小时59分钟59秒", t.getText().toString());
		// From 59:59, zero is 3599 ticks away, so idling 3600 s runs one second past zero. The
		// text must still stop at all zeros, with finish as the last event.
		idle(3600 * 1000);
		assertEquals("还剩0天0小时0分钟0秒", t.getText().toString());
		assertEquals("finish", events.get(events.size() - 1));
		assertFalse(t.isRun());
		int n = events.size();
		// Three more seconds add no events, so the ticker stays stopped after finishing.
		idle(3000);
		assertEquals("stopped", n, events.size());
	}

	/**
	 * Advances the main looper's clock by ms and runs the delayed messages that fall due, so
	 * timers fire without real waiting.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void alertWithChoicesAndTwoButtons() throws Exception {
		Activity a = AppHost.start(new Intent(AppHost.app(), DialogActivity.class)).get();
		final List<String> clicks = new ArrayList<String>();
		final Alert alert = Alert.create(a, "性别", "", true);
		alert.setSingleChoiceItems(0, null, "男", "女");
		alert.setLeftButtonText("确定");
		alert.setLeftButtonOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicks.add("ok " + alert.getRadioSelectID());
				alert.dismiss();
			}
		});
		// The right button gets only a label and no listener. Only the left one is clicked.
		alert.setRightButtonText("取消");
		alert.show();
		RadioGroup rg = alert.holder.rg;
		// Child 3 of the radio group counts as the second option (id 1), so the group holds more
		// children than the two choices.
		rg.getChildAt(3).performClick();
		alert.holder.left_button.performClick();
		// The left listener ran once, read the chosen id and dismissed the dialog itself.
		assertEquals(1, clicks.size());
		assertFalse(alert.isShowing());
		assertEquals("the second option", "ok 1", clicks.get(0));
	}
}
