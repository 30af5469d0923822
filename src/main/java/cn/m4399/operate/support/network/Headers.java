package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds request headers in a map; createDefault seeds it with a User-Agent built from the system
 * agent plus the configured extensions.
 */
public class Headers {
    public static final String KEY_USER_AGENT = "User-Agent";
    private HashMap<String, String> headers;

    /**
     * The map is created only in this factory; add and addAll write into it.
     */
    static Headers createDefault() {
        Headers inner = new Headers();
        inner.headers = new HashMap<>();
        return inner.add(KEY_USER_AGENT, userAgent());
    }

    public static String userAgent() {
        String ua = System.getProperty("http.agent");
        List<UserAgent> userAgents = AlContext.options().userAgents;
        if (userAgents != null && userAgents.size() > 0) {
            for (UserAgent ext : userAgents) {
                // Position 0 prepends and any other position appends, in list order; for example,
                // "base" with [A at 0, B at 1, C at 0] gives "C A base B".
                if (ext.position == 0) {
                    ua = ext.value + " " + ua;
                } else {
                    ua = ua + " " + ext.value;
                }
            }
        }
        return ua;
    }

    public Headers add(String key, String value) {
        Request.putParam(headers, key, value);
        return this;
    }

    public Headers addAll(Map<String, String> headers) {
        Request.putAllParams(this.headers, headers);
        return this;
    }

    HashMap<String, String> getHeaders() {
        return headers;
    }
}
