/*
 * Is itself the list of RoleInfo2 entries parsed from a response, so a request's result serves as
 * the role list directly.
 */
package cn.m4399.operate.service.chart;

import cn.m4399.operate.RoleInfo2;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's roles in a chart, parsed straight into this list.
 */
public class RoleListModel extends ArrayList<RoleInfo2> implements ResponseModel {

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        return new JSONLint().same(200, "code").on(body);
    }

    @Override
    public void parse(JSONObject data) {
        JSONArray list = data.optJSONArray("list");
        // A missing "list" gives an empty list, and entries that aren't JSON objects are skipped.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                add(new RoleInfo2(item));
            }
        }
    }
}
