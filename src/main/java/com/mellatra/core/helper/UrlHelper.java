/*
 * Splits a URL string with one regular expression into protocol, host, port, path, query entries
 * and anchor, lets callers add or remove query entries, and rebuilds the string in toString.
 * Before parsing, {name} placeholders can be replaced from a lazily built map whose defaults come
 * from Config. Parse writes some public fields and the private query list, and toString reads
 * those same values, so changes made between the two calls show up in the output.
 */
package com.mellatra.core.helper;

import android.text.TextUtils;

import com.mellatra.core.Config;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlHelper {

    protected static final String TAG = UrlHelper.class.getSimpleName();
    /**
     * Placeholder values for deArgs; stays null until the first lookup fills it with Config
     * defaults, unless setArgs has supplied a map first.
     */
    private Map<String, Object> args = null;


    public UrlHelper() {
    }

    public UrlHelper(String url) {
        Parse(url);
    }

    public UrlHelper(String url, boolean deArg) {
        if (deArg) {
            url = deArgs(url);
        }
        Parse(url);
    }

    /**
     * Of these public fields, Parse assigns only Protocol, Host, Port, Path and Anchor, and
     * toString reads only those; the rest keep whatever callers set.
     */
    public String Source;
    public String Protocol;
    public String Host;
    public String Authority;
    public String UserInfo;
    public String UserName;
    public String Password;
    public int Port;
    public String Relative;
    public String Path;
    public String Directory;
    public String File;
    public String Query;
    public String Anchor;
    /**
     * Query entries in insertion order, each a raw name=value or a bare name; toString joins them
     * with & after a ?.
     */
    private List<String> m_Query = new ArrayList<String>();

    private void initDefArgs() {
        args = new HashMap<String, Object>();
        args.put("apiUrl", Config.getApiUrl());
        args.put("apiUri", Config.getApi(""));
        args.put("appUrl", Config.getAppUrl());
        args.put("avatarUri", Config.getAvatarUri());
    }

    /**
     * A key missing from the map or mapped to null yields an empty string, so unknown placeholders
     * vanish from the text.
     */
    private String getString(String key) {
        if (args == null) {
            initDefArgs();
        }
        Object o = args.get(key);
        return o == null ? "" : o.toString();
    }

    /**
     * Each brace-enclosed key of at least one character is swapped for its value: with apiUrl
     * mapped to A, {apiUrl}/x becomes A/x and {nope}/x becomes /x. String.replace swaps every copy
     * of a placeholder at once while the matcher keeps scanning the unchanged original, so repeats
     * are harmless; null or empty input returns an empty string.
     */
    public String deArgs(String arg) {
        if (!TextUtils.isEmpty(arg)) {
            String regEx = "\\{(.[^\\}]*)\\}";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(arg);
            while (m.find()) {
                String key = m.group(1);
                arg = arg.replace(m.group(), getString(key));
            }
            return arg;
        }
        return "";
    }

    public UrlHelper Parse(String s) {
        if (!TextUtils.isEmpty(s)) {
            // Groups read below: 1 scheme, 6 host, 7 port digits, 9 path, 12 query without the ?,
            // 13 fragment without the #. For scheme http, authority h:8080, path /a/f.txt, query
            // x=1&y=2 and fragment top, this gives Port 8080, Path /a/f.txt and the two entries
            // x=1 and y=2.
            String pattern = "^(?:(?![^:@]+:[^:@\\/]*@)([^:\\/?#.]+):)?(?:\\/\\/)?((?:(([^:@]*):?([^:@]*))?@)?([^:\\/?#]*)(?::(\\d*))?)(((\\/(?:[^?#](?![^?#\\/]*\\.[^?#\\/.]+(?:[?#]|$)))*\\/?)?([^?#\\/]*))(?:\\?([^#]*))?(?:#(.*))?)";

            List<String> keys = new ArrayList<String>();
            keys.add("Source");
            keys.add("Protocol");
            keys.add("Authority");
            keys.add("UserInfo");
            keys.add("UserName");
            keys.add("Password");
            keys.add("Host");
            keys.add("Port");
            keys.add("Relative");
            keys.add("Path");
            keys.add("Directory");
            keys.add("File");
            keys.add("Query");
            keys.add("Anchor");

            Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(s);
            // The list is reset only for non-empty input; an empty or null string leaves all
            // earlier values untouched.
            m_Query.clear();
            if (m.find()) {
                Protocol = m.group(1);
                Host = m.group(6);
                Path = m.group(9);
                Anchor = m.group(13);
                Port = 0;
                try {
                    // Group 7 holds only digits, so parsing fails only on overflow, and then Port
                    // stays 0.
                    if (!TextUtils.isEmpty(m.group(7))) {
                        Port = Integer.parseInt(m.group(7));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (m.group(12) != null && !TextUtils.isEmpty(m.group(12))) {
                    for (String item : m.group(12).split("&")) {
                        m_Query.add(item);
                    }
                }
            }
        }

        return this;
    }

    public void AddParams(String data) {
        if (!TextUtils.isEmpty(data))
            m_Query.add(data);
    }

    /**
     * The value is URL-encoded as UTF-8 but the key is not, and a null or empty value adds the
     * bare key; key q with value a b gives q=a+b.
     */
    public void AddParams(String key, Object data) {
        if (!TextUtils.isEmpty(key)) {
            try {
                m_Query.add((data == null || TextUtils.isEmpty(data.toString())) ? key : String.format("%1$s=%2$s", key, URLEncoder.encode(data.toString(), "utf-8")));
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    /**
     * Removes only the first entry that splits on = into exactly two parts with a matching name,
     * compared trimmed and case-insensitively. Bare names, entries with an empty value such as k=,
     * and values containing another = never match.
     */
    public void RemoveParams(String key) {
        if (!TextUtils.isEmpty(key)) {
            int i = 0;
            int j = -1;
            for (String s : m_Query) {
                String[] s1 = s.split("=");
                if (s1.length == 2 && s1[0].toLowerCase(Locale.ENGLISH).trim().equals(key
                        .toLowerCase(Locale.ENGLISH).trim())) {
                    j = i;
                    break;
                }
                i++;
            }
            if (j >= 0) {
                m_Query.remove(j);
            }
        }
    }

    public void ClearParams() {
        m_Query.clear();
    }

    @Override
    public String toString() {
        List<String> data = new ArrayList<String>();
        if (!TextUtils.isEmpty(Protocol)) {
            data.add(Protocol);
            data.add("://");
        }
        data.add(Host);
        if (Port != 0 && Port != 80) {
            data.add(":" + Port);
        }
        data.add(Path);
        if (m_Query.size() > 0) {
            data.add("?");
            data.add(TextUtils.join("&", m_Query.toArray()));
        }
        if (!TextUtils.isEmpty(Anchor)) {
            data.add("#");
            data.add(Anchor);
        }
        return TextUtils.join("", data.toArray());
    }

    /**
     * Null or empty input returns an empty string; spaces become + as in form encoding.
     */
    public static String UrlEncode(String url) {
        if (TextUtils.isEmpty(url)) {
            url = "";
        } else {
            try {
                url = URLEncoder.encode(url, "utf-8");
            } catch (Exception ex) {
            }
        }
        return url;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public void setArgs(Map<String, Object> args) {
        this.args = args;
    }

    public Map<String, Object> m_query = new HashMap<String, Object>();
}
