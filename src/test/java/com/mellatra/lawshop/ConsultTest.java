/*
 * Checks the purchase handshake in the consult dialog. The buyer's request reaches the product's
 * lawyer as a type 1094 message, and the lawyer's type 1095 reply unlocks Buy. A repeated request
 * within a minute is held back and shown as a single countdown tip. requests reads the test
 * server's messages table directly. A reply is injected into the server and pulled into the app by
 * asking ChatMessage for new messages. visibility and texts read the current state of an open
 * activity.
 */
package com.mellatra.lawshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.adapter.ChatMessageAdapter;
import com.mellatra.bll.ChatMessage;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.OrderPayActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** P5: consulting the lawyer about a product and the purchase handshake (1094 / 1095 / 1096). */
@RunWith(RobolectricTestRunner.class)
public class ConsultTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}


	/** The purchase requests (1094) the server received for a product. */
	static List<JsonObject> requests(int productId) throws Exception {
		// Matches are kept in the server table's order; an empty list means nothing was sent for
		// that product.
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : AppHost.server().table("messages")) {
			JsonObject m = e.getAsJsonObject();
			// Filtering on both MsgType 1094 and ItemID skips replies (1095) and requests for
			// other products.
			if (m.get("MsgType").getAsInt() == 1094 && m.get("ItemID").getAsInt() == productId)
				out.add(m);
		}
		return out;
	}

	static int visibility(ActivityController<? extends Activity> c, int id) {
		return c.get().findViewById(id).getVisibility();
	}

	static List<String> texts(ActivityController<? extends Activity> c) {
		return AppHost.texts(c.get().getWindow().getDecorView());
	}

	@Test
	public void aConsultFirstProductIsBoughtAfterTheLawyerAcceptsTheRequest() throws Exception {
		// Product 3 is sold only after consulting: Buy starts hidden on its page and in the
		// dialog, while the handshake bar is shown.
		int me = ProductTest.login();
		ActivityController<? extends Activity> details = ProductTest.product("文书服务", "律师函代写");
		assertEquals(View.GONE, visibility(details, R.id.btn_buy));
		ProductTest.click(details, R.id.btn_consult);
		ActivityController<? extends Activity> chat = AppHost.open(details);
		assertTrue(chat.get() instanceof ConsultDialogActivity);
		assertEquals(View.VISIBLE, visibility(chat, R.id.rl_handshake));
		assertEquals(View.GONE, visibility(chat, R.id.btn_buy));

		ProductTest.click(chat, R.id.btn_handshake);
		AppHost.pump(1000);
		// Exactly one request for product 3 must exist, addressed to lawyer 13 from the logged-in
		// user, with a body naming the product.
		List<JsonObject> sent = requests(3);
		assertEquals(1, sent.size());
		assertEquals(13, sent.get(0).get("ToUserID").getAsInt());
		assertEquals(me, sent.get(0).get("FromUserID").getAsInt());
		assertEquals("您好，我想购买 律师函代写", sent.get(0).get("Body").getAsString());
		assertTrue(texts(chat).contains("您已发起申请购买法律商品的请求，请等待律师响应."));

		// the lawyer accepts; the app's poll brings the answer into the open dialog
		JsonObject ok = AppHost.server().addMessage(13, me, 0, 5, 1095, "", "同意购买", null);
		ok.addProperty("ItemID", 3);
		// New messages are requested once. The loop then pumps in 100 ms steps, at most 50 times
		// (5 s), until Buy turns visible; if it never does, the asserts after it fail.
		ChatMessage.getInstance(AppHost.app()).getNewMessageThread(me, 0);
		for (int t = 0; t < 50 && visibility(chat, R.id.btn_buy) != View.VISIBLE; t++)
			AppHost.pump(100);
		assertEquals(View.VISIBLE, visibility(chat, R.id.btn_buy));
		assertEquals(View.GONE, visibility(chat, R.id.btn_handshake));
		assertTrue(texts(chat).contains("律师已受理您的购买申请，您现在可立即购买该商品."));

		// Buy starts the pay screen with a title built from lawyer name and product, ProductID 3
		// and OwnerLawyerID 13.
		ProductTest.click(chat, R.id.btn_buy);
		Intent pay = AppHost.nextStarted();
		assertEquals(OrderPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("王海涛律师 - 律师函代写", pay.getStringExtra("Title"));
		assertEquals(3, pay.getIntExtra("ProductID", 0));
		assertEquals(13, pay.getIntExtra("OwnerLawyerID", 0));

		// the product page now offers Buy as well
		details = AppHost.start(new Intent(AppHost.app(), ProductDetailsActivity.class).putExtra("ProductID", 3)
				.putExtra("UserID", 13));
		AppHost.pump(1500);
		assertEquals(View.VISIBLE, visibility(details, R.id.btn_buy));
	}

	@Test
	public void aRepeatedRequestWaitsAMinuteAndNamesTheServiceType() throws Exception {
		// Product 5 is opened directly with serviceType 3; the request body must name both the
		// product and that service type.
		int me = ProductTest.login();
		ShopTest.started();
		ActivityController<? extends Activity> details = AppHost.start(new Intent(AppHost.app(), ProductDetailsActivity.class)
				.putExtra("ProductID", 5).putExtra("serviceType", 3));
		AppHost.pump(1500);
		ProductTest.click(details, R.id.btn_consult);
		ActivityController<? extends Activity> chat = AppHost.open(details);
		ProductTest.click(chat, R.id.btn_handshake);
		AppHost.pump(1000);
		assertEquals("您好，我想购买 劳动仲裁代理 - 文书服务 服务", requests(5).get(0).get("Body").getAsString());

		// Two more taps within the minute send nothing. The server still holds one request, and
		// the dialog has one tip row whose seconds match 5x, that is 50 to 59 seconds left.
		ProductTest.click(chat, R.id.btn_handshake);
		ProductTest.click(chat, R.id.btn_handshake);
		AppHost.pump(1000);
		assertEquals(1, requests(5).size());
		List<String> waits = new ArrayList<String>();
		ChatMessageAdapter rows = ((ConsultDialogActivity) chat.get()).getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i).Body.startsWith("请等待律师响应"))
				waits.add(rows.getItem(i).Body);
		assertEquals("one countdown tip, updated in place", 1, waits.size());
		assertTrue(waits.get(0), waits.get(0).matches("请等待律师响应，5\\d秒后重试\\."));

		// a minute later the request may be sent again
		ChatMessage.getInstance(AppHost.app()).dbHelper.get().execSQL(
				"UPDATE ChatMessage SET Created=Created-61000 WHERE MsgType=1094 AND FromUserID=?", new Object[] { me });
		ProductTest.click(chat, R.id.btn_handshake);
		AppHost.pump(1000);
		assertEquals(2, requests(5).size());
	}
}
