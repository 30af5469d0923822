package cn.m4399.operate.fv;

import org.json.JSONObject;

/**
 * A button of the face-verify popups: its label, its action and the values the action needs.
 */
public class ButtonInfo {
    public String text;
    public String action;
    /**
     * The popup (or config block) that the action opens.
     */
    public String key;
    /**
     * The value handed to the action, such as the face-verify order of face_detect.
     */
    public String extra;

    void parseFrom(JSONObject json) {
        // A null object leaves every field as it was, so a fresh ButtonInfo keeps a null text and
        // action.
        if (null == json) return;
        text = json.optString("name");
        action = json.optString("func");
        // Empty, never null, when the answer has no such key.
        key = json.optString("popup_id", "");
        extra = json.optString("extra", "");
    }
}
