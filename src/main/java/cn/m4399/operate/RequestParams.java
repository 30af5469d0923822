/*
 * Collects string request parameters with chainable put and putAll; getParams returns the backing
 * map itself, so its changes are shared.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {
    final private Map<String, String> params = new HashMap<>();

    public RequestParams put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public RequestParams putAll(Map<String, String> values) {
        params.putAll(values);
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
