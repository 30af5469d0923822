package cn.m4399.operate.fv;

import org.json.JSONObject;

/**
 * Face-verify bubble: title, content, a footer label and one action button.
 */
public class AlertInfo {
    public String title;
    public String content;
    public ButtonInfo footer = new ButtonInfo();
    public ButtonInfo button = new ButtonInfo();

    public void parseJson(JSONObject json) {
        // json must not be null. A missing footer or button object leaves that ButtonInfo as it
        // was.
        title = json.optString("title");
        content = json.optString("content");
        footer.parseFrom(json.optJSONObject("footer"));
        button.parseFrom(json.optJSONObject("button"));
    }
}
