/*
 * Reads one chart's id and name from JSON; a missing key gives 0 or an empty string.
 */
package cn.m4399.operate.api;

import org.json.JSONObject;

/**
 * 游戏的一个排行榜；id 即其它排行榜接口的积分板 id
 */
public class ChartDescriptor {
    public int id;
    public String name;

    public ChartDescriptor(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
    }
}
