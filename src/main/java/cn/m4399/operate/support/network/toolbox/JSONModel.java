/*
 * Keeps the parsed JSON body as-is for callers to read through json(); a response succeeds only
 * with status 200 and a non-null body.
 */
package cn.m4399.operate.support.network.toolbox;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

public class JSONModel implements ResponseModel {
    private JSONObject json;

    public JSONObject json() {
        return json;
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return code == 200 && json != null;
    }
}
