/*
 * Reads a boolean "result" from a JSON response whose "code" field is present and non-empty.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public final class ResultResponse implements ResponseModel {
    private boolean result;

    @Override
    public boolean isSuccess(int code, JSONObject context) {
        // Success is judged only on the body through JSONLint; the code argument is not consulted.
        return new JSONLint().notEmpty("code").on(context);
    }

    @Override
    public void parse(JSONObject context) {
        // A missing key reads as false.
        result = context.optBoolean("result");
    }

    public boolean getResult() {
        return result;
    }
}
