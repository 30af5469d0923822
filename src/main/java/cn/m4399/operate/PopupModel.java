/*
 * Response model for a popup. It accepts a reply whose code is 200 with a non-empty result, then
 * reads the content, popup id, the last value and an optional transparency.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * Parameters for popup window.
 */

public class PopupModel implements ResponseModel {

    // Content.
    public String content;
    // Content transparency.
    public float transparency = 0.6f;
    // The popup id.
    public String popupId;
    // Value of the "last" field.
    public int lastSeen;

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        content = json.optString("content");
        popupId = json.optString("popup_id", "");
        lastSeen = json.optInt("last");
        // Transparency arrives as a string. When it is absent or empty the 0.6 default stays;
        // otherwise it must parse as a float.
        String t = json.optString("transparency");
        if (!TextUtils.isEmpty(t)) {
            transparency = Float.parseFloat(t);
        }
    }
}
