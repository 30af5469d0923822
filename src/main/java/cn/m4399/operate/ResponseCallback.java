/*
 * Callback that receives a cached config entry's key, raw and parsed response.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface ResponseCallback {
    void onResult(String key, String rawRet, ConfigCache cache, JSONObject ret);
}
