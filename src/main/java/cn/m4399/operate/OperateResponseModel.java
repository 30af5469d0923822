/*
 * Response model that counts a reply as successful when its JSON has a non-empty "code" field,
 * then keeps only the boolean "result" field.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class OperateResponseModel implements ResponseModel {
    private boolean result;

    public boolean getResult() {
        return result;
    }

    @Override
    public boolean isSuccess(int state, JSONObject json) {
        return new JSONLint().
                notEmpty("code").
                on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // optBoolean gives false when "result" is missing.
        result = json.optBoolean("result");
    }
}
