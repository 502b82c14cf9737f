/*
 * Builds a request signature. Non-empty parameters whose names the Reject pattern does not match
 * are joined as name=encodedvalue& in iteration order. The string is lowercased, a fixed suffix is
 * appended, and MD5Helper.MD5String gives the result. Each overload turns its parameter container
 * into this same scheme.
 */
package com.mellatra.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SignHelper {
    public static String MakeSign(List<NameValuePair> params) {
        return MakeSign(params, "");
    }

    @SuppressLint("DefaultLocale")
    public static String MakeSign(List<NameValuePair> params, String Reject) {
        // A null pattern rejects nothing; otherwise any name with a match is left out.
        Pattern _reject = RegExp.GetFieldRegex(Reject);

        StringBuilder sb = new StringBuilder();
        // Kept in list order with no sorting, so reordering params changes the signature. Example:
        // a, b with an empty value, c builds a=...&c=...& with the trailing ampersand kept.
        for (NameValuePair item : params) {
            String _val = item.getValue();
            if (!TextUtils.isEmpty(_val))
                if (_reject == null || !_reject.matcher(item.getName()).find())
                    sb.append(String.format("%1$s=%2$s&", item.getName(),
                            UrlHelper.UrlEncode(_val)));
        }
        Helper.Debug("MakeSign", sb.toString());
        // Lowercasing covers names, values and percent escapes alike, before the suffix is
        // appended and the MD5 is taken.
        return MD5Helper.MD5String(sb.toString().toLowerCase()
                + "SIGN_KEY_PLACEHOLDER");
    }

    @SuppressLint("DefaultLocale")
    public static String MakeSign(RequestParams params, String Reject) {
        String paramString = params.toString();
        Pattern _reject = RegExp.GetFieldRegex(Reject);

        StringBuilder sb = new StringBuilder();
        // Parses params.toString(). A pair with an empty value such as a= splits to one element,
        // and a value containing = splits to three; both are skipped.
        String[] pairs = paramString.split("&");
        for (String pairString : pairs) {
            String[] keyValue = pairString.split("=");
            if (keyValue.length == 2 && !TextUtils.isEmpty(keyValue[1]))
                if (_reject == null || !_reject.matcher(keyValue[0]).find())
                    sb.append(String.format("%1$s=%2$s&", keyValue[0],
                            UrlHelper.UrlEncode(keyValue[1])));
        }
        Helper.Debug("MakeSign", sb.toString());
        return MD5Helper.MD5String(sb.toString().toLowerCase()
                + "SIGN_KEY_PLACEHOLDER");
    }

    public static String MakeSign(com.mellatra.core.protocol.RequestParams params, String Reject) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // Null values become empty strings and are then skipped by the list overload; field order
        // follows params.keySet().
        for (String key : params.keySet()) {
            Object value = params.get(key);
            list.add(new BasicNameValuePair(key, value == null ? "" : value.toString()));
        }
        return MakeSign(list, Reject);
    }
}
