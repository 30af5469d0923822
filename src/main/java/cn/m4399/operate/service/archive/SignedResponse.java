/*
 * Holds the response of a cloud-archive call: success is decided by JSONLint with the value 100
 * and the "code" field, and parse keeps the encrypted "data" and its "sign", with optString giving
 * "" for a missing key.
 */
package cn.m4399.operate.service.archive;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class SignedResponse implements ResponseModel {
    String data = "";
    String sign = "";

    @Override
    public boolean isSuccess(int statusCode, JSONObject content) {
        return new JSONLint().same(100, "code").on(content);
    }

    @Override
    public void parse(JSONObject content) {
        data = content.optString("data");
        sign = content.optString("sign");
    }
}
