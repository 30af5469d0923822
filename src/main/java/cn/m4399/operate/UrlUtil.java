package cn.m4399.operate;

import android.text.TextUtils;

/**
 * Small helpers for addresses.
 */
public class UrlUtil {
    /**
     * Adds a query ("a=1&b=2") to an address, before its fragment if it has one.
     */
    public static String appendQuery(String url, String query) {
        // Null or empty input returns url unchanged.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(query)) {
            return url;
        }

        String fragment = "";
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }

        // No '?' starts a query, and a url ending in '?' or '&' needs no separator. For example,
        // "a?x=1#f" with "b=2" gives "a?x=1&b=2#f".
        String separator = url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&");
        return url + separator + query + fragment;
    }
}
