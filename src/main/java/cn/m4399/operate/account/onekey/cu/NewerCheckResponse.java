/*
 * Response model for a newer check that reads a single flag from the JSON payload.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class NewerCheckResponse implements ResponseModel {
    boolean newer;

    @Override
    public boolean isSuccess(int statusCode, JSONObject data) {
        return statusCode == 200 && new JSONLint().same(100, "code").exist("result").on(data);
    }

    @Override
    public void parse(JSONObject data) {
        // Only an integer 1 under newer sets the flag; a missing key defaults to 0 and gives
        // false.
        newer = data.optInt("newer", 0) == 1;
    }
}
