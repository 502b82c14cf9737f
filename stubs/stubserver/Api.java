/*
 * Stand-in for the app's backend (see StubServer): the API actions. One table keyed by
 * lower(action) + "." + lower(method) serves both the webapi (api=x) and the api/<Action> bases.
 * Replies are computed from the store.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

class Api {
	static final int PAID = 0x400;
	static final int ACTIVE = 2 | 4 | 8 | 16 | 128;
	final Store s;
	private final Random random = new Random();

	Api(Store s) {
		this.s = s;
	}

	/** the reply (a JsonElement or a Reply), or null for an unknown action */
	Object call(String action, String method, Req r) {
		switch (action + "." + method) {
		// start-up and config
		case "client.entry":
			return entry(r);
		case "client.getconfigs":
			return configs(r);
		case "client.getservicetypes":
			return copy(s.rows("servicetypes"));
		case "client.getdictionary":
			return dictionary(r);
		case "client.getcolumns":
			return copy(s.rows("columns"));
		case "lawyerproduct.getcolumns":
			return productColumns();
		case "account.getuserranks":
			return copy(s.rows("userranks"));
		case "client.getbasedata":
			return baseData(r);
		case "client.getcommon":
			return commonData(r);
		case "userorg.getitems":
			return orgs(r);
		case "account.regdevice":
		case "account.senddeviceinfo":
			return device(r);
		case "activity.userentry":
			return activityEntry(r);
		case "activity.getcurrent":
			return ok(copy(s.rows("activity")));
		// account
		case "account.login":
			return login(r);
		case "account.checktoken":
			return checkToken(r);
		case "account.setonline":
			return setOnline(r);
		case "account.join":
			return join(r);
		case "sms.getcaptcha":
			return captcha(r);
		case "account.getinfo":
			return getInfo(r);
		case "account.setinfo":
			return setInfo(r);
		case "lawyer.setinfo":
		case "lawyer.setcolumn":
			return setLawyer(r);
		case "account.getusermoney":
			return userMoney(r);
		case "account.getadvisor":
			return getAdvisor(r);
		case "account.setadvisor":
			return setAdvisor(r);
		case "account.changepassword":
			return changePassword(r);
		case "account.setdeftelephone":
			return setDefTelephone(r);
		case "account.checkcellphone":
			return checkCellPhone(r);
		// wallet and payment
		case "client.getbalance":
			return balance(r);
		case "client.dorecharge":
			return rechargeCard(r);
		case "account.getrechargemethod":
			return rechargeMethods(r);
		case "account.makerecharge":
			return makeRecharge(r);
		case "task.getpaymethod":
			return payMethods(r);
		case "vip.entry":
			return vipEntry(r);
		case "vip.dopay":
			return vipPay(r);
		// orders
		case "account.getfreeorderstatus":
		case "account.gettelorderstatus":
			return orderEntry(r);
		case "task.domake":
			return doMake(r, false);
		case "task.doadd":
			return doMake(r, true);
		case "task.getitems":
			return tasks(r);
		case "task.getitem":
			return task(r);
		case "task.getlogs":
			return logs(r);
		case "task.setservice2":
			return setService2(r);
		case "task.dosetprivilege":
			return setPrivilege(r);
		case "task.doconfirm":
			return confirm(r);
		case "task.dorating":
			return rating(r);
		case "task.dosettimeout":
			return setTimeout(r);
		case "task.setprocessing":
			return lawyerAction(r.l("TaskID", "taskid"), "process", 0);
		case "task.setcomplete":
			return lawyerAction(r.l("TaskID", "taskid"), "finish", 0);
		case "task.doreceiving":
			return lawyerAction(r.l("TaskID", "taskid"), "accept", r.l("UserID", "LawyerID"));
		case "task.getratingitems":
			return ratings(r);
		case "task.getstat":
			return taskStat(r);
		case "message.setstatus":
			return readMark(r);
		// messages and friends
		case "im.getnewmsg":
			return newMessages(r);
		case "im.gettaskmsg":
			return taskMessages(r.l("taskid", "TaskID"));
		case "message.send":
			return send(r);
		case "message.get":
			return copyOf(s.find("messages", "MessageID", r.l("id", "MessageID")));
		case "message.callback":
			return answer(r);
		case "friend.search":
			return searchUser(r);
		case "friend.getitems":
			return friends(r);
		case "friend.add":
			return friendAction(r, 1, 1101, "好友请求已发送");
		case "friend.accept":
			return friendAction(r, 2, 1102, "已添加为好友");
		case "friend.reject":
			return friendAction(r, 3, 1103, "已拒绝");
		case "friend.delete":
			return deleteFriend(r);
		// lawyers and products
		case "lawyer.dosearch":
			return searchLawyers(r);
		case "lawyer.getinfo":
			return lawyerInfo(r);
		case "lawyer.recommend":
			return recommend();
		case "lawfirm.dosearch":
			return page(s.rows("lawfirms"), r.i("Page", "CurrentPage"), 20);
		case "lawyerproduct.dosearch":
			return searchProducts(r);
		case "product.getinfo":
			return copyOf(productRow(s.find("products", "ProductID", r.l("productid"))));
		// articles, media
		case "article.getdayitems":
			return dayItems(r);
		case "article.getitems":
			return articles(r);
		case "article.deleteitem":
			return deleteArticle(r);
		case "media.getconfig":
			return mediaConfig(r);
		case "media.doadd":
			return mediaAdd(r);
		case "media.upload":
			return mediaUpload(r);
		case "media.getitems":
			return mediaItems(r);
		case "media.dodelete":
			return mediaDelete(r);
		default:
			return null;
		}
	}

	// ---------- helpers ----------

	static long now() {
		return System.currentTimeMillis();
	}

	static JsonObject em(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("Code", code);
		o.addProperty("Message", message);
		o.addProperty("ItemID", 0);
		o.addProperty("SubCode", 0);
		o.addProperty("Data", "");
		o.addProperty("SubMessage", "");
		return o;
	}

	static JsonObject em(int code, String message, long itemId, long subCode, String data) {
		JsonObject o = em(code, message);
		o.addProperty("ItemID", itemId);
		o.addProperty("SubCode", subCode);
		o.addProperty("Data", data);
		return o;
	}

	/** new-style reply {code, message, result} */
	static JsonObject ok(JsonElement result) {
		JsonObject o = new JsonObject();
		o.addProperty("code", 200);
		o.addProperty("message", "");
		if (result != null)
			o.add("result", result);
		return o;
	}

	static JsonObject fail(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("message", message);
		return o;
	}

	static JsonArray copy(List<JsonObject> rows) {
		JsonArray a = new JsonArray();
		for (JsonObject o : rows)
			a.add(o.deepCopy());
		return a;
	}

	static JsonObject copyOf(JsonObject o) {
		return o == null ? em(404, "记录不存在") : o.deepCopy();
	}

	static double round2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static boolean truthy(String v) {
		return v != null && v.length() > 0 && !v.equalsIgnoreCase("false") && !v.equals("0");
	}

	static String[] csv(String v) {
		return v == null || v.trim().length() == 0 ? new String[0] : v.trim().split("\\s*,\\s*");
	}

	static boolean csvHas(String list, String item) {
		for (String x : csv(list))
			if (x.equals(item))
				return true;
		return false;
	}

	JsonObject user(long id) {
		return id < 1 ? null : s.find("users", "UserID", id);
	}

	JsonObject user(Req r) {
		return user(r.l("UserID", "userid"));
	}

	/** a user by phone, user name, e-mail, display id or id */
	JsonObject byAccount(String account) {
		return byAccount(account, "CellPhone", "UserName", "Email", "BUserID", "UserID");
	}

	JsonObject byAccount(String account, String... keys) {
		for (JsonObject u : s.rows("users"))
			for (String k : keys)
				if (Store.str(u, k).length() > 0 && Store.eq(u.get(k), account))
					return u;
		return null;
	}

	/** U without the password */
	static JsonObject u(JsonObject user) {
		JsonObject o = user.deepCopy();
		o.remove("Password");
		o.remove("Token");
		return o;
	}

	JsonObject lawyerRow(JsonObject l) {
		if (l == null)
			return null;
		JsonObject o = l.deepCopy();
		o.addProperty("isonline", Store.bool(user(Store.num(l, "UserID")), "isonline"));
		return o;
	}

	JsonObject productRow(JsonObject p) {
		if (p == null)
			return null;
		JsonObject o = p.deepCopy();
		JsonObject l = s.find("lawyers", "UserID", Store.num(p, "UserID"));
		for (String k : new String[] { "FullName", "LawFirmName", "RegionName", "BUserID", "ActivityTag" })
			if (l != null && l.has(k))
				o.add(k, l.get(k).deepCopy());
		o.addProperty("isonline", Store.bool(user(Store.num(p, "UserID")), "isonline"));
		o.addProperty("ColumnName", Store.str(s.find("productcolumns", "ColumnID", Store.num(p, "ColumnID")), "Name"));
		return o;
	}

	static JsonObject page(List<JsonObject> rows, int page, int size) {
		if (page < 1)
			page = 1;
		if (size < 1)
			size = rows.size() < 1 ? 1 : rows.size();
		JsonObject o = new JsonObject();
		o.addProperty("total", rows.size());
		o.addProperty("pagecount", (rows.size() + size - 1) / size);
		JsonArray a = new JsonArray();
		for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++)
			a.add(rows.get(i).deepCopy());
		o.add("rows", a);
		return o;
	}

	static void sortBy(List<JsonObject> rows, final String key, final boolean asc) {
		Collections.sort(rows, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				int c = Double.compare(Store.dbl(a, key), Store.dbl(b, key));
				return asc ? c : -c;
			}
		});
	}

	String columnTitle(long id) {
		return Store.str(s.find("columns", "ColumnID", id), "Title");
	}

	JsonObject app() {
		return s.rows("app").get(0);
	}

	// ---------- start-up and config ----------

	JsonObject entry(Req r) {
		JsonObject o = ok(null);
		o.addProperty("gateway", r.base + "api/client?method=entry&ver=appver");
		o.addProperty("todo", "client");
		JsonObject apis = new JsonObject();
		apis.add("regDeviceApi", api("post", r.base + "api/account?method=RegDevice"));
		apis.add("loginuri", api("post", r.base + "api/account?method=Login"));
		o.add("apis", apis);
		o.add("plugins", StubServer.plugins(r.base));
		return o;
	}

	static JsonObject api(String method, String uri) {
		JsonObject o = new JsonObject();
		o.addProperty("method", method);
		o.addProperty("uri", uri);
		return o;
	}

	JsonArray configs(Req r) {
		String[] keys = csv(r.s("keys"));
		JsonArray a = new JsonArray();
		for (JsonObject c : s.rows("configs")) {
			String key = Store.str(c, "ConfKey");
			boolean match = key.equals("user_config_v1");
			for (String k : keys)
				match |= key.equalsIgnoreCase(k) || key.startsWith(k + "_");
			if (match) {
				JsonObject o = c.deepCopy();
				JsonElement d = c.get("ConfData");
				o.addProperty("ConfData", d == null ? "" : d.isJsonPrimitive() ? d.getAsString() : d.toString());
				a.add(o);
			}
		}
		return a;
	}

	JsonArray dictionary(Req r) {
		JsonArray a = new JsonArray();
		for (JsonObject d : s.all("dictionary", "GroupID", r.i("GroupID")))
			a.add(d.deepCopy());
		return a;
	}

	JsonArray productColumns() {
		JsonArray a = new JsonArray();
		for (JsonObject c : s.rows("productcolumns")) {
			JsonObject o = c.deepCopy();
			o.addProperty("Setting", Store.str(c, "Setting"));
			a.add(o);
		}
		return a;
	}

	JsonObject baseData(Req r) {
		JsonObject user = user(r);
		if (user == null)
			return em(404, "用户不存在");
		JsonObject o = new JsonObject();
		o.add("UserInfo", u(user));
		o.add("Telephone", copy(s.all("telephones", "UserID", Store.num(user, "UserID"))));
		return o;
	}

	JsonObject commonData(Req r) {
		JsonArray a = new JsonArray();
		for (JsonObject p : s.rows("products"))
			a.add(productRow(p));
		JsonObject o = new JsonObject();
		o.add("Products", a);
		return o;
	}

	/** with CurrentPage: the user's memberships (EUserOrgUser); else the user's orgs (EUserOrg) */
	JsonObject orgs(Req r) {
		long uid = r.l("UserID", "userid");
		JsonArray rows = new JsonArray();
		for (JsonObject m : s.all("orgmembers", "userid", uid)) {
			if (r.has("CurrentPage"))
				rows.add(m.deepCopy());
			else {
				JsonObject org = s.find("orgs", "userid", Store.num(m, "orgid"));
				if (org != null)
					rows.add(org.deepCopy());
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("total", rows.size());
		o.add("rows", rows);
		return o;
	}

	JsonObject device(Req r) {
		JsonObject d = r.json != null ? r.json.deepCopy() : new JsonObject();
		for (Map.Entry<String, String> e : r.p.entrySet())
			if (!d.has(e.getKey()))
				d.addProperty(e.getKey(), e.getValue());
		d.addProperty("Updated", now());
		s.insert("devices", "DeviceID", d);
		return em(200, "");
	}

	JsonObject activityEntry(Req r) {
		JsonObject a = s.rows("activity").isEmpty() ? null : s.rows("activity").get(0);
		JsonObject o = ok(null);
		JsonObject custom = new JsonObject();
		boolean open = a != null && "1".equals(Store.str(a, "isopen"));
		custom.addProperty("isopen", open ? "1" : "0");
		custom.addProperty("height", Store.str(a, "height"));
		o.add("custom", custom);
		if (open) {
			JsonObject apis = new JsonObject();
			apis.add("activity_entry", api("get", r.base + "activity/entry"));
			o.add("apis", apis);
		}
		return o;
	}

	// ---------- account ----------

	String newSession(JsonObject user) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		JsonObject row = new JsonObject();
		row.addProperty("SessionID", sid);
		row.addProperty("UserID", Store.num(user, "UserID"));
		row.addProperty("Created", now());
		s.table("sessions").add(row);
		return sid;
	}

	JsonObject login(Req r) {
		String account = r.s("account", "UserName", "CellPhone");
		JsonObject user;
		if (account.length() > 0) {
			user = byAccount(account);
			if (user == null || !Store.str(user, "Password").equals(r.s("password", "UserPassword")))
				return em(201, "帐号或密码错误");
			String token = r.s("MTToken");
			if (token.length() > 0)
				user.addProperty("Token", token);
		} else {
			user = user(r);
			if (user == null)
				return em(404, "用户不存在");
		}
		user.addProperty("isonline", true);
		user.addProperty("LastSeen", now());
		JsonObject o = em(200, "登录成功", Store.num(user, "UserID"), 0, newSession(user));
		o.addProperty("code", 200);
		o.add("result", u(user));
		return o;
	}

	JsonObject checkToken(Req r) {
		JsonObject user = user(r);
		if (user == null)
			return em(404, "帐号不存在，请重新登录");
		String token = r.s("token"), saved = Store.str(user, "Token");
		if (token.length() > 0 && saved.length() > 0 && !token.equals(saved)) {
			// the refused device is told why, as an offline notice (polled by im getnewmsg)
			message(0, Store.num(user, "UserID"), 0, 4, 1007, "下线通知",
					"您的帐号已在其他设备登录，如非本人操作，请及时修改密码。", null);
			return em(401, "您的帐号已在其他设备登录");
		}
		return em(200, "");
	}

	JsonObject setOnline(Req r) {
		JsonObject user = user(r);
		if (user == null)
			return em(404, "用户不存在");
		user.addProperty("isonline", true);
		user.addProperty("LastSeen", now());
		return em(200, "");
	}

	JsonObject join(Req r) {
		String phone = r.s("CellPhone", "cellPhone");
		String password = r.s("UserPassword", "password");
		if (!phone.matches("1\\d{10}"))
			return em(201, "请输入正确的手机号码");
		if (password.length() < 6)
			return em(201, "密码至少6位");
		if (byAccount(phone) != null)
			return em(201, "该手机号已注册");
		JsonObject user = new JsonObject();
		user.addProperty("UserName", phone);
		user.addProperty("Password", password);
		user.addProperty("CellPhone", phone);
		user.addProperty("DefTelephone", phone);
		user.addProperty("Email", r.s("Email"));
		user.addProperty("UserRole", 11);
		user.addProperty("UserType", r.i("UserType"));
		user.addProperty("UserRank", 1);
		user.addProperty("userRankTitle", Store.str(s.find("userranks", "id", 1), "title"));
		String nick = r.s("NickName");
		user.addProperty("NickName", nick.length() > 0 ? nick : "用户" + phone.substring(7));
		user.addProperty("RealName", r.s("RealName"));
		user.addProperty("Gender", r.i("Gender"));
		user.addProperty("RegionID", r.i("RegionID"));
		user.addProperty("Province", r.s("Province"));
		user.addProperty("City", r.s("City"));
		user.addProperty("UserMoney", 0);
		user.addProperty("voucherMoney", 0);
		user.addProperty("voucherExpiryMoney", 0);
		user.addProperty("Integral", 0);
		user.addProperty("Status", 1);
		user.addProperty("organization", "");
		user.addProperty("advisorid", 0);
		user.addProperty("vipExpiry", 0);
		user.addProperty("freeOrderBanlance", Store.num(app(), "freeOrders"));
		user.addProperty("isonline", true);
		user.addProperty("Token", r.s("MTToken"));
		user.addProperty("Created", now());
		s.insert("users", "UserID", user);
		user.addProperty("BUserID", 100000 + Store.num(user, "UserID"));
		return em(200, "注册成功", Store.num(user, "UserID"), 0, newSession(user));
	}

	JsonObject captcha(Req r) {
		String phone = r.s("cellPhone");
		if (!phone.matches("1\\d{10}"))
			return fail(201, "请输入正确的手机号码");
		if (byAccount(phone) != null)
			return fail(201, "该手机号已注册");
		String code = String.valueOf(100000 + random.nextInt(900000));
		JsonObject row = new JsonObject();
		row.addProperty("CellPhone", phone);
		row.addProperty("Code", code);
		row.addProperty("Created", now());
		s.table("captchas").add(row);
		JsonObject o = fail(200, "验证码已发送");
		JsonObject custom = new JsonObject();
		custom.addProperty("smsValue", code);
		o.add("custom", custom);
		return o;
	}

	JsonObject getInfo(Req r) {
		JsonObject user = user(r);
		if (user == null) {
			JsonObject o = em(404, "用户不存在");
			o.addProperty("UserID", 0);
			return o;
		}
		return u(user);
	}

	/** sets the fields named in _Fields; faces and certificates arrive as base64 pictures */
	JsonObject setInfo(Req r) {
		JsonObject user = user(r);
		if (user == null)
			return em(404, "用户不存在");
		long uid = Store.num(user, "UserID");
		for (String f : csv(r.s("_Fields"))) {
			if (f.equalsIgnoreCase("UserFace") || f.equalsIgnoreCase("UserFacePicture")) {
				byte[] pic = base64(r.s(f));
				if (pic != null) {
					String name = f.equalsIgnoreCase("UserFace") ? "face.png" : "UserFacePicture.png";
					s.files.put("Uploads/UserFiles/" + uid + "/" + name, pic);
					user.addProperty("UserFace", r.base + "Uploads/UserFiles/" + uid + "/face.png");
				}
			} else if (r.has(f))
				setField(user, f, r.s(f));
		}
		if (!Store.str(user, "RealName").isEmpty() && s.find("lawyers", "UserID", uid) != null
				&& csvHas(r.s("_Fields").toLowerCase(), "realname"))
			s.find("lawyers", "UserID", uid).addProperty("FullName", Store.str(user, "RealName"));
		return em(200, "保存成功");
	}

	static byte[] base64(String v) {
		try {
			return v.length() == 0 ? null : Base64.getMimeDecoder().decode(v);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** writes value under the row's own spelling of the key; numbers stay numbers, dates become ms */
	static void setField(JsonObject row, String name, String value) {
		String key = Store.keyOf(row, name);
		JsonElement old = row.get(key);
		boolean text = old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isString();
		if (text && old.getAsString().matches("\\d{4}-\\d{2}-\\d{2}T.*"))
			value = value.replace(' ', 'T');
		else if (!text && value.matches("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}(:\\d{2})?)?")) {
			try {
				String v = value.replace('T', ' ');
				String f = v.length() == 10 ? "yyyy-MM-dd" : v.length() == 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
				row.addProperty(key, new java.text.SimpleDateFormat(f).parse(v).getTime());
				return;
			} catch (java.text.ParseException e) {
				// kept as text
			}
		}
		if (old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isNumber()) {
			try {
				double d = Double.parseDouble(value);
				if (d == Math.rint(d))
					row.addProperty(key, (long) d);
				else
					row.addProperty(key, d);
				return;
			} catch (NumberFormatException e) {
				// kept as text
			}
		}
		if (old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isBoolean())
			row.addProperty(key, truthy(value));
		else
			row.addProperty(key, value);
	}

	JsonObject setLawyer(Req r) {
		long uid = r.l("UserID", "userid");
		if (user(uid) == null)
			return em(404, "用户不存在");
		JsonObject l = s.find("lawyers", "UserID", uid);
		if (l == null) {
			l = new JsonObject();
			l.addProperty("UserID", uid);
			l.addProperty("BUserID", Store.num(user(uid), "BUserID"));
			l.addProperty("Status", 0);
			l.addProperty("ColumnIds", "");
			s.table("lawyers").add(l);
		}
		String fields = r.s("_Fields");
		if (fields.length() == 0)
			fields = "ColumnIds";
		for (String f : csv(fields)) {
			if (f.equalsIgnoreCase("UploadFile1") || f.equalsIgnoreCase("UploadFile2"))
				continue;
			if (r.has(f))
				setField(l, f, r.s(f));
		}
		String[][] pics = { { "UploadFile1", "QualificationsPicUrl", "qualifications.png" },
				{ "UploadFile2", "CertificatePicUrl", "certificate.png" } };
		for (String[] p : pics) {
			byte[] pic = base64(r.s(p[0]));
			if (pic != null) {
				s.files.put("Uploads/UserFiles/" + uid + "/" + p[2], pic);
				l.addProperty(p[1], r.base + "Uploads/UserFiles/" + uid + "/" + p[2]);
			}
		}
		return em(200, "保存成功");
	}

	JsonObject userMoney(Req r) {
		JsonObject user = user(r);
		JsonObject o = new JsonObject();
		o.addProperty("UserMoney", user == null ? -1 : Store.dbl(user, "UserMoney"));
		o.addProperty("voucherMoney", Store.dbl(user, "voucherMoney"));
		o.addProperty("voucherExpiryMoney", Store.dbl(user, "voucherExpiryMoney"));
		return o;
	}

	/** the advisor whose number (BUserID or UserID) the user typed or saved */
	JsonObject getAdvisor(Req r) {
		JsonObject adv = byAccount(r.s("userid"), "BUserID", "UserID");
		if (adv == null)
			return em(404, "服务专员编号不存在");
		JsonObject o = em(200, "");
		JsonObject res = new JsonObject();
		for (String f : csv(r.s("_fields").length() > 0 ? r.s("_fields") + ",UserID,BUserID,UserFace" : "UserID"))
			if (adv.has(Store.keyOf(adv, f)))
				res.add(Store.keyOf(adv, f), adv.get(Store.keyOf(adv, f)).deepCopy());
		o.add("result", res);
		return o;
	}

	JsonObject setAdvisor(Req r) {
		JsonObject user = user(r);
		if (user == null)
			return em(404, "用户不存在");
		JsonObject adv = byAccount(r.s("advisorid"), "BUserID", "UserID");
		if (adv == null || adv == user)
			return em(404, "服务专员编号不存在");
		user.addProperty("advisorid", Store.num(adv, "BUserID"));
		return em(200, "设置成功");
	}

	JsonObject changePassword(Req r) {
		JsonObject user = user(r);
		if (user == null)
			return em(404, "用户不存在");
		if (!Store.str(user, "Password").equals(r.s("OldPassword", "oldpassword")))
			return em(201, "原密码不正确");
		String pw = r.s("NewPassword", "password");
		if (pw.length() < 6)
			return em(201, "新密码至少6位");
		user.addProperty("Password", pw);
		return em(200, "密码修改成功");
	}

	JsonObject setDefTelephone(Req r) {
		JsonObject user = user(r);
		if (user == null)
			return em(404, "用户不存在");
		String tel = r.s("DefTelephone");
		user.addProperty("DefTelephone", tel);
		long uid = Store.num(user, "UserID");
		boolean known = false;
		for (JsonObject t : s.all("telephones", "UserID", uid))
			known |= Store.str(t, "Telephone").equals(tel);
		if (!known && tel.length() > 0) {
			JsonObject t = new JsonObject();
			t.addProperty("UserID", uid);
			t.addProperty("Telephone", tel);
			t.addProperty("Updated", now());
			s.insert("telephones", "TelID", t);
		}
		return em(200, "");
	}

	JsonArray checkCellPhone(Req r) {
		long uid = r.l("UserID");
		JsonArray a = new JsonArray();
		for (String phone : csv(r.s("CellPhone"))) {
			JsonObject u = s.find("users", "CellPhone", phone);
			JsonObject o = new JsonObject();
			o.addProperty("CellPhone", phone);
			o.addProperty("UserID", u == null ? 0 : Store.num(u, "UserID"));
			o.addProperty("Name", u == null ? "" : name(u));
			JsonObject f = u == null ? null : friendRow(uid, Store.num(u, "UserID"));
			o.addProperty("Status", u == null ? 2 : f != null && Store.num(f, "Status") == 2 ? 3 : 1);
			a.add(o);
		}
		return a;
	}

	static String name(JsonObject u) {
		String n = Store.str(u, "NickName");
		return n.length() > 0 ? n : Store.str(u, "RealName").length() > 0 ? Store.str(u, "RealName") : Store.str(u, "UserName");
	}

	// ---------- wallet and payment ----------

	/** the member discount: 0.9 while VIP, else the org's discount, else null */
	JsonElement discount(JsonObject user) {
		if (Store.num(user, "vipExpiry") > now())
			return new com.google.gson.JsonPrimitive(0.9);
		for (JsonObject m : s.all("orgmembers", "userid", Store.num(user, "UserID"))) {
			JsonObject org = s.find("orgs", "userid", Store.num(m, "orgid"));
			if (org != null)
				return org.get("discount").deepCopy();
		}
		return JsonNull.INSTANCE;
	}

	/** discount() as a rate: 1.0 where it gives none */
	double rate(JsonObject user) {
		JsonElement d = discount(user);
		return d.isJsonNull() ? 1.0 : d.getAsDouble();
	}

	JsonObject balance(Req r) {
		JsonObject user = user(r);
		if (user == null)
			return em(404, "用户不存在");
		JsonObject o = new JsonObject();
		o.addProperty("UserMoney", Store.dbl(user, "UserMoney"));
		JsonArray services = new JsonArray();
		for (JsonObject sv : s.all("services", "UserID", Store.num(user, "UserID")))
			if (Store.num(sv, "Balance") > 0)
				services.add(sv.deepCopy());
		o.add("Services", services);
		o.add("userdiscount", discount(user));
		return o;
	}

	JsonObject rechargeCard(Req r) {
		JsonObject user = user(r);
		if (user == null)
			return em(404, "用户不存在");
		JsonObject card = s.find("cards", "SN", r.s("SN").replace(" ", ""));
		if (card == null)
			return em(404, "充值卡号不存在");
		if (Store.bool(card, "used"))
			return em(201, "该充值卡已使用");
		double amount = Store.dbl(card, "amount");
		card.addProperty("used", true);
		card.addProperty("UserID", Store.num(user, "UserID"));
		card.addProperty("UsedTime", now());
		credit(user, amount, 0, "充值卡 " + Store.str(card, "SN"));
		return em(200, String.format("充值成功，%1$s 元已到账", fmt(amount)), 0, 0,
				fmt(Store.dbl(user, "UserMoney")));
	}

	static String fmt(double v) {
		return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(round2(v));
	}

	/** adds money to the balance and records a paid recharge */
	void credit(JsonObject user, double amount, int paymentType, String remarks) {
		user.addProperty("UserMoney", round2(Store.dbl(user, "UserMoney") + amount));
		JsonObject row = new JsonObject();
		row.addProperty("UserID", Store.num(user, "UserID"));
		row.addProperty("Amount", amount);
		row.addProperty("PaymentType", paymentType);
		row.addProperty("Remarks", remarks);
		row.addProperty("Status", 1);
		row.addProperty("Created", now());
		s.insert("recharges", "RechargeID", row);
		row.addProperty("OrderNum", "R" + Store.num(row, "RechargeID"));
	}

	JsonArray platforms(Req r, String use) {
		JsonArray a = new JsonArray();
		for (JsonObject p : s.rows("payplatforms")) {
			if (!Store.bool(p, use))
				continue;
			JsonObject o = p.deepCopy();
			o.remove("order");
			o.remove("recharge");
			int id = (int) Store.num(p, "id");
			o.addProperty("notify_url", r.base + "pay/notify?platform=" + id);
			if (id == 4)
				o.addProperty("callback_url", r.base + (use.equals("recharge")
						? "pay/recharge?userid={userid}&amount={amount}" : "pay/task?taskid={taskid}"));
			a.add(o);
		}
		return a;
	}

	JsonObject rechargeMethods(Req r) {
		if (user(r) == null)
			return fail(404, "请先登录");
		JsonObject o = ok(null);
		o.add("PaymentPlatform", platforms(r, "recharge"));
		o.addProperty("minPay", Store.dbl(app(), "minPay"));
		o.addProperty("discount", rate(user(r)));
		return o;
	}

	JsonObject makeRecharge(Req r) {
		JsonObject user = user(r);
		if (user == null)
			return em(404, "用户不存在");
		JsonObject row = new JsonObject();
		row.addProperty("UserID", Store.num(user, "UserID"));
		row.addProperty("Amount", 0);
		row.addProperty("PaymentType", r.i("PaymentType"));
		row.addProperty("Remarks", r.s("Remarks"));
		row.addProperty("Status", 0);
		row.addProperty("Created", now());
		s.insert("recharges", "RechargeID", row);
		String num = "R" + Store.num(row, "RechargeID");
		row.addProperty("OrderNum", num);
		return em(200, "", Store.num(row, "RechargeID"), 0, num);
	}

	JsonObject payMethods(Req r) {
		if (user(r) == null)
			return fail(404, "请先登录");
		JsonObject res = new JsonObject();
		res.add("PaymentPlatform", platforms(r, "order"));
		res.addProperty("discount", rate(user(r)));
		JsonObject o = ok(res);
		JsonObject apis = new JsonObject();
		apis.add("apiUri", api("post", r.base + "api/Task?method=doMake"));
		o.add("apis", apis);
		return o;
	}

	/** VIP purchase form for the generic pay screen (web bridge doPay) */
	JsonObject vipEntry(Req r) {
		JsonObject user = user(r);
		JsonObject o = new JsonObject();
		o.addProperty("error", 0);
		o.addProperty("message", "");
		o.addProperty("page_title", "开通会员");
		o.addProperty("title", "律伴会员");
		o.addProperty("subtitle", "会员咨询享9折优惠");
		o.addProperty("intro", "");
		JsonArray plans = copy(s.rows("vipplans"));
		long first = plans.size() > 0 ? Store.num(plans.get(0).getAsJsonObject(), "price") : 0;
		if (plans.size() > 0)
			plans.get(0).getAsJsonObject().addProperty("selected", true);
		o.addProperty("amount", first);
		o.addProperty("usermoney", user == null ? 0 : Math.round(Store.dbl(user, "UserMoney") * 100));
		o.addProperty("discount", rate(user));
		o.addProperty("need_login", true);
		o.add("PaymentPlatform", platforms(r, "order"));
		JsonObject field = new JsonObject();
		field.addProperty("type", "radio");
		field.addProperty("name", "months");
		field.addProperty("title", "开通时长");
		field.addProperty("subtitle", "");
		field.addProperty("value", plans.size() > 0 ? Store.str(plans.get(0).getAsJsonObject(), "value") : "");
		field.addProperty("price", first);
		field.add("options", plans);
		JsonArray data = new JsonArray();
		data.add(field);
		JsonObject input = new JsonObject();
		input.addProperty("type", "input");
		input.addProperty("name", "referrer");
		input.addProperty("title", "推荐人");
		input.addProperty("subtitle", "选填，推荐人手机号");
		input.addProperty("value", "");
		data.add(input);
		JsonObject order = new JsonObject();
		order.addProperty("api", r.base + "api/vip?method=dopay");
		order.add("data", data);
		o.add("order", order);
		JsonObject success = new JsonObject();
		success.addProperty("type", "openurl");
		success.addProperty("url", r.base + "Client/vip?userid=" + r.l("userid"));
		o.add("onsuccess", success);
		o.addProperty("version", "1");
		return o;
	}

	JsonObject vipPay(Req r) {
		JsonObject user = user(r);
		JsonObject plan = s.find("vipplans", "value", r.s("months"));
		JsonObject o = new JsonObject();
		if (user == null || plan == null) {
			o.addProperty("error", 1);
			o.addProperty("message", user == null ? "请先登录" : "请选择开通时长");
			return o;
		}
		long fen = Store.num(plan, "price");
		JsonObject row = new JsonObject();
		row.addProperty("UserID", Store.num(user, "UserID"));
		row.addProperty("months", r.i("months"));
		row.addProperty("referrer", r.s("referrer"));
		row.addProperty("amount", fen);
		row.addProperty("payment_type", r.i("payment_type"));
		row.addProperty("status", 0);
		row.addProperty("Created", now());
		s.insert("vipOrders", "id", row);
		String num = "V" + Store.num(row, "id");
		o.addProperty("error", 0);
		o.addProperty("goods_name", "律伴会员" + Store.str(plan, "title"));
		o.addProperty("order_num", num);
		o.addProperty("notify_url", r.base + "pay/notify?platform=" + r.i("payment_type"));
		o.addProperty("return_url", r.base + "Client/vip?userid=" + Store.num(user, "UserID"));
		o.addProperty("amount", fen);
		if (r.i("payment_type") == 1) {
			if (Store.dbl(user, "UserMoney") * 100 < fen) {
				o.addProperty("status", 0);
				o.addProperty("message", "账户余额不足，请先充值");
				return o;
			}
			user.addProperty("UserMoney", round2(Store.dbl(user, "UserMoney") - fen / 100.0));
			long from = Math.max(now(), Store.num(user, "vipExpiry"));
			user.addProperty("vipExpiry", from + r.i("months") * 30L * 24 * 3600 * 1000);
			row.addProperty("status", PAID);
			o.addProperty("status", PAID);
			o.addProperty("message", "支付成功");
		} else {
			o.addProperty("status", 0);
			o.addProperty("message", "");
		}
		return o;
	}

	// ---------- orders ----------

	JsonObject service(JsonObject user, int typeId) {
		for (JsonObject sv : s.all("services", "UserID", Store.num(user, "UserID")))
			if (Store.num(sv, "ServiceType") == typeId && Store.num(sv, "Balance") > 0)
				return sv;
		return null;
	}

	long serviceBalance(JsonObject user, int typeId) {
		long n = 0;
		for (JsonObject sv : s.all("services", "UserID", Store.num(user, "UserID")))
			if (Store.num(sv, "ServiceType") == typeId)
				n += Store.num(sv, "Balance");
		return n;
	}

	static int typeOf(Req r) {
		int t = r.i("typeid", "TypeID");
		if (t > 0)
			return t;
		return r.i("orderType") == 1 || r.s("method").equalsIgnoreCase("getFreeOrderStatus") ? 14 : 2;
	}

	JsonObject orderEntry(Req r) {
		JsonObject user = user(r);
		if (user == null)
			return em(404, "请先登录");
		long lawyerId = r.l("ownerLawyerID", "LawyerID");
		JsonObject lawyer = lawyerId > 0 ? s.find("lawyers", "UserID", lawyerId) : null;
		if (lawyerId > 0 && lawyer == null)
			return em(404, "律师不存在");
		int typeId = typeOf(r);
		JsonObject st = s.find("servicetypes", "TypeID", typeId);
		if (st == null)
			return em(404, "服务类型不存在");
		double price = Store.dbl(st, "Price");
		long free = typeId == 14 ? Store.num(user, "freeOrderBanlance") : 0;
		JsonObject o = em(200, "");
		o.addProperty("price", price);
		o.addProperty("freeOrderBanlance", free);
		String who = lawyer == null ? "律师" : Store.str(lawyer, "FullName") + "律师";
		o.addProperty("tips", typeId == 14 ? "描述您的问题，" + who + "将尽快解答" : Store.str(st, "Intro"));
		o.addProperty("attachtips", "请留下您的联系电话，方便律师与您联系");
		o.addProperty("vipurl", r.base + "vip/buy/?userid=" + Store.num(user, "UserID"));
		o.addProperty("viptips", "开通会员，咨询享9折优惠");
		JsonArray prices = new JsonArray();
		if (typeId == 14) {
			if (free > 0)
				prices.add(price(14, "免费咨询", "剩余" + free + "次", true, free, 0, 0));
			prices.add(price(14, "心意咨询", "为律师送上心意，优先解答", free < 1, 0, 0, price));
			long n = serviceBalance(user, 14);
			if (n > 0)
				prices.add(price(14, "心意咨询", "套餐剩余" + n + "次", false, n, 2, price));
		} else {
			long n = serviceBalance(user, typeId);
			prices.add(price(typeId, Store.str(st, "Name"), n > 0 ? "套餐剩余" + n + "次" : Store.str(st, "Intro"), true, n,
					n > 0 ? 2 : 0, price));
		}
		o.add("prices", prices);
		o.add("privileges", copy(s.rows("privileges")));
		JsonArray packs = new JsonArray();
		for (JsonObject p : s.all("activityproducts", "typeid", typeId))
			packs.add(p.deepCopy());
		o.add("activityproducts", packs);
		return o;
	}

	static JsonObject price(int typeId, String title, String tips, boolean selected, long balance, int paymentType,
			double price) {
		JsonObject o = new JsonObject();
		o.addProperty("typeid", typeId);
		o.addProperty("title", title);
		o.addProperty("tips", tips);
		o.addProperty("selected", selected);
		o.addProperty("balance", balance);
		o.addProperty("PaymentType", paymentType);
		o.addProperty("price", price);
		return o;
	}

	/** doMake (the form's fields) or doAdd (the old form: the service type's price from the balance) */
	JsonObject doMake(Req r, boolean add) {
		JsonObject user = user(r);
		if (user == null)
			return em(404, "请先登录");
		int typeId = r.i("TaskType", "TypeID", "typeid");
		long productId = r.l("ProductID");
		JsonObject product = productId > 0 ? s.find("products", "ProductID", productId) : null;
		if (productId > 0 && product == null)
			return em(404, "产品不存在");
		long lawyerId = r.l("OwnerLawyerID", "ownerLawyer.userBase.userid", "LawyerID");
		if (lawyerId < 1 && product != null)
			lawyerId = Store.num(product, "UserID");
		JsonObject lawyer = lawyerId > 0 ? s.find("lawyers", "UserID", lawyerId) : null;
		if (lawyerId > 0 && lawyer == null)
			return em(404, "律师不存在");
		if (r.s("Descriptions").length() == 0 && product == null)
			return em(201, "请描述您的问题");
		JsonObject st = s.find("servicetypes", "TypeID", typeId);
		double total = add ? Store.dbl(st, "Price") : r.d("Total") > 0 ? r.d("Total") : r.d("Price");
		int pay = add ? 1 : r.i("PaymentType");
		int orderType = r.i("orderType");
		if (orderType == 0)
			orderType = product != null ? 4 : typeId == 14 ? 1 : 2;
		boolean paid = false;
		if (total <= 0) {
			if (typeId == 14) {
				long free = Store.num(user, "freeOrderBanlance");
				if (free < 1)
					return em(201, "免费咨询次数已用完");
				user.addProperty("freeOrderBanlance", free - 1);
			}
			paid = true;
		} else if (pay == 2 || pay == 10) {
			JsonObject sv = service(user, typeId);
			if (sv == null)
				return em(201, "套餐剩余次数不足");
			sv.addProperty("Balance", Store.num(sv, "Balance") - 1);
			paid = true;
		} else if (pay == 1) {
			if (Store.dbl(user, "UserMoney") < total) {
				JsonObject o = em(201, "账户余额不足，请先充值");
				o.addProperty("SubCode", 1);
				return o;
			}
			user.addProperty("UserMoney", round2(Store.dbl(user, "UserMoney") - total));
			paid = true;
		}
		JsonObject t = new JsonObject();
		t.addProperty("UserID", Store.num(user, "UserID"));
		t.addProperty("TaskType", typeId);
		t.addProperty("orderType", orderType);
		t.addProperty("Kind", r.i("Kind"));
		String name = r.s("TaskName");
		t.addProperty("TaskName", name.length() > 0 ? name
				: product != null ? Store.str(product, "ProductName") : Store.str(st, "Name"));
		long col = r.l("ColumnID");
		t.addProperty("ColumnID", col);
		t.addProperty("ColumnName", r.s("ColumnName").length() > 0 ? r.s("ColumnName") : columnTitle(col));
		t.addProperty("PushRegionID", r.l("PushRegionID"));
		t.addProperty("CompanyRegionName", r.s("CompanyRegionName"));
		t.addProperty("CompanyName", r.s("CompanyName"));
		t.addProperty("Descriptions", r.s("Descriptions"));
		String tel = r.s("Telephone", "TelephoneAttach");
		t.addProperty("Telephone", tel.length() > 0 ? tel : Store.str(user, "CellPhone"));
		t.addProperty("TelephoneAttach", r.s("TelephoneAttach"));
		t.addProperty("Email", r.s("Email"));
		t.addProperty("ProductID", productId);
		t.addProperty("ProductName", Store.str(product, "ProductName"));
		t.addProperty("serviceType", r.l("serviceType"));
		t.addProperty("Price", add ? total : r.d("Price"));
		t.addProperty("Total", total);
		t.addProperty("discount", r.d("discount") > 0 ? r.d("discount") : 1);
		t.addProperty("PaymentType", pay);
		t.addProperty("ParentID", r.l("ParentID"));
		t.addProperty("ActivityProductID", r.l("ActivityProductID"));
		long privilege = 0;
		for (JsonObject item : s.rows("privileges"))
			if (truthy(r.p.get(Store.str(item, "key"))))
				privilege |= Store.num(item, "keyvalue");
		t.addProperty("Privilege", privilege);
		t.addProperty("Status", 2 | (paid ? PAID : 0));
		t.addProperty("OwnerLawyerID", 0);
		t.addProperty("FullName", "");
		t.addProperty("LawTelephone", "");
		t.addProperty("LawFirmID", 0);
		t.addProperty("LawFirmName", "");
		if (lawyer != null)
			setLawyer(t, lawyer);
		t.addProperty("Rating", 0);
		t.addProperty("RatingRemark", "");
		t.addProperty("Service1", 0);
		t.addProperty("Service2", typeId == 2 || typeId == 3 || typeId == 12 ? Store.num(app(), "telCalls") : 0);
		t.addProperty("Service3", 0);
		t.addProperty("CurrentSubTask", 0);
		t.addProperty("freeTag", total <= 0 ? 1 : 0);
		t.addProperty("UserNewMsg", 0);
		t.addProperty("LawyerNewMsg", 0);
		t.addProperty("Hits", 0);
		t.addProperty("Created", now());
		t.addProperty("Updated", now());
		s.insert("tasks", "TaskID", t);
		long id = Store.num(t, "TaskID");
		t.addProperty("OrderNum", Store.date(now(), "yyyyMMdd") + String.format("%06d", id));
		if (product != null)
			product.addProperty("OrdersCount", Store.num(product, "OrdersCount") + 1);
		log(t, "订单已提交");
		if (paid) {
			log(t, total > 0 ? "订单已支付 ￥" + fmt(total) : "订单已生效");
			credit(t);
		}
		return em(200, "提交成功", id, Store.num(t, "Status"), Store.str(t, "OrderNum"));
	}

	/** a paid order that bought a package (ActivityProductID): its uses become a service row of the package's type */
	void credit(JsonObject t) {
		JsonObject pack = s.find("activityproducts", "id", Store.num(t, "ActivityProductID"));
		if (pack == null)
			return;
		JsonObject sv = new JsonObject();
		sv.addProperty("UserID", Store.num(t, "UserID"));
		sv.addProperty("TaskID", Store.num(t, "TaskID"));
		sv.addProperty("ServiceType", Store.num(pack, "typeid"));
		sv.addProperty("ProductID", 0);
		sv.addProperty("Balance", Store.num(pack, "count"));
		sv.addProperty("Created", now());
		s.insert("services", "ServiceID", sv);
	}

	void setLawyer(JsonObject t, JsonObject lawyer) {
		JsonObject lu = user(Store.num(lawyer, "UserID"));
		t.addProperty("OwnerLawyerID", Store.num(lawyer, "UserID"));
		t.addProperty("FullName", Store.str(lawyer, "FullName"));
		t.addProperty("LawTelephone", Store.str(lu, "CellPhone"));
		t.addProperty("LawFirmID", Store.num(lawyer, "LawFirmID"));
		t.addProperty("LawFirmName", Store.str(lawyer, "LawFirmName"));
	}

	void log(JsonObject task, String body) {
		JsonObject l = new JsonObject();
		l.addProperty("TaskID", Store.num(task, "TaskID"));
		l.addProperty("LogType", 1);
		l.addProperty("Body", body);
		l.addProperty("Created", now());
		s.insert("tasklogs", "LogID", l);
		task.addProperty("Updated", now());
	}

	/** orderType: 0 all, n > 0 that type, -n the types whose bit (1 << type) is set in n */
	static boolean typeMatch(long orderType, long filter) {
		if (filter == 0)
			return true;
		return filter > 0 ? orderType == filter : orderType >= 0 && orderType < 31 && ((-filter) & (1L << orderType)) != 0;
	}

	JsonObject tasks(Req r) {
		long uid = r.l("UserID", "userid"), lawyerId = r.l("LawyerID", "OwnerLawyerID");
		long filter = r.l("orderType");
		int history = r.has("IsHistory") ? r.i("IsHistory") : -1;
		long status = r.l("Status");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject t : s.rows("tasks")) {
			long st = Store.num(t, "Status");
			if ((st & 1) != 0)
				continue;
			if (lawyerId > 0 ? Store.num(t, "OwnerLawyerID") != lawyerId : Store.num(t, "UserID") != uid)
				continue;
			if (!typeMatch(Store.num(t, "orderType"), filter))
				continue;
			if (history == 0 && (st & ACTIVE) == 0 || history == 1 && (st & (32 | 64)) == 0)
				continue;
			if (status > 0 && (st & status) == 0)
				continue;
			rows.add(t);
		}
		// paged in the order the app reads its local copy (bll.Task: Updated, then the newer id)
		boolean asc = r.s("order").equalsIgnoreCase("asc") || truthy(r.s("Ascending"));
		sortBy(rows, "TaskID", asc);
		sortBy(rows, "Updated", asc);
		int size = r.i("rows", "PageSize", "pagesize");
		JsonObject o = page(rows, r.i("page", "Page", "CurrentPage"), size > 0 ? size : 10);
		o.add("Model", copy(s.rows("privileges")));
		JsonObject param = new JsonObject();
		param.addProperty("attachtips", "");
		param.addProperty("showhits", true);
		o.add("Param", param);
		return o;
	}

	JsonObject task(Req r) {
		long id = r.l("TaskID", "taskid");
		JsonObject t = s.find("tasks", "TaskID", id);
		long uid = r.l("UserID", "userid");
		if (t == null || (Store.num(t, "Status") & 1) != 0
				|| uid > 0 && Store.num(t, "UserID") != uid && Store.num(t, "OwnerLawyerID") != uid)
			return em(404, "订单不存在");
		JsonObject o = t.deepCopy();
		if (truthy(r.s("ismsgs")))
			o.add("taskmsgs", taskMessages(id));
		return o;
	}

	JsonObject logs(Req r) {
		List<JsonObject> rows = s.all("tasklogs", "TaskID", r.l("TaskID", "taskid"));
		sortBy(rows, "LogID", !r.s("order").equalsIgnoreCase("desc"));
		return page(rows, r.i("page", "Page"), r.i("rows"));
	}

	JsonObject ownTask(Req r) {
		JsonObject t = s.find("tasks", "TaskID", r.l("TaskID", "taskid"));
		long uid = r.l("UserID", "userid");
		return t != null && (uid < 1 || Store.num(t, "UserID") == uid) ? t : null;
	}

	JsonObject setService2(Req r) {
		JsonObject t = ownTask(r);
		if (t == null)
			return em(404, "订单不存在");
		long n = Store.num(t, "Service2");
		if ((Store.num(t, "Status") & (32 | 64)) != 0 || n < 1)
			return em(201, "通话次数已用完");
		t.addProperty("Service2", n - 1);
		log(t, "用户拨打了律师电话，剩余" + (n - 1) + "次");
		return em(200, "", 0, n - 1, "");
	}

	JsonObject setPrivilege(Req r) {
		JsonObject t = ownTask(r);
		if (t == null)
			return em(404, "订单不存在");
		long privilege = 0;
		for (JsonObject item : s.rows("privileges"))
			if (truthy(r.p.get(Store.str(item, "key"))))
				privilege |= Store.num(item, "keyvalue");
		t.addProperty("Privilege", privilege);
		log(t, "用户修改了隐私设置");
		JsonObject o = em(200, "设置成功");
		JsonObject model = new JsonObject();
		model.addProperty("Privilege", privilege);
		o.add("Model", model);
		return o;
	}

	JsonObject confirm(Req r) {
		JsonObject t = ownTask(r);
		if (t == null)
			return em(404, "订单不存在");
		long st = Store.num(t, "Status");
		if ((st & (4 | 8 | 16)) == 0)
			return em(201, "律师尚未受理，不能确认完成");
		double rating = r.d("rating", "Rating");
		if (rating < 1 || rating > 5)
			rating = 0;
		st = (st & ~(ACTIVE | 256)) | 32 | (rating > 0 ? 0x2000 : 0);
		t.addProperty("Status", st);
		t.addProperty("Rating", rating);
		t.addProperty("RatingRemark", r.s("RatingRemark", "comment"));
		t.addProperty("ConfirmTime", now());
		if (!t.has("CompleteTime"))
			t.addProperty("CompleteTime", now());
		JsonObject l = s.find("lawyers", "UserID", Store.num(t, "OwnerLawyerID"));
		if (l != null)
			l.addProperty("TaskCount", Store.num(l, "TaskCount") + 1);
		log(t, "用户已确认完成" + (rating > 0 ? "，评分" + fmt(rating) : ""));
		return em(200, "确认成功", st, st, "");
	}

	JsonObject rating(Req r) {
		JsonObject t = ownTask(r);
		if (t == null)
			return em(404, "订单不存在");
		long st = Store.num(t, "Status");
		double rating = r.d("Rating", "rating");
		if ((st & 32) == 0 || rating < 1 || rating > 5)
			return em(201, "当前订单不能评价");
		st |= 0x2000;
		t.addProperty("Status", st);
		t.addProperty("Rating", rating);
		if (r.has("RatingRemark"))
			t.addProperty("RatingRemark", r.s("RatingRemark"));
		log(t, "用户评价了本次服务，评分" + fmt(rating));
		return em(200, "评价成功", st, st, "");
	}

	JsonObject setTimeout(Req r) {
		JsonObject t = ownTask(r);
		if (t == null)
			return em(404, "订单不存在");
		long st = Store.num(t, "Status");
		if ((st & (32 | 64)) != 0)
			return em(201, "订单已结束");
		if (r.i("action") == 1) {
			st = 2 | (st & PAID);
			t.addProperty("OwnerLawyerID", 0);
			t.addProperty("FullName", "");
			t.addProperty("LawTelephone", "");
			log(t, "用户选择更换律师，订单重新推送");
		} else {
			refund(t);
			st = 64 | (st & PAID);
			log(t, "订单已取消");
		}
		t.addProperty("Status", st);
		return em(200, "", st, st, "");
	}

	/** gives back what a paid order took: the free count, a prepaid service, or the balance */
	void refund(JsonObject t) {
		if ((Store.num(t, "Status") & PAID) == 0)
			return;
		JsonObject user = user(Store.num(t, "UserID"));
		double total = Store.dbl(t, "Total");
		int pay = (int) Store.num(t, "PaymentType");
		if (total <= 0) {
			if (Store.num(t, "TaskType") == 14)
				user.addProperty("freeOrderBanlance", Store.num(user, "freeOrderBanlance") + 1);
		} else if (pay == 2 || pay == 10) {
			for (JsonObject sv : s.all("services", "UserID", Store.num(user, "UserID")))
				if (Store.num(sv, "ServiceType") == Store.num(t, "TaskType")) {
					sv.addProperty("Balance", Store.num(sv, "Balance") + 1);
					break;
				}
		} else
			user.addProperty("UserMoney", round2(Store.dbl(user, "UserMoney") + total));
	}

	/** a lawyer's step on an order: accept, process, finish, timeout; tells the user by a 1202 message */
	JsonObject lawyerAction(long taskId, String action, long lawyerId) {
		JsonObject t = s.find("tasks", "TaskID", taskId);
		if (t == null)
			return em(404, "订单不存在");
		long st = Store.num(t, "Status");
		if ((st & (32 | 64)) != 0)
			return em(201, "订单已结束");
		JsonObject data = new JsonObject();
		if (action.equals("accept")) {
			if (lawyerId < 1)
				lawyerId = Store.num(t, "OwnerLawyerID");
			JsonObject lawyer = s.find("lawyers", "UserID", lawyerId);
			if (lawyer == null)
				lawyer = s.rows("lawyers").get(0);
			setLawyer(t, lawyer);
			st = (st & ~(2 | 256)) | 4;
			t.addProperty("AcceptTime", now());
			log(t, Store.str(lawyer, "FullName") + "律师已受理您的咨询");
			data.addProperty("MsgType", 3007);
			data.addProperty("AcceptTime", now());
			data.addProperty("OwnerLawyerID", Store.num(lawyer, "UserID"));
			data.addProperty("LawTelephone", Store.str(t, "LawTelephone"));
			data.addProperty("LawyerName", Store.str(lawyer, "FullName"));
		} else if (action.equals("process")) {
			st = (st & ~(2 | 256)) | 8;
			t.addProperty("TaskBeginTime", now());
			log(t, "律师正在处理您的咨询");
		} else if (action.equals("finish")) {
			st = (st & ~(2 | 8 | 256)) | 16;
			t.addProperty("CompleteTime", now());
			log(t, "律师已处理完毕，请确认");
		} else if (action.equals("timeout")) {
			st |= 256;
			log(t, "订单超时未处理");
		} else
			return em(400, "未知操作");
		t.addProperty("Status", st);
		data.addProperty("Status", st);
		message(Store.num(t, "OwnerLawyerID"), Store.num(t, "UserID"), taskId, 1, 1202, "订单状态", "订单状态已更新", data)
				.addProperty("ItemID", taskId);
		return em(200, "", st, st, "");
	}

	JsonObject ratings(Req r) {
		long lawyerId = r.l("LawyerID"), productId = r.l("ProductID");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject t : s.rows("tasks")) {
			long st = Store.num(t, "Status");
			if ((st & 32) == 0 || (st & 0x2000) == 0)
				continue;
			if (lawyerId > 0 && Store.num(t, "OwnerLawyerID") != lawyerId || productId > 0 && Store.num(t, "ProductID") != productId)
				continue;
			JsonObject u = user(Store.num(t, "UserID"));
			JsonObject o = new JsonObject();
			o.addProperty("TaskID", Store.num(t, "TaskID"));
			o.addProperty("UserID", Store.num(t, "UserID"));
			o.addProperty("NickName", Store.str(u, "NickName"));
			o.addProperty("RealName", Store.str(u, "RealName"));
			o.addProperty("Rating", Store.dbl(t, "Rating"));
			o.addProperty("RatingRemark", Store.str(t, "RatingRemark"));
			o.addProperty("ConfirmTime", Store.date(Store.num(t, "ConfirmTime"), "yyyy-MM-dd HH:mm"));
			o.addProperty("ProductName", Store.str(t, "ProductName"));
			o.addProperty("sortKey", Store.num(t, "ConfirmTime"));
			rows.add(o);
		}
		sortBy(rows, "sortKey", false);
		int size = r.i("rows");
		return page(rows, 1, size > 0 ? size : 5);
	}

	JsonObject taskStat(Req r) {
		long lawyerId = r.l("LawyerID");
		int[] bits = { 2, 4, 8, 16, 32, 64 };
		JsonObject o = new JsonObject();
		for (int b : bits) {
			int n = 0;
			for (JsonObject t : s.all("tasks", "OwnerLawyerID", lawyerId))
				if ((Store.num(t, "Status") & b) != 0)
					n++;
			o.addProperty("Status" + b, n);
		}
		return o;
	}

	JsonObject readMark(Req r) {
		JsonObject t = s.find("tasks", "TaskID", r.l("taskid", "TaskID"));
		if (t == null)
			return em(404, "订单不存在");
		t.addProperty(r.i("userRole") == 21 ? "LawyerNewMsg" : "UserNewMsg", 0);
		return em(200, "");
	}

	// ---------- messages and friends ----------

	/** stores a message with the next MessageID */
	JsonObject message(long from, long to, long groupId, int dataType, int msgType, String title, String body,
			JsonObject data) {
		JsonObject m = new JsonObject();
		m.addProperty("MsgID", 0);
		m.addProperty("FromUserID", from);
		m.addProperty("FromUserName", from > 0 ? name(user(from)) : "系统消息");
		m.addProperty("ToUserID", to);
		m.addProperty("ToUserName", to > 0 ? name(user(to)) : "");
		m.addProperty("GroupID", groupId);
		m.addProperty("ItemID", 0);
		m.addProperty("DataType", dataType);
		m.addProperty("MsgType", msgType);
		m.addProperty("Title", title);
		m.addProperty("Body", body);
		m.add("Data", data == null ? new JsonObject() : data);
		m.addProperty("Status", 0);
		m.addProperty("FilePath", "");
		m.addProperty("FileKey", "");
		m.addProperty("IsFirstMsg", false);
		m.addProperty("Created", now());
		JsonObject t = dataType == 1 && msgType != 1202 ? s.find("tasks", "TaskID", groupId) : null;
		if (t != null) {
			String counter = Store.num(t, "UserID") == to ? "UserNewMsg" : "LawyerNewMsg";
			t.addProperty(counter, Store.num(t, counter) + 1);
		}
		return s.insert("messages", "MessageID", m);
	}

	JsonArray newMessages(Req r) {
		long uid = r.l("userid", "UserID"), index = r.l("msgindex");
		int size = r.i("pagesize");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject m : s.rows("messages"))
			if (Store.num(m, "MessageID") > index && (Store.num(m, "ToUserID") == uid
					|| Store.num(m, "ToUserID") == 0 && Store.num(m, "DataType") == 4))
				rows.add(m);
		sortBy(rows, "MessageID", true);
		JsonArray a = new JsonArray();
		for (int i = 0; i < rows.size() && i < (size > 0 ? size : 10); i++)
			a.add(rows.get(i).deepCopy());
		return a;
	}

	JsonArray taskMessages(long taskId) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject m : s.all("messages", "GroupID", taskId))
			if (Store.num(m, "MsgType") != 1202)
				rows.add(m);
		sortBy(rows, "MessageID", true);
		return copy(rows);
	}

	JsonObject send(Req r) {
		long from = r.l("FromUserID");
		if (user(from) == null)
			return em(404, "请先登录");
		long group = r.l("GroupID"), to = r.l("ToUserID");
		int dataType = r.i("DataType");
		JsonObject t = group > 0 ? s.find("tasks", "TaskID", group) : null;
		if (t != null && Store.num(t, "UserID") != from && Store.num(t, "OwnerLawyerID") != from)
			t = null;
		if (t != null) {
			dataType = 1;
			boolean fromUser = Store.num(t, "UserID") == from;
			if (to < 1)
				to = fromUser ? Store.num(t, "OwnerLawyerID") : Store.num(t, "UserID");
		} else if (user(to) == null)
			return em(404, "对方不存在");
		JsonObject data = null;
		try {
			JsonElement e = JsonParser.parseString(r.s("Data"));
			data = e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			data = null;
		}
		JsonObject m = message(from, to, group, dataType > 0 ? dataType : 2, r.i("MsgType"), r.s("Title"), r.s("Body"), data);
		m.addProperty("MsgID", r.l("MsgID"));
		m.addProperty("ItemID", r.l("ItemID"));
		m.addProperty("FileKey", r.s("FileKey"));
		m.addProperty("FilePath", r.s("FilePath"));
		if (r.s("FromUserName").length() > 0)
			m.addProperty("FromUserName", r.s("FromUserName"));
		JsonObject o = em(200, "发送成功", Store.num(m, "MessageID"), 0, String.valueOf(Store.num(m, "MessageID")));
		o.addProperty("SubMessage", String.valueOf(Store.num(m, "Created")));
		return o;
	}

	JsonObject answer(Req r) {
		JsonObject a = new JsonObject();
		a.addProperty("MessageID", r.l("MessageID"));
		a.addProperty("UserID", r.l("UserID"));
		a.addProperty("Value", r.s("Value"));
		a.addProperty("Created", now());
		s.table("answers").add(a);
		return em(200, "");
	}

	JsonObject searchUser(Req r) {
		String key = r.s("Keyword");
		JsonObject u = key.length() == 0 ? null : byAccount(key);
		if (u == null)
			return em(404, "没有找到该用户");
		return u(u);
	}

	JsonObject friendRow(long a, long b) {
		for (JsonObject f : s.rows("friends"))
			if (Store.num(f, "UserID") == a && Store.num(f, "PeerUserID") == b
					|| Store.num(f, "UserID") == b && Store.num(f, "PeerUserID") == a)
				return f;
		return null;
	}

	JsonArray friends(Req r) {
		long uid = r.l("UserID", "userid");
		JsonArray a = new JsonArray();
		for (JsonObject f : s.rows("friends")) {
			long x = Store.num(f, "UserID"), y = Store.num(f, "PeerUserID");
			if (x != uid && y != uid)
				continue;
			JsonObject o = f.deepCopy();
			if (Store.num(f, "Status") == 2 && y == uid) {
				o.addProperty("UserID", uid);
				o.addProperty("PeerUserID", x);
			}
			o.addProperty("NickName", name(user(Store.num(o, "UserID") == uid ? Store.num(o, "PeerUserID") : Store.num(o, "UserID"))));
			a.add(o);
		}
		return a;
	}

	JsonObject friendAction(Req r, int status, int msgType, String text) {
		long uid = r.l("UserID"), peer = r.l("PeerUserID");
		if (user(uid) == null || user(peer) == null || uid == peer)
			return em(404, "用户不存在");
		JsonObject f = friendRow(uid, peer);
		if (status == 1) {
			if (f != null && Store.num(f, "Status") == 2)
				return em(201, "已经是好友");
			if (f != null)
				s.remove("friends", f);
			f = new JsonObject();
			f.addProperty("UserID", uid);
			f.addProperty("PeerUserID", peer);
			f.addProperty("Created", now());
			s.insert("friends", "FriendID", f);
		} else if (f == null || Store.num(f, "Status") != 1)
			return em(404, "没有待处理的好友请求");
		f.addProperty("Status", status);
		f.addProperty("Updated", now());
		JsonObject data = new JsonObject();
		data.addProperty("FriendID", Store.num(f, "FriendID"));
		data.addProperty("UserID", Store.num(f, "UserID"));
		data.addProperty("PeerUserID", Store.num(f, "PeerUserID"));
		message(uid, peer, 0, 3, msgType, "好友", status == 1 ? name(user(uid)) + "请求添加您为好友" : text, data);
		return em(200, text, Store.num(f, "FriendID"), status, "");
	}

	JsonObject deleteFriend(Req r) {
		JsonObject f = friendRow(r.l("UserID"), r.l("PeerUserID"));
		if (f == null)
			return em(404, "好友不存在");
		s.remove("friends", f);
		return em(200, "已删除");
	}

	// ---------- lawyers and products ----------

	static long province(long region) {
		return region / 10000 * 10000;
	}

	static boolean regionMatch(long lawyerRegion, long region) {
		return region <= 0 || lawyerRegion == region || province(lawyerRegion) == region;
	}

	/** a law column, a product column (its law columns or the lawyer's products in it) or a service type (any) */
	boolean columnMatch(JsonObject l, long id) {
		if (id <= 0 || s.find("servicetypes", "TypeID", id) != null)
			return true;
		String ids = Store.str(l, "ColumnIds");
		if (csvHas(ids, String.valueOf(id)))
			return true;
		JsonObject pc = s.find("productcolumns", "ColumnID", id);
		if (pc == null)
			return false;
		for (String c : csv(Store.str(pc, "SearchLawColumnIds")))
			if (csvHas(ids, c))
				return true;
		for (JsonObject p : s.all("products", "UserID", Store.num(l, "UserID")))
			if (Store.num(p, "ColumnID") == id)
				return true;
		return false;
	}

	JsonObject searchLawyers(Req r) {
		String kw = r.s("keywords", "Keyword1");
		long workAge = r.l("IntKeyword1"), level = r.l("IntKeyword2"), col = r.l("IntKeyword3"),
				tag = r.l("ActivityTag", "IntKeyword4"), region = r.l("RegionID");
		String cols = r.s("ColumnIds");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject l : s.rows("lawyers")) {
			if ((Store.num(l, "Status") & 4) == 0)
				continue;
			if (kw.length() > 0 && !(Store.str(l, "FullName") + Store.str(l, "LawFirmName") + Store.str(l, "RegionName")
					+ Store.str(l, "Description")).contains(kw))
				continue;
			if (workAge > 0 && Store.num(l, "WorkAge") != workAge || level > 0 && Store.num(l, "LawyerLevel") != level)
				continue;
			if (tag > 0 && (Store.num(l, "ActivityTag") & tag) == 0 || !regionMatch(Store.num(l, "RegionID"), region))
				continue;
			if (!columnMatch(l, col))
				continue;
			boolean hit = true;
			for (String c : csv(cols))
				if (!c.equals("0") && !csvHas(Store.str(l, "ColumnIds"), c))
					hit = false;
			if (hit)
				rows.add(lawyerRow(l));
		}
		sortBy(rows, "TaskCount", false);
		int size = r.i("PageSize");
		return page(rows, r.i("Page", "CurrentPage"), size > 0 ? size : 20);
	}

	JsonObject lawyerInfo(Req r) {
		long uid = r.l("userid", "UserID");
		JsonObject user = user(uid);
		JsonObject o = new JsonObject();
		if (user == null) {
			JsonObject none = new JsonObject();
			none.addProperty("UserID", 0);
			o.add("UserInfo", none);
			return o;
		}
		o.add("UserInfo", u(user));
		JsonObject l = s.find("lawyers", "UserID", uid);
		if (l != null) {
			o.add("Lawyer", lawyerRow(l));
			JsonArray products = new JsonArray();
			for (JsonObject p : s.all("products", "UserID", uid))
				if ((Store.num(p, "Status") & 4) != 0)
					products.add(productRow(p));
			o.add("Products", products);
		}
		JsonObject custom = new JsonObject();
		custom.addProperty("showCert", l != null && (Store.num(l, "Status") & 4) != 0);
		o.add("custom", custom);
		return o;
	}

	JsonObject recommend() {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject l : s.rows("lawyers"))
			if ((Store.num(l, "Status") & 4) != 0)
				rows.add(l);
		sortBy(rows, "PRValue", false);
		JsonArray a = new JsonArray();
		for (int i = 0; i < rows.size() && i < 5; i++) {
			JsonObject l = rows.get(i), o = new JsonObject();
			o.addProperty("UserID", Store.num(l, "UserID"));
			o.addProperty("DispUserID", Store.num(l, "BUserID"));
			String[] cols = csv(Store.str(l, "ColumnIds"));
			o.addProperty("ColumnName", cols.length > 0 ? columnTitle(Long.parseLong(cols[0])) : "");
			o.addProperty("FullName", Store.str(l, "FullName"));
			o.addProperty("RegionName", Store.str(l, "RegionName"));
			o.addProperty("LawFirmName", Store.str(l, "LawFirmName"));
			a.add(o);
		}
		JsonObject o = new JsonObject();
		o.addProperty("code", 0);
		o.add("result", a);
		return o;
	}

	boolean inColumn(long columnId, long filter) {
		for (JsonObject c = s.find("productcolumns", "ColumnID", columnId); c != null;
				c = Store.num(c, "ParentID") > 0 ? s.find("productcolumns", "ColumnID", Store.num(c, "ParentID")) : null)
			if (Store.num(c, "ColumnID") == filter)
				return true;
		return false;
	}

	JsonObject searchProducts(Req r) {
		long status = r.has("Status") ? r.l("Status") : 4, workAge = r.l("IntKeyword1"), col = r.l("IntKeyword3", "columnid"),
				region = r.l("RegionID", "area"), owner = r.l("LawyerID");
		String code = r.s("Keyword2", "servicetype"), kw = r.s("Keyword1", "keywords");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject p : s.rows("products")) {
			JsonObject l = s.find("lawyers", "UserID", Store.num(p, "UserID"));
			if (status > 0 && (Store.num(p, "Status") & status) == 0 || l == null)
				continue;
			if (col > 0 && !inColumn(Store.num(p, "ColumnID"), col) || owner > 0 && Store.num(p, "UserID") != owner)
				continue;
			if (code.matches("\\d+") && (Store.num(p, "serviceType") & (1L << Integer.parseInt(code))) == 0)
				continue;
			if (workAge > 0 && Store.num(l, "WorkAge") != workAge || !regionMatch(Store.num(l, "RegionID"), region))
				continue;
			if (kw.length() > 0 && !(Store.str(p, "ProductName") + Store.str(p, "Intro") + Store.str(l, "FullName")).contains(kw))
				continue;
			rows.add(productRow(p));
		}
		sortBy(rows, "OrdersCount", false);
		int size = r.i("PageSize", "pagesize");
		return page(rows, r.i("CurrentPage", "page"), size > 0 ? size : 10);
	}

	// ---------- articles and documents ----------

	JsonObject articleRow(JsonObject a) {
		JsonObject o = a.deepCopy();
		JsonObject u = user(Store.num(a, "UserID"));
		o.addProperty("BUserID", Store.num(u, "BUserID"));
		o.addProperty("UserName", Store.str(s.find("lawyers", "UserID", Store.num(a, "UserID")), "FullName"));
		o.addProperty("state", Store.num(a, "Status"));
		return o;
	}

	JsonObject dayItems(Req r) {
		long uid = r.l("userid", "UserID");
		List<JsonObject> rows = s.all("articles", "UserID", uid);
		sortBy(rows, "Updated", false);
		int size = r.i("pagesize") > 0 ? r.i("pagesize") : 10, pg = Math.max(1, r.i("page"));
		JsonArray days = new JsonArray();
		JsonObject day = null;
		for (int i = (pg - 1) * size; i < rows.size() && i < pg * size; i++) {
			JsonObject a = rows.get(i);
			String d = Store.date(Store.num(a, "Updated"), "yyyy-MM-dd");
			if (day == null || !Store.str(day, "date").equals(d)) {
				day = new JsonObject();
				day.addProperty("date", d);
				day.add("items", new JsonArray());
				days.add(day);
			}
			JsonObject o = a.deepCopy();
			o.addProperty("Updated", Store.date(Store.num(a, "Updated"), "yyyy-MM-dd'T'HH:mm:ss"));
			day.getAsJsonArray("items").add(o);
		}
		JsonObject o = new JsonObject();
		JsonObject l = s.find("lawyers", "UserID", uid);
		if (l != null)
			o.add("Lawyer", lawyerRow(l));
		o.addProperty("RecordCount", rows.size());
		o.add("Items", days);
		return o;
	}

	JsonObject articles(Req r) {
		long lawyerId = r.l("LawyerID");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject a : s.rows("articles"))
			if (lawyerId < 1 || Store.num(a, "UserID") == lawyerId)
				rows.add(articleRow(a));
		sortBy(rows, "Updated", false);
		int size = r.i("pagesize", "PageSize");
		return page(rows, r.i("page", "Page"), size > 0 ? size : 10);
	}

	JsonObject deleteArticle(Req r) {
		JsonObject a = s.find("articles", "ArticleID", r.l("ArticleID"));
		if (a == null || Store.num(a, "UserID") != r.l("UserID", "userid"))
			return em(404, "文章不存在");
		s.remove("articles", a);
		return em(200, "已删除");
	}

	JsonObject mediaConfig(Req r) {
		if (user(r) == null)
			return em(404, "请先登录");
		JsonObject o = em(200, "");
		JsonObject model = new JsonObject();
		model.addProperty("tip", "<p>可上传合同、证据等资料，律师将据此为您提供服务。</p>");
		model.add("columns", copy(s.rows("mediacolumns")));
		model.addProperty("uppath", r.base + "api/media?method=upload");
		o.add("Model", model);
		return o;
	}

	JsonObject mediaAdd(Req r) {
		JsonObject user = user(r);
		if (user == null)
			return em(404, "请先登录");
		if (r.s("title").length() == 0)
			return em(201, "请填写标题");
		JsonObject col = s.find("mediacolumns", "columnid", r.l("columnid"));
		JsonObject d = new JsonObject();
		d.addProperty("UserID", Store.num(user, "UserID"));
		d.addProperty("ColumnID", r.l("columnid"));
		d.addProperty("ColumnName", Store.str(col, "title"));
		d.addProperty("Title", r.s("title"));
		d.addProperty("Intro", r.s("detail"));
		d.add("Files", new JsonArray());
		d.addProperty("Updated", now());
		s.insert("media", "ArticleID", d);
		JsonObject o = em(200, "保存成功", Store.num(d, "ArticleID"), 0, "");
		o.addProperty("Jump", r.base + "api/media?method=notify&articleid=" + Store.num(d, "ArticleID"));
		return o;
	}

	JsonObject mediaUpload(Req r) {
		JsonObject d = s.find("media", "ArticleID", r.l("ArticleID", "articleid"));
		if (d == null || Store.num(d, "UserID") != r.l("userid"))
			return em(404, "资料不存在");
		for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
			String path = "Uploads/docs/" + Store.num(d, "ArticleID") + "/" + f.getKey() + "_"
					+ r.fileNames.get(f.getKey()).replaceAll("[^\\w.\\-]", "_");
			s.files.put(path, f.getValue());
			d.getAsJsonArray("Files").add(r.base + path);
		}
		d.addProperty("Updated", now());
		return em(200, "上传成功");
	}

	JsonObject mediaItems(Req r) {
		long uid = r.l("userid");
		List<JsonObject> rows = s.all("media", "UserID", uid);
		sortBy(rows, "Updated", false);
		return page(rows, r.i("page"), 10);
	}

	JsonObject mediaDelete(Req r) {
		JsonObject d = s.find("media", "ArticleID", r.l("articleid"));
		if (d == null || Store.num(d, "UserID") != r.l("userid"))
			return em(404, "资料不存在");
		s.remove("media", d);
		return em(200, "已删除");
	}
}
