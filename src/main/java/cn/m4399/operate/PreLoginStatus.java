/*
 * Parses a pre-login response string into a status. The code stays 80104 when the response is
 * empty, cannot be parsed, or has no result field. The optional data object supplies the access
 * code, expiry time and operator type. isValid accepts only code 0 with an expiry still in the
 * future. getMessage falls back to a localized not-pre-logged-in text for 80104 and to "Unknown
 * error" for any other code.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.Res;

import org.json.JSONObject;

class PreLoginStatus {
    // 80104: 尚未预登录
    int code = 80104;
    private String message;
    private String accessCode;
    private long expiredTime;
    String operatorType;

    static PreLoginStatus parse(String response) {
        PreLoginStatus status = new PreLoginStatus();
        if (TextUtils.isEmpty(response)) {
            return status;
        }

        // Any parse error is printed and swallowed. Fields set before the error keep their values,
        // and the rest stay at their defaults.
        try {
            JSONObject json = new JSONObject(response);
            status.code = json.optInt("result", 80104);
            status.message = json.optString("msg", "");
            // -10008 replaces the server message with the localized over-limit text.
            if (status.code == -10008) {
                status.message = Res.getString(Res.string("m4399_login_error_over_limit"));
            }

            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                status.accessCode = data.optString("accessCode");
                status.expiredTime = data.optLong("expiredTime");
                status.operatorType = data.optString("operatorType");
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }

        return status;
    }

    String getMessage() {
        if (!TextUtils.isEmpty(message)) {
            return message;
        } else {
            return code == 80104
                    ? Res.getString(Res.string("ct_account_error_not_pre_login"))
                    : "Unknown error";
        }
    }

    @Override
    public String toString() {
        return "CtPreLoginStatus{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessCode='" + accessCode + '\'' +
                ", expiredTime=" + expiredTime +
                '}';
    }

    boolean isValid() {
        // expiredTime is compared with the device clock in milliseconds. A missing expiredTime
        // reads as 0, so the status is never valid in that case.
        return code == 0 && System.currentTimeMillis() < expiredTime;
    }
}
