package cn.m4399.operate.account.onekey.cu;

import android.text.TextUtils;

import cn.m4399.operate.ResultCode;

import org.json.JSONObject;

/**
 * Result of a Unicom pre-login: the masked number shown on the login page and the access code it
 * hands on. The code stays 80104 (not pre-logged in) until a response sets it.
 */
class OneKeyLogin {
    int code = ResultCode.ERROR_CODE_80104;
    String message = "";
    String phoneNo;
    String accessCode;
    private long expiredTime;

    static OneKeyLogin parse(String response) {
        OneKeyLogin result = new OneKeyLogin();
        // An empty response keeps code 80104 and so is never valid.
        if (TextUtils.isEmpty(response)) {
            return result;
        }
        try {
            JSONObject json = new JSONObject(response);
            result.code = json.optInt("resultCode", ResultCode.ERROR_CODE_80104);
            result.message = json.optString("resultMsg");
            result.phoneNo = json.optString("mobile");
            result.accessCode = json.optString("accessCode");
            // A missing expiredTime gives 0, which makes the result invalid at once.
            result.expiredTime = json.optLong("expiredTime");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Valid only with code 0 before expiredTime, in milliseconds.
     */
    boolean isValid() {
        return code == 0 && System.currentTimeMillis() < expiredTime;
    }

    @Override
    public String toString() {
        // The access code is left out of the text.
        return "OneKeyLogin{code=" + code + ", message='" + message + "', phoneNo='" + phoneNo + "'}";
    }
}
