/*
 * Stand-in for the app's backend (see StubServer): the plain web pages the app opens in its
 * WebViews, built from the store. Buttons call the app's JS bridge "app_lawyer". The pay pages
 * answer "unpaid" unless StubServer.payPageSucceeds is set.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.List;

class Pages {
	static StubServer.Reply page(Api api, String path, Req r) {
		String p = path.toLowerCase();
		if (!p.endsWith("/"))
			p += "/";
		String[] seg = p.substring(1).split("/");
		JsonObject app = api.app();
		if (p.equals("/client/newversion/"))
			return ok("版本说明", "<p>最新版本：" + esc(Store.str(app, "Version")) + "</p><pre>"
					+ esc(Store.str(app, "AppDescription")) + "</pre>");
		if (p.equals("/client/agreement_org/") || p.equals("/client/serviceterms/"))
			return ok("服务条款", "<p>欢迎使用" + esc(Store.str(app, "AppName"))
					+ "。您在平台发布的咨询由执业律师解答，律师意见仅供参考。平台对用户信息严格保密。</p>");
		if (p.equals("/client/contactus/"))
			return ok("联系我们", "<p>客服电话：" + esc(Store.str(app, "Telephone")) + "</p><p>服务时间："
					+ esc(Store.str(app, "ServiceTime")) + "</p>");
		if (p.equals("/client/vip/"))
			return vip(api, r);
		if (p.equals("/vip/buy/"))
			return ok("开通会员", "<p>会员咨询享9折优惠。</p>"
					+ button("立即开通", "app_lawyer.doPay('" + r.base + "api/vip?method=entry')"));
		if (p.equals("/my/activity/") || p.equals("/activity/entry/"))
			return activity(api, r);
		if (seg.length >= 2 && seg[0].equals("lawyer") && seg[1].matches("\\d+"))
			return seg.length > 2 && seg[2].equals("space") ? space(api, Long.parseLong(seg[1]))
					: lawyer(api, Long.parseLong(seg[1]));
		if (p.equals("/infodetail/lawfirm/"))
			return lawfirm(api, r.l("lawfirmid"));
		if (p.equals("/account/banlance/"))
			return balance(api, r);
		if (p.equals("/knowledge/"))
			return knowledge(api);
		if (p.equals("/discover/"))
			return discover(api);
		if (p.equals("/pay/recharge/"))
			return payRecharge(api, r);
		if (p.equals("/pay/task/"))
			return payTask(api, r);
		if (p.equals("/pay/notify/"))
			return new StubServer.Reply(200, "text/plain", "success".getBytes());
		return StubServer.Reply.html(404, "页面不存在", "");
	}

	static StubServer.Reply ok(String title, String body) {
		return StubServer.Reply.html(200, title, body);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	static String button(String text, String js) {
		return "<p><button onclick=\"" + js + "\">" + esc(text) + "</button></p>";
	}

	static String script(String js) {
		return "<script>try{" + js + "}catch(e){}</script>";
	}

	static StubServer.Reply vip(Api api, Req r) {
		JsonObject u = api.user(r.l("userid"));
		if (u == null)
			return ok("会员中心", "<p>请先登录。</p>" + button("登录", "app_lawyer.doShowLogin(null)"));
		long exp = Store.num(u, "vipExpiry");
		return ok("会员中心", "<p>" + esc(Api.name(u)) + "，"
				+ (exp > Api.now() ? "您的会员有效期至 " + Store.date(exp, "yyyy-MM-dd") : "您还不是会员") + "</p>"
				+ button(exp > Api.now() ? "续费会员" : "开通会员", "app_lawyer.doPay('" + r.base + "api/vip?method=entry')"));
	}

	static StubServer.Reply activity(Api api, Req r) {
		List<JsonObject> list = api.s.rows("activity");
		StringBuilder sb = new StringBuilder();
		for (JsonObject a : list)
			sb.append("<p><b>").append(esc(Store.str(a, "title"))).append("</b><br>").append(esc(Store.str(a, "intro")))
					.append("</p>");
		JsonObject u = api.user(r.l("userid"));
		if (u != null)
			sb.append("<p>您已完成 ").append(api.s.all("tasks", "UserID", Store.num(u, "UserID")).size()).append(" 次咨询。</p>");
		return ok("优惠活动", sb.length() > 0 ? sb.toString() : "<p>暂无活动</p>");
	}

	static StubServer.Reply lawyer(Api api, long id) {
		JsonObject l = api.s.find("lawyers", "UserID", id);
		if (l == null || (Store.num(l, "Status") & 4) == 0)
			return StubServer.Reply.html(404, "律师不存在", "");
		StringBuilder cols = new StringBuilder();
		for (String c : Api.csv(Store.str(l, "ColumnIds")))
			cols.append(esc(api.columnTitle(Long.parseLong(c)))).append(' ');
		String name = esc(Store.str(l, "FullName"));
		return ok(name + "律师", "<p>" + esc(Store.str(l, "LawFirmName")) + " · " + esc(Store.str(l, "RegionName")) + "</p>"
				+ "<p>擅长：" + cols + "</p><p>" + esc(Store.str(l, "Description")) + "</p><p>代表案例："
				+ esc(Store.str(l, "ImportantCase")) + "</p><p>已服务 " + Store.num(l, "TaskCount") + " 次</p>"
				+ button("向TA咨询", "app_lawyer.consultLawyer('" + id + "','" + name + "')")
				+ button("TA的店铺", "app_lawyer.showShop('" + id + "')") + button("TA的空间", "app_lawyer.showSpace('" + id + "')"));
	}

	static StubServer.Reply space(Api api, long id) {
		JsonObject l = api.s.find("lawyers", "UserID", id);
		if (l == null)
			return StubServer.Reply.html(404, "律师不存在", "");
		List<JsonObject> list = api.s.all("articles", "UserID", id);
		Api.sortBy(list, "Updated", false);
		StringBuilder sb = new StringBuilder();
		for (JsonObject a : list)
			sb.append("<p><b>").append(esc(Store.str(a, "Title"))).append("</b> ")
					.append(Store.date(Store.num(a, "Updated"), "yyyy-MM-dd")).append("<br>")
					.append(esc(Store.str(a, "Intro"))).append("</p>");
		return ok(esc(Store.str(l, "FullName")) + "律师的空间", sb.length() > 0 ? sb.toString() : "<p>暂无文章</p>");
	}

	static StubServer.Reply lawfirm(Api api, long id) {
		JsonObject f = api.s.find("lawfirms", "UserID", id);
		if (f == null)
			return StubServer.Reply.html(404, "律所不存在", "");
		StringBuilder sb = new StringBuilder("<p>地址：" + esc(Store.str(f, "Address")) + "</p><p>电话："
				+ esc(Store.str(f, "Telephone")) + "</p><p>执业律师：</p>");
		for (JsonObject l : api.s.all("lawyers", "LawFirmID", id))
			sb.append(button(Store.str(l, "FullName"), "app_lawyer.doShowLawyer(null,'" + Store.num(l, "UserID") + "')"));
		return ok(esc(Store.str(f, "LawFirmName")), sb.toString());
	}

	static StubServer.Reply balance(Api api, Req r) {
		JsonObject u = api.user(r.l("userid", "UserID"));
		if (u == null)
			return ok("账户余额", "<p>请先登录。</p>" + button("登录", "app_lawyer.doShowLogin(null)"));
		return ok("账户余额", "<p>当前余额：￥" + Api.fmt(Store.dbl(u, "UserMoney")) + "</p><p>余额不足时请先充值。</p>"
				+ button("立即充值", "app_lawyer.doRecharge('" + Store.num(u, "UserID") + "')"));
	}

	static StubServer.Reply knowledge(Api api) {
		List<JsonObject> list = api.s.rows("articles");
		StringBuilder sb = new StringBuilder();
		for (JsonObject a : list) {
			JsonObject l = api.s.find("lawyers", "UserID", Store.num(a, "UserID"));
			sb.append("<p><b>").append(esc(Store.str(a, "Title"))).append("</b><br>").append(esc(Store.str(a, "Intro")))
					.append("<br>—— ").append(esc(Store.str(l, "FullName"))).append("律师</p>");
		}
		return ok("法律常识", sb.toString());
	}

	/** the discover tab: a consultation button per column and the certified lawyers */
	static StubServer.Reply discover(Api api) {
		StringBuilder sb = new StringBuilder("<p>按领域咨询：</p>");
		for (JsonObject c : api.s.rows("columns"))
			sb.append(button(Store.str(c, "Title"), "app_lawyer.doTaskApply(null,1," + Store.num(c, "ColumnID") + ")"));
		sb.append("<p>推荐律师：</p>");
		for (JsonObject l : api.s.rows("lawyers"))
			if ((Store.num(l, "Status") & 4) != 0)
				sb.append(button(Store.str(l, "FullName"), "app_lawyer.doShowLawyer(null,'" + Store.num(l, "UserID") + "')"));
		return ok("发现", sb.toString());
	}

	static String unpaid() {
		return "<p>支付未完成，您可以稍后在订单中重新支付。</p>" + script("app_lawyer.showError('支付未完成')");
	}

	static String paid(String text) {
		return "<p>" + text + "</p>" + script("app_lawyer.showSuccess('支付成功');app_lawyer.setResult(10921);app_lawyer.finish();");
	}

	/** recharge by the web page: shows the order; confirm=1 pays the user's pending recharge order */
	static StubServer.Reply payRecharge(Api api, Req r) {
		JsonObject u = api.user(r.l("userid"));
		double amount = r.d("amount");
		if (u == null || amount <= 0)
			return ok("在线支付", "<p>支付参数错误</p>");
		JsonObject pending = null;
		for (JsonObject o : api.s.all("recharges", "UserID", Store.num(u, "UserID")))
			if (Store.num(o, "Status") == 0)
				pending = o;
		String title = "账户充值 ￥" + Api.fmt(amount);
		if (!r.s("confirm").equals("1"))
			return ok("在线支付", "<p>" + title + "</p><p><a href=\"" + r.base + "pay/recharge?userid=" + Store.num(u, "UserID")
					+ "&amount=" + Api.fmt(amount) + "&confirm=1\">确认支付</a></p>");
		if (!StubServer.payPageSucceeds)
			return ok("在线支付", unpaid());
		if (pending == null)
			return ok("在线支付", "<p>没有待支付的充值单</p>");
		pending.addProperty("Amount", amount);
		pending.addProperty("Status", 1);
		pending.addProperty("PaidTime", Api.now());
		u.addProperty("UserMoney", Api.round2(Store.dbl(u, "UserMoney") + amount));
		return ok("在线支付", paid(title + " 已到账"));
	}

	/** order payment by the web page; confirm=1 marks the order paid */
	static StubServer.Reply payTask(Api api, Req r) {
		JsonObject t = api.s.find("tasks", "TaskID", r.l("taskid"));
		if (t == null)
			return ok("在线支付", "<p>订单不存在</p>");
		String title = "订单 " + Store.str(t, "OrderNum") + " ￥" + Api.fmt(Store.dbl(t, "Total"));
		if ((Store.num(t, "Status") & Api.PAID) != 0)
			return ok("在线支付", paid(title + " 已支付"));
		if (!r.s("confirm").equals("1"))
			return ok("在线支付", "<p>" + title + "</p><p><a href=\"" + r.base + "pay/task?taskid=" + Store.num(t, "TaskID")
					+ "&confirm=1\">确认支付</a></p>");
		if (!StubServer.payPageSucceeds)
			return ok("在线支付", unpaid());
		t.addProperty("Status", Store.num(t, "Status") | Api.PAID);
		api.log(t, "订单已通过网银支付 ￥" + Api.fmt(Store.dbl(t, "Total")));
		api.credit(t);
		return ok("在线支付", paid(title + " 支付成功"));
	}
}
