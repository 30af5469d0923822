/*
 * Friend list response. parse keeps the "data" array (null if absent) and "count" (0 if absent).
 * isSuccess accepts only code 200 with a non-null data object.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListModel extends FriendshipModel implements ResponseModel {
    JSONArray data;
    int count;

    @Override
    public void parse(JSONObject jsonObject) {
        data = null;
        data = jsonObject.optJSONArray("data");
        count = 0;
        count = jsonObject.optInt("count");
    }

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        return code == 200 && data != null;
    }
}
