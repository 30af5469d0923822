/*
 * Fills the dialog's fields from JSON. A null object leaves every field as it was, and the first
 * two entries of "buttons" go to the primary and secondary button.
 */
package cn.m4399.operate.fv;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Text and two buttons of the face-verify narrative dialog.
 */
public class FvConfig {
    public String title;
    public String content;
    public ButtonInfo primaryButton = new ButtonInfo();
    public ButtonInfo secondaryButton = new ButtonInfo();

    public void parseJson(JSONObject json) {
        if (null == json) return;
        title = json.optString("title");
        content = json.optString("content");
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            // optJSONObject gives null for a missing index and parseFrom then returns, so a
            // one-entry array leaves the secondary button as it was.
            primaryButton.parseFrom(buttons.optJSONObject(0));
            secondaryButton.parseFrom(buttons.optJSONObject(1));
        }
    }
}
