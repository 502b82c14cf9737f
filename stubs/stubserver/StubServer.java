/*
 * Stand-in for the app's backend, which can't be had: a small working HTTP server on one port
 * (127.0.0.1:<port>) serving the api/<Action> and webapi/index.php?api=x calls, the gateway, the
 * static files (cache/*.json app info, the APK, faces, uploads, plugins) and the web pages the app
 * opens. It stores what the app sends and computes the replies from that store and seed.json.
 * Billing: the web pay page pays only when a test sets payPageSucceeds.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
	/** the web pay page (platform 4) completes a payment only while this is true; tests set it */
	public static volatile boolean payPageSucceeds = false;
	static final String SEED = "stubs/stubserver/seed.json";
	static final String PLUGINS = "src/main/assets/plugins";
	static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAIAAAAlC+aJAAAAn0lEQVR42u3Y2xGAIAwFUcq2Jmuyl2sFOiCEPNwdC8j5MqEd55X6awAAAAAAAAAAAAAA1ALouegA9RUUoJHCATReIIC+FgKguQC4Tj9vAAAAAAAAAFglkgPSb6MV7oEKF1mFm7jCqwQPWwAAAADwyx9Z4mUu8UGj1W0FyKZNAFlmDpB9hgDtygSgvS0GyCMArtN3GgDEB8g7AAAAvI13AwMPKdFGL0VZAAAAAElFTkSuQmCC");

	private final Store store;
	private final Api api;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	private StubServer(int port) throws IOException {
		store = new Store(SEED);
		api = new Api(store);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.setExecutor(pool);
	}

	/** starts a server with a fresh store loaded from stubs/stubserver/seed.json */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		try {
			if (mailSocket != null)
				mailSocket.close();
		} catch (IOException e) {
			// already closed
		}
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8005);
		System.out.println("stub server at " + s.url());
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	// ---------- test-side API (live rows; calls lock the store) ----------

	/** a named table (users, lawyers, tasks, messages, friends, recharges, cards, ...) */
	public JsonArray table(String name) {
		synchronized (store) {
			return store.table(name);
		}
	}

	/** the first row of the table whose key equals value, or null */
	public JsonObject row(String table, String key, Object value) {
		synchronized (store) {
			return store.find(table, key, value);
		}
	}

	/** a user by phone, user name, e-mail or id */
	public JsonObject user(String account) {
		synchronized (store) {
			return api.byAccount(account);
		}
	}

	/** stores a message (polled by im getnewmsg); toUserId 0 with dataType 4 goes to everyone */
	public JsonObject addMessage(long fromUserId, long toUserId, long taskId, int dataType, int msgType, String title,
			String body, JsonObject data) {
		synchronized (store) {
			return api.message(fromUserId, toUserId, taskId, dataType, msgType, title, body, data);
		}
	}

	/** a lawyer's step on an order: "accept" (lawyerId 0 = the chosen one), "process", "finish", "timeout" */
	public JsonObject lawyerAction(long taskId, String action, long lawyerId) {
		synchronized (store) {
			return api.lawyerAction(taskId, action, lawyerId);
		}
	}

	/** the published version; deprecated makes every installed version below it out of date */
	public void setAppVersion(int ver, boolean deprecated) {
		synchronized (store) {
			JsonObject a = api.app();
			a.addProperty("Ver", ver);
			a.addProperty("Version", "1." + (ver - 1));
			a.addProperty("DeprecatedVer", deprecated ? ver - 1 : 0);
		}
	}

	/** a stored file (face, upload), e.g. "Uploads/UserFiles/1/face.png" or "qiniu/<key>" */
	public byte[] file(String path) {
		synchronized (store) {
			return store.files.get(path);
		}
	}

	/**
	 * starts a minimal SMTP receiver on 127.0.0.1:port (0 = any free port) and returns its port;
	 * each mail is stored in table "mails" as {from, to, data (the raw message), Created}
	 */
	public int startMail(int port) throws IOException {
		final java.net.ServerSocket ss = new java.net.ServerSocket(port, 10, java.net.InetAddress.getByName("127.0.0.1"));
		mailSocket = ss;
		pool.execute(new Runnable() {
			@Override
			public void run() {
				while (!ss.isClosed()) {
					try {
						final java.net.Socket so = ss.accept();
						pool.execute(new Runnable() {
							@Override
							public void run() {
								smtp(so);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		return ss.getLocalPort();
	}

	private java.net.ServerSocket mailSocket;

	private void smtp(java.net.Socket so) {
		try {
			java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(so.getInputStream(),
					StandardCharsets.UTF_8));
			java.io.Writer out = new java.io.OutputStreamWriter(so.getOutputStream(), StandardCharsets.UTF_8);
			out.write("220 stub smtp\r\n");
			out.flush();
			JsonObject mail = new JsonObject();
			String to = "";
			for (String line; (line = in.readLine()) != null;) {
				String cmd = line.toUpperCase();
				String reply = "250 OK";
				if (cmd.startsWith("MAIL FROM:"))
					mail.addProperty("from", line.substring(10).trim());
				else if (cmd.startsWith("RCPT TO:"))
					to += (to.isEmpty() ? "" : ",") + line.substring(8).trim();
				else if (cmd.equals("DATA")) {
					out.write("354 end with .\r\n");
					out.flush();
					StringBuilder data = new StringBuilder();
					for (String l; (l = in.readLine()) != null && !l.equals(".");)
						data.append(l.startsWith("..") ? l.substring(1) : l).append("\r\n");
					mail.addProperty("to", to);
					mail.addProperty("data", data.toString());
					mail.addProperty("Created", Api.now());
					synchronized (store) {
						store.table("mails").add(mail);
					}
					mail = new JsonObject();
					to = "";
				} else if (cmd.startsWith("QUIT")) {
					out.write("221 bye\r\n");
					out.flush();
					break;
				} else if (cmd.startsWith("EHLO") || cmd.startsWith("HELO"))
					reply = "250 stub";
				out.write(reply + "\r\n");
				out.flush();
			}
			so.close();
		} catch (IOException e) {
			// connection dropped
		}
	}

	// ---------- HTTP ----------

	static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(JsonElement e) {
			return new Reply(200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Reply html(int status, String title, String body) {
			String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
					+ "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
			return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		Reply rep;
		try {
			Req r = new Req(ex);
			synchronized (store) {
				rep = route(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			rep = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", rep.type);
		boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
		ex.sendResponseHeaders(rep.status, head || rep.body.length == 0 ? -1 : rep.body.length);
		if (!head && rep.body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(rep.body);
		}
		ex.close();
	}

	private Reply route(Req r) throws IOException {
		String path = URLDecoder.decode(r.path, "UTF-8"), low = path.toLowerCase();
		if (low.equals("/webapi/index.php"))
			return api(r.s("api"), r);
		if (low.startsWith("/api/"))
			return api(path.substring(5).split("/")[0], r);
		if (low.equals("/gateway"))
			return Reply.json(api.entry(r));
		if (low.equals("/qiniu/upload"))
			return qiniu(r);
		if (low.startsWith("/cache/") && low.endsWith(".json"))
			return Reply.json(appInfo(r.base));
		if (low.startsWith("/download/") && low.endsWith(".apk"))
			return new Reply(200, "application/vnd.android.package-archive", apk());
		if (low.startsWith("/qiniu/") || low.startsWith("/uploads/") || low.startsWith("/static/"))
			return stored(path.substring(1));
		if (low.startsWith("/plugins/"))
			return plugin(path.substring(9));
		if (low.startsWith("/_stub/"))
			return testRoute(low.substring(7), r);
		return Pages.page(api, path, r);
	}

	private Reply api(String action, Req r) {
		String method = r.s("method").toLowerCase();
		action = action.toLowerCase();
		if (action.equals("lawyer") && method.equals("getcert")) {
			JsonObject l = store.find("lawyers", "UserID", r.l("userid"));
			byte[] b = store.files.get("Uploads/UserFiles/" + r.l("userid") + "/certificate.png");
			return l == null ? Reply.html(404, "证书不存在", "") : new Reply(200, "image/png", b != null ? b : PNG);
		}
		if (action.equals("media") && method.equals("notify"))
			return Reply.json(Api.em(200, ""));
		Object o = api.call(action, method, r);
		if (o instanceof Reply)
			return (Reply) o;
		if (o == null) {
			JsonObject e = Api.em(404, "未知接口 " + action + "." + method);
			return new Reply(404, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
		}
		return Reply.json((JsonElement) o);
	}

	JsonObject appInfo(String base) {
		JsonObject a = api.app().deepCopy();
		for (String k : new String[] { "freeOrders", "telCalls", "minPay", "apkSize" })
			a.remove(k);
		a.addProperty("AppUrl", base + "download/lawapp_" + Store.num(a, "Ver") + ".apk");
		a.addProperty("WelcomeUrl", base + "static/welcome.png");
		return a;
	}

	/** a generated package of the app info's apkSize bytes */
	private byte[] apk() {
		byte[] b = new byte[(int) Store.num(api.app(), "apkSize")];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * 31 + 7);
		if (b.length >= 4) {
			b[0] = 'P';
			b[1] = 'K';
			b[2] = 3;
			b[3] = 4;
		}
		return b;
	}

	/** a stored file; faces, certificates and the welcome image fall back to a small PNG */
	private Reply stored(String path) {
		byte[] b = store.files.get(path);
		if (b == null) {
			for (String k : store.files.keySet())
				if (k.equalsIgnoreCase(path))
					b = store.files.get(k);
		}
		String low = path.toLowerCase();
		if (b == null && (low.startsWith("uploads/userfiles/") || low.startsWith("static/")) && low.endsWith(".png"))
			b = PNG;
		if (b == null)
			return Reply.html(404, "文件不存在", "");
		return new Reply(200, low.endsWith(".png") ? "image/png" : low.endsWith(".jpg") ? "image/jpeg"
				: "application/octet-stream", b);
	}

	private Reply qiniu(Req r) throws IOException {
		byte[] data = r.files.get("file");
		if (data == null)
			return new Reply(400, "application/json", "{\"error\":\"no file\"}".getBytes(StandardCharsets.UTF_8));
		String hash = sha1(data), key = r.s("key");
		if (key.length() == 0)
			key = hash;
		store.files.put("qiniu/" + key, data);
		// the upload policy's callback (e.g. Article cloud_upload) is recorded in "uploads"
		JsonObject up = new JsonObject();
		try {
			JsonObject policy = com.google.gson.JsonParser.parseString(
					new String(Base64.getUrlDecoder().decode(r.s("token")), StandardCharsets.UTF_8)).getAsJsonObject();
			for (String pair : Store.str(policy, "callbackBody").split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
					up.addProperty(kv[0], kv[1].replace("$(bucket)", Store.str(policy, "scope")).replace("$(key)", key));
			}
		} catch (RuntimeException e) {
			up.addProperty("token", r.s("token"));
		}
		up.addProperty("key", key);
		up.addProperty("size", data.length);
		up.addProperty("Created", Api.now());
		store.table("uploads").add(up);
		JsonObject o = new JsonObject();
		o.addProperty("hash", hash);
		o.addProperty("key", key);
		return Reply.json(o);
	}

	static String sha1(byte[] data) {
		return digest("SHA-1", data);
	}

	static String digest(String algorithm, byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance(algorithm).digest(data))
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Reply plugin(String name) throws IOException {
		File f = new File(PLUGINS, name);
		if (name.contains("/") || name.contains("..") || !f.isFile())
			return Reply.html(404, "插件不存在", "");
		return new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
	}

	/** the plugin packages found in the assets, for the gateway reply */
	static JsonArray plugins(String base) {
		JsonArray a = new JsonArray();
		File[] files = new File(PLUGINS).listFiles();
		if (files == null)
			return a;
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (!f.getName().endsWith(".apk"))
				continue;
			JsonObject p = new JsonObject();
			p.addProperty("key", f.getName().substring(0, f.getName().length() - 4));
			p.addProperty("fileName", f.getName());
			p.addProperty("version", 1);
			p.addProperty("uri", base + "plugins/" + f.getName() + "?ver=appver");
			try {
				p.addProperty("hash", digest("MD5", Files.readAllBytes(f.toPath())));
			} catch (IOException e) {
				continue;
			}
			a.add(p);
		}
		return a;
	}

	/** routes for a standalone run: _stub/task?taskid=&action=&lawyerid=, _stub/message?..., _stub/appver?ver=&deprecated= */
	private Reply testRoute(String what, Req r) {
		if (what.equals("task"))
			return Reply.json(api.lawyerAction(r.l("taskid"), r.s("action"), r.l("lawyerid")));
		if (what.equals("message")) {
			JsonObject m = api.message(r.l("from"), r.l("to"), r.l("taskid"), r.i("datatype") > 0 ? r.i("datatype") : 2,
					r.i("msgtype") > 0 ? r.i("msgtype") : 3, r.s("title"), r.s("body"), null);
			if (r.l("taskid") > 0)
				m.addProperty("ItemID", r.l("taskid"));
			return Reply.json(m);
		}
		if (what.equals("appver")) {
			setAppVersion(r.i("ver"), Api.truthy(r.s("deprecated")));
			return Reply.json(appInfo(r.base));
		}
		return Reply.html(404, "未知操作", "");
	}
}
