/*
 * Callback that receives a JSON object together with an Android Context.
 */
package cn.m4399.operate;

import android.content.Context;

import org.json.JSONObject;

public interface ContextJsonCallback {
    void onJson(Context ctx, JSONObject json);
}
