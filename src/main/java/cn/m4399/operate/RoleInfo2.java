package cn.m4399.operate;

import org.json.JSONObject;

/**
 * One of the user's roles in a chart.
 */
public class RoleInfo2 {
    public final String roleId;
    public final String roleName;
    public final int serverId;

    public RoleInfo2(JSONObject json) {
        // Missing keys give "" for the role fields and 0 for the server id.
        roleId = json.optString("role_id");
        roleName = json.optString("role_name");
        serverId = json.optInt("server_id");
    }
}
