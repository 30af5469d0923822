/*
 * Receives a JSON response tagged with its request id and route.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface JsonResultCallback {
    void onResponse(String requestId, String route, JSONObject json);
}
