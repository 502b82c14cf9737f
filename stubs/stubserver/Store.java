/*
 * Stand-in for the app's backend (see StubServer): the data store. Named tables of JSON rows,
 * loaded from seed.json and changed by the requests, plus stored files (uploads, faces).
 * Callers synchronize on the store.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Store {
	final Map<String, JsonArray> tables = new TreeMap<String, JsonArray>(String.CASE_INSENSITIVE_ORDER);
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Store(String seedFile) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
		JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : seed.entrySet())
			if (e.getValue().isJsonArray())
				tables.put(e.getKey(), e.getValue().getAsJsonArray());
	}

	JsonArray table(String name) {
		JsonArray t = tables.get(name);
		if (t == null) {
			t = new JsonArray();
			tables.put(name, t);
		}
		return t;
	}

	List<JsonObject> rows(String name) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : table(name))
			list.add(e.getAsJsonObject());
		return list;
	}

	JsonObject find(String name, String key, Object value) {
		String v = String.valueOf(value);
		for (JsonObject o : rows(name))
			if (eq(o.get(key), v))
				return o;
		return null;
	}

	List<JsonObject> all(String name, String key, Object value) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		String v = String.valueOf(value);
		for (JsonObject o : rows(name))
			if (eq(o.get(key), v))
				list.add(o);
		return list;
	}

	static boolean eq(JsonElement e, String v) {
		if (e == null || !e.isJsonPrimitive())
			return false;
		if (e.getAsJsonPrimitive().isNumber()) {
			try {
				return e.getAsDouble() == Double.parseDouble(v);
			} catch (NumberFormatException x) {
				return false;
			}
		}
		return e.getAsString().equalsIgnoreCase(v);
	}

	/** gives the row the next id (max + 1) in key, appends it and returns it */
	JsonObject insert(String name, String key, JsonObject row) {
		long max = 0;
		for (JsonObject o : rows(name))
			max = Math.max(max, num(o, key));
		row.addProperty(key, max + 1);
		table(name).add(row);
		return row;
	}

	void remove(String name, JsonObject row) {
		table(name).remove(row);
	}

	static long num(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		if (e == null || !e.isJsonPrimitive())
			return 0;
		try {
			return (long) e.getAsDouble();
		} catch (NumberFormatException x) {
			return 0;
		}
	}

	static double dbl(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		try {
			return e == null || !e.isJsonPrimitive() ? 0 : e.getAsDouble();
		} catch (NumberFormatException x) {
			return 0;
		}
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static boolean bool(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonPrimitive() && (e.getAsString().equals("true") || e.getAsString().equals("1"));
	}

	static String date(long ms, String format) {
		return new SimpleDateFormat(format).format(new Date(ms));
	}

	/** the row's key that matches name without regard to case, else name */
	static String keyOf(JsonObject o, String name) {
		for (String k : o.keySet())
			if (k.equalsIgnoreCase(name))
				return k;
		return name;
	}
}
