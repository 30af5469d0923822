package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Answer of the CM union auth page: the token to exchange, or the failure code.
 */
class AuthResult {
    /**
     * Stays 80104 when there is no JSON or no resultCode, so a missing answer counts as a failure.
     */
    int code = ResultCode.ERROR_CODE_80104;
    String message = "";
    String accessToken;

    static AuthResult parse(JSONObject json) {
        AuthResult result = new AuthResult();
        if (json != null) {
            result.code = json.optInt("resultCode", ResultCode.ERROR_CODE_80104);
            result.message = json.optString("resultDesc");
            result.accessToken = json.optString("token");
        }
        return result;
    }

    boolean isSuccess() {
        // Success needs both code 0 and a non-empty token.
        return code == 0 && !TextUtils.isEmpty(accessToken);
    }

    /**
     * The auth page is closed on any failure but the user's own cancel or switch (80200, 80201),
     * which the page handles itself.
     */
    boolean shouldFinishAuth() {
        return !isSuccess() && code != ResultCode.ERROR_CODE_80200 && code != 80201;
    }

    @Override
    public String toString() {
        return "AuthResult{code=" + code + ", message='" + message + "'}";
    }
}
