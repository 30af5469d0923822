/*
 * Callback that receives a request URL and the parsed JSON response for it.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface JsonCallback {
    void onResponse(String url, JSONObject response);
}
