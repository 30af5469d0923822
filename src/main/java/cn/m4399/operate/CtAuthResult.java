/*
 * Parses the CT auth page's JSON answer into a result code, a message and the two codes; isSuccess
 * needs code 0 and a non-empty access code.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Answer of the CT auth page, in the same shape as its pre-login: result, msg and data with the
 * access and auth codes.
 */
class CtAuthResult {
    /**
     * Stays the failure code when the response is empty, is not JSON, or lacks result.
     */
    private int code = ResultCode.ERROR_CODE_80104;
    private String message = "";
    String accessCode;
    String authCode;

    static CtAuthResult parse(String response) {
        CtAuthResult result = new CtAuthResult();
        if (TextUtils.isEmpty(response)) {
            return result;
        }
        try {
            JSONObject json = new JSONObject(response);
            result.code = json.optInt("result", ResultCode.ERROR_CODE_80104);
            result.message = json.optString("msg");
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                result.accessCode = data.optString("accessCode");
                result.authCode = data.optString("authCode");
            }
        } catch (Exception e) {
            // A malformed response leaves every field at its default, so isSuccess stays false.
            e.printStackTrace();
        }
        return result;
    }

    boolean isSuccess() {
        // Code 0 alone isn't enough; an answer without an access code counts as a failure.
        return code == 0 && !TextUtils.isEmpty(accessCode);
    }

    int code() {
        return code;
    }

    String message() {
        return message;
    }

    @Override
    public String toString() {
        return "CtAuthResult{code=" + code + ", message='" + message + "'}";
    }
}
