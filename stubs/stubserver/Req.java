/*
 * Stand-in for the app's backend (see StubServer): one parsed request. Parameters come from the
 * query string, a form body (urlencoded or multipart) and a JSON body, keyed without regard to case;
 * the first non-empty value of a name wins.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

class Req {
	final String verb, path, base;
	final Map<String, String> p = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/** multipart file parts: name -> bytes, and name -> file name */
	final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	final Map<String, String> fileNames = new LinkedHashMap<String, String>();
	JsonObject json;

	Req(HttpExchange ex) throws IOException {
		verb = ex.getRequestMethod().toUpperCase();
		path = ex.getRequestURI().getRawPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = "127.0.0.1:" + ex.getLocalAddress().getPort();
		base = "http://" + host + "/";
		form(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		type = type == null ? "" : type;
		if (body.length == 0)
			return;
		if (type.toLowerCase().startsWith("multipart/"))
			multipart(body, type);
		else {
			String text = new String(body, StandardCharsets.UTF_8).trim();
			if (type.contains("json") || text.startsWith("{")) {
				try {
					json = JsonParser.parseString(text).getAsJsonObject();
					for (Map.Entry<String, JsonElement> e : json.entrySet())
						if (e.getValue().isJsonPrimitive())
							put(e.getKey(), e.getValue().getAsString());
				} catch (RuntimeException e) {
					form(text);
				}
			} else
				form(text);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	void put(String k, String v) {
		String old = p.get(k);
		if (old == null || (old.length() == 0 && v.length() > 0))
			p.put(k, v);
	}

	private void form(String q) {
		if (q == null || q.length() == 0)
			return;
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			if (k.length() > 0)
				put(dec(k), i < 0 ? "" : dec(pair.substring(i + 1)));
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private void multipart(byte[] body, String type) {
		int b = type.indexOf("boundary=");
		if (b < 0)
			return;
		String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int next = indexOf(body, sep, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int end = next - 2; // drop the CRLF before the boundary
				byte[] data = new byte[Math.max(0, end - headEnd - 4)];
				System.arraycopy(body, headEnd + 4, data, 0, data.length);
				String name = attr(head, "name"), fileName = attr(head, "filename");
				if (name != null) {
					if (fileName != null) {
						files.put(name, data);
						fileNames.put(name, fileName);
					} else
						put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0)
			i = head.indexOf(";" + key + "=\"");
		if (i < 0)
			return null;
		int s = i + key.length() + 3;
		int e = head.indexOf('"', s);
		return e < 0 ? null : head.substring(s, e);
	}

	private static int indexOf(byte[] a, byte[] t, int from) {
		outer: for (int i = from; i <= a.length - t.length; i++) {
			for (int j = 0; j < t.length; j++)
				if (a[i + j] != t[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** first non-empty value among the names */
	String s(String... keys) {
		for (String k : keys) {
			String v = p.get(k);
			if (v != null && v.length() > 0)
				return v.trim();
		}
		return "";
	}

	long l(String... keys) {
		try {
			return (long) Double.parseDouble(s(keys));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	int i(String... keys) {
		return (int) l(keys);
	}

	double d(String... keys) {
		try {
			return Double.parseDouble(s(keys));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	boolean has(String key) {
		return p.containsKey(key);
	}
}
