/*
 * Mutable holder for a forum post's name, url, forum id and tid, filled from a JSON object by
 * parse.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class ForumPost {
    public String name;
    public String url;
    public int forumsId;
    public int tid;

    public void parse(JSONObject json) {
        // A null object leaves every field as it was.
        if (json == null) {
            return;
        }

        url = json.optString("url");
        name = json.optString("name", "");
        forumsId = json.optInt("forums_id");
        tid = json.optInt("tid", 0);
    }

}
