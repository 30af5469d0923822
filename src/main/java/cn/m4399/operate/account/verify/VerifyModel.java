package cn.m4399.operate.account.verify;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The check the server asks for during login: 2 slider, 3 click, 4 web page, 5 notice with one
 * action; any other type is the SMS check.
 */
public class VerifyModel implements Serializable {
    int type;
    String url;
    String smConfig;
    String message;
    String title;
    String buttonText;
    String action;

    public void load(JSONObject data, String message) {
        this.message = message;
        // A missing type reads as 0 and so falls through to the SMS check.
        type = data.optInt("type");
        url = data.optString("url");
        smConfig = data.optString("ab_id");
        // The title falls back to the message when the data has none.
        title = data.optString("title", message);
        JSONArray buttons = data.optJSONArray("buttons");
        // Only the first button is read. Without one, both buttonText and action are "".
        JSONObject button = buttons == null ? null : buttons.optJSONObject(0);
        buttonText = button == null ? "" : button.optString("name");
        action = button == null ? "" : button.optString("func");
    }

    @Override
    public String toString() {
        return "VerifyModel{type=" + type + ", url='" + url + "', action='" + action + "'}";
    }
}
