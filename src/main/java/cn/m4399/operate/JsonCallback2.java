/*
 * Callback that receives an integer code and a JSON payload.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface JsonCallback2 {
    void onResult(int code, JSONObject data);
}
