/*
 * Notice read from JSON: id and content text, a ForumPost from "link", an optional expiry from
 * "final", and button settings from the first element of "buttons".
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notice {
    public String id;
    public String content;
    public ForumPost link;
    public long expireTime = -1;
    public String expireText;
    public ButtonConfig buttons;

    void parse(JSONObject j) {
        content = j.optString("content");
        id = j.optString("id");

        JSONObject lj = j.optJSONObject("link");
        // link and buttons are always created, so they are non-null after parse. A missing "link"
        // passes null to ForumPost.parse.
        link = new ForumPost();
        link.parse(lj);

        JSONObject ej = j.optJSONObject("final");
        // Without "final", expireTime stays -1 and expireText stays null.
        if (ej != null) {
            expireTime = ej.optLong("time", -1L);
            expireText = ej.optString("text", "");
        }

        buttons = new ButtonConfig();

        JSONArray jButton = j.optJSONArray("buttons");
        if (jButton != null) {
            // An empty array gives null here, and that null goes to load.
            JSONObject btn = jButton.optJSONObject(0);
            buttons.load(btn);
        }
    }
}
