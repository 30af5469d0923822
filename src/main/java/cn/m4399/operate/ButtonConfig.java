package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A button that the server configures: its label, the action it runs and what the action needs.
 */
public class ButtonConfig {
    public String text = "";
    public String action = "";
    /**
     * The popup that the action opens.
     */
    public String key = "";
    public String url = "";

    /**
     * A null object leaves the defaults.
     */
    public void load(JSONObject json) {
        if (null == json) {
            return;
        }
        // A missing field keeps its current value, so a later load only overrides what it carries.
        text = json.optString("name", text);
        action = json.optString("func", action);
        key = json.optString("popup_id", key);
        url = json.optString("url", url);
    }
}
