package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Result of a CM union pre-login: the masked number and how long its token stays usable. The code
 * stays 80104 (not pre-logged in) until a response sets it.
 */
class PreLoginStatus2 {
    int resultCode = ResultCode.ERROR_CODE_80104;
    String resultDesc = "";
    String phone;
    private long expiredTime;

    static PreLoginStatus2 fromJson(JSONObject json) {
        PreLoginStatus2 status = new PreLoginStatus2();
        // A null json gives the default status: code 80104, which is never valid.
        if (json != null) {
            // An absent resultCode keeps 80104 rather than 0, so a missing field is never read as
            // success.
            status.resultCode = json.optInt("resultCode", ResultCode.ERROR_CODE_80104);
            status.resultDesc = json.optString("resultDesc");
            status.phone = json.optString("phone");
            // A missing expiredTime is 0, which makes isValid() false at any current time.
            status.expiredTime = json.optLong("expiredTime");
        }
        return status;
    }

    /**
     * Valid only with code 0 before expiredTime, in milliseconds.
     */
    boolean isValid() {
        return resultCode == 0 && System.currentTimeMillis() < expiredTime;
    }

    @Override
    public String toString() {
        return "PreLoginStatus2{resultCode=" + resultCode + ", resultDesc='" + resultDesc
                + "', phone='" + phone + "', expiredTime=" + expiredTime + '}';
    }
}
