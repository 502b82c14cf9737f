/*
 * Covers the older shop screens in lawyer.task: FindLawyerActivity's category grid with its paged
 * product list, and the older product page whose buy button needs a login. Each test first waits
 * in ShopTest.started for the dictionary and product columns, then starts a screen and checks the
 * texts it shows.
 */
package com.mellatra.lawshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mellatra.AppHost;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.task.FindLawyerActivity;
import com.mellatra.lawyer.task.OrderPayActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** P6: the older law supermarket (lawyer.task.FindLawyerActivity) and lawyer.task.ProductDetailsActivity. */
@RunWith(RobolectricTestRunner.class)
public class FindLawyerTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.server();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}


	static List<String> texts(ActivityController<? extends Activity> c) {
		return AppHost.texts(c.get().getWindow().getDecorView());
	}

	@Test
	public void aColumnOfTheGridListsItsProductsAndARowOpensTheProduct() throws Exception {
		ShopTest.started();
		ActivityController<? extends Activity> find = AppHost.start(new Intent(AppHost.app(), FindLawyerActivity.class));
		// The grid shows its title and three columns. Tapping a column loads only that column's
		// products and their lawyer, not products of another column.
		assertTrue(texts(find).containsAll(Arrays.asList("法律超市", "法律咨询", "文书服务", "诉讼代理")));
		ShopTest.tap(find.get(), "诉讼代理");
		AppHost.pump(1500);
		List<String> shown = texts(find);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("诉讼代理", "刑事案件会见", "劳动仲裁代理", "陈思远")));
		assertTrue(!shown.contains("合同审查"));

		// A product row starts the newer ProductDetailsActivity, with ProductID 5 and the owning
		// lawyer's UserID 11.
		ShopTest.tap(find.get(), "劳动仲裁代理");
		Intent next = AppHost.nextStarted();
		assertEquals(ProductDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(5, next.getIntExtra("ProductID", 0));
		assertEquals(11, next.getIntExtra("UserID", 0));

		// a next page that fails to load is asked for again on the next pull-up
		AppHost.stopServer();
		// CurrentPage is raised by one and a load is attempted with the server stopped. The failed
		// load must leave it at 1, so the next pull-up asks for the same page again.
		FindLawyerActivity f = (FindLawyerActivity) find.get();
		f.request.CurrentPage++;
		f.getItems();
		AppHost.pump(1500);
		AppHost.server();
		assertEquals(1, f.request.CurrentPage);
	}

	@Test
	public void theOlderProductPageShowsTheLawyerAndBuysAfterLogin() throws Exception {
		Intent i = new Intent(AppHost.app(), com.mellatra.lawyer.task.ProductDetailsActivity.class).putExtra("ProductID", 2)
				.putExtra("UserID", 12);
		ShopTest.started();
		ActivityController<? extends Activity> page = AppHost.start(i);
		AppHost.pump(1500);
		// Product 2 of lawyer 12 shows the lawyer panel, its price, the lawyer's name and the
		// firm.
		assertEquals(View.VISIBLE, page.get().findViewById(R.id.law_info).getVisibility());
		List<String> shown = texts(page);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("合同审查", "￥300.00", "李静", "上海明理律师事务所")));

		// Without a login, Buy starts LogonActivity and finishes the page. After
		// ProductTest.login, a fresh page's Buy starts the pay screen with the lawyer-and-product
		// title and both ids.
		page.get().findViewById(R.id.btn_now).performClick();
		assertEquals(LogonActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
		assertTrue(page.get().isFinishing());

		ProductTest.login();
		page = AppHost.start(i);
		AppHost.pump(1500);
		page.get().findViewById(R.id.btn_now).performClick();
		Intent pay = AppHost.nextStarted();
		assertEquals(OrderPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("李静律师 - 合同审查", pay.getStringExtra("Title"));
		assertEquals(2, pay.getIntExtra("ProductID", 0));
		assertEquals(12, pay.getIntExtra("OwnerLawyerID", 0));
	}
}
