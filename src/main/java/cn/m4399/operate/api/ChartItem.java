/*
 * Reads one chart row from JSON. Missing keys give 0 or empty strings, and a missing score gives
 * NaN, because that is what optDouble returns by default.
 */
package cn.m4399.operate.api;

import org.json.JSONObject;

/**
 * 排行榜中的一个角色及其名次和分值
 */
public class ChartItem {
    public int rank;
    public String roleId;
    public String roleName;
    public String roleAvatar;
    public float score;

    public ChartItem(JSONObject json) {
        rank = json.optInt("rank");
        roleId = json.optString("role_id");
        roleName = json.optString("role_name");
        roleAvatar = json.optString("role_avatar");
        score = (float) json.optDouble("score");
    }
}
