/*
 * Response model for the login token exchange posted by CuRequest. isSuccess stores the response
 * code and accepts only codes 100 and 100001, and parse relies on that stored code to pick its
 * branch: 100 fills the token fields, while 100001 fills a phone and a list of accounts to choose
 * from. Only the fields of the matching branch are set; the rest keep their defaults.
 */
package cn.m4399.operate.account.onekey.main;

import android.text.TextUtils;

import cn.m4399.operate.UserAccount;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User account.
 */
public class OnekeyAccountBase implements ResponseModel {
    protected String uid;
    protected String accessToken;
    protected String refreshToken;
    protected boolean register;
    protected String phoneNumber;
    protected String protocolText;
    protected String operatorName;
    protected boolean available;
    /**
     * Package-visible so CuRequest can pass it and accounts to CarrierCallback.showAccounts.
     */
    String phone;
    private int code;
    /**
     * Filled only in the 100001 branch; stays empty for code 100 or when the data array is
     * missing.
     */
    final List<UserAccount> accounts = new ArrayList<>();

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isRegister() {
        return register;
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getProtocolText() {
        return protocolText;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public boolean isAvailable() {
        return available;
    }

    @Override
    public boolean isSuccess(int status, JSONObject node) {
        code = node.optInt("code");
        // Both codes need HTTP 200 and a non-null result node; for example status 200 with code
        // 100001 and a result passes, while code 100 with a null result fails.
        return status == 200
                && (code == 100 || code == 100001) && !node.isNull("result");
    }

    @Override
    public void parse(JSONObject node) {
        if (code == 100) {
            uid = node.optString("uid");
            accessToken = node.optString("accessToken");
            refreshToken = node.optString("refreshToken");
            register = node.optInt("register", 0) == 1;
            phoneNumber = node.optString("phone");
            protocolText = node.optString("protocol");
            // Taken from the device's current network at parse time, not from the response.
            operatorName = MNC.current().name();
            // A missing or empty refresh token marks the account unavailable.
            available = !TextUtils.isEmpty(refreshToken);
        } else { // 100001
            phone = node.optString("phone", "1**********");
            JSONArray data = node.optJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject user = data.optJSONObject(i);
                    // Entries that are not objects are skipped rather than ending the parse.
                    if (user != null) {
                        String uid = user.optString("uid");
                        String username = user.optString("username");
                        String nickname = user.optString("nick");
                        String lastLoginTime = user.optString("loginTime");
                        String facePath = user.optString("sface");
                        accounts.add(new UserAccount(uid, username, nickname, lastLoginTime, facePath));
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "User{" +
                "uid='" + uid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", register='" + register + '\'' +
                '}';
    }
}
