/*
 * Walks the newer shop's product flow. It covers picking a service type when a product offers
 * several, and the details page with price, member price, lawyer attributes, comments and its buy,
 * gift and shop buttons. It also covers the lawyer's own shop page. login writes the seed account
 * into preferences and app state, so screens see a logged-in user without passing through the
 * logon screen. product and click bundle the repeated taps and waits. rate adds a rated task
 * straight into the server's tasks table so its remark appears among the comments.
 */
package com.mellatra.lawshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mellatra.AppHost;
import com.mellatra.MyApplication;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.util.SpUtils;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.OrderPayActivity;
import com.mellatra.model.EProduct;
import com.mellatra.model.EUserInfo;
import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** P2 service type pick, P3 product details, P4 the lawyer's shop page. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}


	/** Stores the seed user as LogonActivity does after a login. */
	static int login() throws Exception {
		// The seed user is looked up on the server by account, and its UserID becomes the id
		// stored everywhere below.
		JsonObject u = AppHost.server().user("13800000001");
		int id = u.get("UserID").getAsInt();
		// commit writes synchronously, so the stored account, password, account type 3, id and
		// empty session id are readable by the next screen.
		AppHost.app().getSharedPreferences("UserInfo", 0).edit().putString("account", "13800000001")
				.putString("password", "123456").putInt("accountType", 3).putInt("UserID", id).putString("SessionID", "")
				.commit();
		// The remote user record is inserted locally and saved to the same preferences. The id is
		// then set in SpUtils and MyApplication, so every place the shown code sets agrees.
		UserInfo userinfo = UserInfo.getInstance(AppHost.app());
		EUserInfo user = userinfo.getRemoteItem(id);
		userinfo.Insert(user);
		user.Save(AppHost.app().getSharedPreferences("UserInfo", 0));
		SpUtils.getInstance(AppHost.app()).setUserid(id);
		((MyApplication) AppHost.app()).setUserID(id);
		return id;
	}

	static List<String> texts(ActivityController<? extends Activity> c) {
		return AppHost.texts(c.get().getWindow().getDecorView());
	}

	/** From the home grid: 法律超市, a category, a product. */
	static ActivityController<? extends Activity> product(String column, String name) throws Exception {
		// Each step is a tap and a wait: the home grid item, the column with 1500 ms for its list,
		// then the product with 1500 ms for its details.
		ActivityController<? extends Activity> main = ShopTest.home();
		ShopTest.tap(main.get(), "法律超市");
		ActivityController<? extends Activity> shop = AppHost.open(main);
		ShopTest.tap(shop.get(), column);
		AppHost.pump(1500);
		ShopTest.tap(shop.get(), name);
		ActivityController<? extends Activity> details = AppHost.open(shop);
		AppHost.pump(1500);
		return details;
	}

	/**
	 * Pumps 300 ms after the click, so a started activity or changed view is in place for the
	 * caller's checks.
	 */
	static void click(ActivityController<? extends Activity> c, int id) {
		c.get().findViewById(id).performClick();
		AppHost.pump(300);
	}

	@Test
	public void aProductWithTwoServiceTypesAsksForOneThenPricesIt() throws Exception {
		ActivityController<? extends Activity> main = ShopTest.home();
		ShopTest.tap(main.get(), "法律超市");
		ActivityController<? extends Activity> shop = AppHost.open(main);
		ShopTest.tap(shop.get(), "法律咨询");
		AppHost.pump(1500);
		ShopTest.tap(shop.get(), "婚姻家庭专项咨询");
		ActivityController<? extends Activity> details = AppHost.open(shop);
		// A product with two service types finishes its details screen at once and opens
		// SelServiceTypeActivity, which lists only those two types.
		assertTrue(details.get().isFinishing());
		ActivityController<? extends Activity> pick = AppHost.open(details);
		assertTrue(pick.get() instanceof SelServiceTypeActivity);
		assertTrue(texts(pick).containsAll(Arrays.asList("选择服务方式", "电话服务", "面谈服务")));
		assertFalse(texts(pick).contains("文书服务"));

		// Picking the second type returns serviceType 2. The restarted details show price 199.00
		// and a member price of 169.15, which is 199.00 × 0.85.
		ShopTest.tap(pick.get(), "面谈服务");
		assertTrue(pick.get().isFinishing());
		Intent next = AppHost.nextStarted();
		assertEquals(2, next.getIntExtra("serviceType", 0));
		details = AppHost.start(next);
		AppHost.pump(1500);
		List<String> shown = texts(details);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("婚姻家庭专项咨询", "面谈服务", "￥199.00", "会员价￥169.15/次", "张律师")));
	}

	@Test
	public void listModeKeepsItsUriPatternForEachPick() throws Exception {
		// In list mode each pick fills {servicetype} in ApiUri with its own id. The later pick
		// still yields servicetype=3, showing the pattern is not used up by the first pick.
		Intent i = new Intent(AppHost.app(), SelServiceTypeActivity.class).putExtra("ids", "1,2,3")
				.putExtra("ApiUri", "http://127.0.0.1:" + AppHost.PORT + "/shop?servicetype={servicetype}");
		ShopTest.started();
		ActivityController<? extends Activity> pick = AppHost.start(i);
		ShopTest.tap(pick.get(), "电话服务");
		Intent first = AppHost.nextStarted();
		assertEquals(ListActivity.class.getName(), first.getComponent().getClassName());
		assertEquals("1", first.getStringExtra("serviceTypes"));
		assertTrue(first.getStringExtra("ApiUri").endsWith("servicetype=1"));
		ShopTest.tap(pick.get(), "文书服务");
		assertTrue(AppHost.nextStarted().getStringExtra("ApiUri").endsWith("servicetype=3"));
	}

	/** A task of the seed user 2 rated by its user. */
	static void rate(int taskId, int lawyerId, int productId, String remark) throws Exception {
		// Status is 32 combined with bit 0x2000, 8224 in all. Rating is 5 and ConfirmTime is now.
		JsonObject rated = new JsonObject();
		rated.addProperty("TaskID", taskId);
		rated.addProperty("UserID", 2);
		rated.addProperty("OwnerLawyerID", lawyerId);
		rated.addProperty("ProductID", productId);
		rated.addProperty("Status", 32 | 0x2000);
		rated.addProperty("Rating", 5);
		rated.addProperty("RatingRemark", remark);
		rated.addProperty("ConfirmTime", System.currentTimeMillis());
		AppHost.server().table("tasks").add(rated);
	}

	@Test
	public void detailsShowPriceLawyerAttributesCommentsAndBuyAfterLogin() throws Exception {
		// Task 900 rates lawyer 14's product 4, so its remark must appear among that product's
		// comments.
		rate(900, 14, 4, "会见及时，分析透彻");

		ActivityController<? extends Activity> details = product("诉讼代理", "刑事案件会见");
		assertTrue(details.get() instanceof ProductDetailsActivity);
		List<String> shown = texts(details);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("刑事案件会见", "￥2,000.00/次", "会员价￥1,700.00/次",
				"陈律师", "(200014)", "服务方式：面谈", "会见及时，分析透彻")));

		// Without a login, Buy starts LogonActivity with callback 1. After login the same page's
		// Buy starts the pay screen with title, ids and price unit "次".
		click(details, R.id.btn_buy);
		Intent logon = AppHost.nextStarted();
		assertEquals(LogonActivity.class.getName(), logon.getComponent().getClassName());
		assertEquals(1, logon.getIntExtra("callback", 0));

		login();
		click(details, R.id.btn_buy);
		Intent pay = AppHost.nextStarted();
		assertEquals(OrderPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("陈律师 - 刑事案件会见", pay.getStringExtra("Title"));
		assertEquals(4, pay.getIntExtra("ProductID", 0));
		assertEquals(14, pay.getIntExtra("OwnerLawyerID", 0));
		assertEquals("次", pay.getStringExtra("PriceUnit"));

		// The gift button goes through DLPluginManager. The last started DLIntent must name the
		// gift class and carry userid 14 as a long.
		click(details, R.id.btn_mind);
		List<DLIntent> plugins = DLPluginManager.getInstance(AppHost.app()).getStartedIntents();
		DLIntent gift = plugins.get(plugins.size() - 1);
		assertEquals("com.mellatra.plugin.lawyer.GiftMoneyActivity", gift.getPluginClass());
		assertEquals(14, gift.getLongExtra("userid", 0));

		// a price range: the member price is taken from its lowest price
		AppHost.server().row("products", "ProductID", 4).addProperty("minPrice", 1800);
		AppHost.server().row("products", "ProductID", 4).addProperty("maxPrice", 2500);
		// Restarting with the same intent reloads product 4 from the edited server row.
		details = AppHost.start(details.get().getIntent());
		AppHost.pump(1500);
		shown = texts(details);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("￥1,800.00-2,500.00", "会员价￥1,530.00/次")));
	}

	@Test
	public void shopButtonOpensTheLawyersProductsAndComments() throws Exception {
		// Task 901 gives lawyer 11's shop the comment it must show. The loop waits in 200 ms
		// steps, up to 5000 ms, for the shop title, and the asserts after it fail if it never
		// appears.
		rate(901, 11, 1, "解答耐心细致");
		ActivityController<? extends Activity> details = product("诉讼代理", "劳动仲裁代理");
		click(details, R.id.btn_shop);
		ActivityController<? extends Activity> shop = AppHost.open(details);
		assertTrue(shop.get() instanceof DetailsActivity);
		// its refresh asks 300 ms after the start, then the lawyer's reply names the shop
		for (int t = 0; t < 5000 && !texts(shop).contains("张律师的法律超市"); t += 200)
			AppHost.pump(200);
		List<String> shown = texts(shop);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("张律师的法律超市", "(200011)", "已认证",
				"￥99.00-199.00  已售12", "￥3,000.00-3,500.00  已售4", "解答耐心细致")));
		// Product 5 must be second in the shop list, and tapping position 1 starts its details
		// with ProductID 5.
		ListView products = (ListView) shop.get().findViewById(R.id.lv_service);
		assertEquals("婚姻家庭专项咨询", ((EProduct) products.getAdapter().getItem(0)).ProductName);
		assertEquals("劳动仲裁代理", ((EProduct) products.getAdapter().getItem(1)).ProductName);
		products.performItemClick(null, 1, 0);
		Intent next = AppHost.nextStarted();
		assertEquals(ProductDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(5, next.getIntExtra("ProductID", 0));
	}
}
