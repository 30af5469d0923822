/*
 * Models the OAuth endpoint's reply. isSuccess stores the code and message, updates
 * LoginBindPhone's static state as a side effect, and accepts a fixed set of codes. parse then
 * fills only the parts that belong to that code. Because parse switches on code, isSuccess must
 * run first. needVerify, needSync and userValid sort accepted codes into flows for callers such as
 * LoginWebFragment.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.ResponseModel;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 登录授权接口返回结果的封装。
 */
public class OauthModel implements ResponseModel, Serializable {

    private static final int CODE_NEED_SYNC_WAP = 102;
    private static final int CODE_NEED_SYNC_BOX = 10219;
    private static final int CODE_NEED_VERIFY_TWICE = 101;
    private static final int CODE_HIGH_RISK_ACCOUNT = 103;
    public static final int CODE_FORBIDDEN_ACCOUNT = 104;

    int code;
    UserModel userModel;
    VerifyModel verifyModel;
    SyncUiModel syncUiModel;

    String message;
    String webMainUrl;
    String webBackupUrl;
    String smsMainUrl;
    String smsBackupUrl;

    @Override
    public boolean isSuccess(int topCode, JSONObject data) {
        // The bind-phone state is refreshed for every reply, including those with codes that are
        // not accepted.
        code = data.optInt("code");
        message = data.optString("message");
        LoginBindPhone.parseConnects(data);
        // Nine codes are accepted: 100, 200, 101, 102, 10219, 103, 104, 607 and 608. A code such
        // as 500 makes the request fail.
        return code == 200
                || code == 100
                || code == CODE_NEED_VERIFY_TWICE
                || code == CODE_NEED_SYNC_WAP
                || code == CODE_NEED_SYNC_BOX
                || code == CODE_HIGH_RISK_ACCOUNT
                || code == CODE_FORBIDDEN_ACCOUNT
                || code == 607
                || code == 608;
    }

    public boolean needSync() {
        return code == CODE_NEED_SYNC_WAP || code == CODE_NEED_SYNC_BOX;
    }

    public boolean needVerify() {
        // These are exactly the codes for which parse builds a verifyModel.
        return code == CODE_NEED_VERIFY_TWICE
                || code == CODE_HIGH_RISK_ACCOUNT
                || code == CODE_FORBIDDEN_ACCOUNT;
    }

    @Override
    public void parse(JSONObject data) {
        // Switch config and runtime data are applied for every accepted code before the per-code
        // parsing.
        ProviderHub.getInstance().getFabController().applySwitchConfig(data);
        ActionLauncher.updateRuntime(data);
        // userModel is always non-null after parse but is filled only for 100 and 200 from the
        // root object, or for 101, 102 and 10219 from a "user" object when present.
        userModel = new UserModel();

        switch (code) {
            case 200:
            case 100:
                userModel.parse(data);
                break;

            case CODE_NEED_VERIFY_TWICE:
                JSONObject userObj = data.optJSONObject("user");
                if (null != userObj) {
                    userModel.parse(userObj);
                }
                verifyModel = new VerifyModel();
                verifyModel.load(data, message);
                break;

            case CODE_HIGH_RISK_ACCOUNT:
            case CODE_FORBIDDEN_ACCOUNT:
                verifyModel = new VerifyModel();
                verifyModel.load(data, message);
                break;

            case CODE_NEED_SYNC_WAP:
            case CODE_NEED_SYNC_BOX:
                userObj = data.optJSONObject("user");
                if (null != userObj) {
                    userModel.parse(userObj);
                }

                syncUiModel = new SyncUiModel();
                // When "config" is absent, syncUiModel exists with all fields null.
                JSONObject configObj = data.optJSONObject("config");
                if (null != configObj) {
                    syncUiModel.parse(configObj);
                }
                break;

            case 607:
            case 608:
                // Codes 607 and 608 carry only fallback login URLs, so userModel stays empty.
                webMainUrl = data.optString("login_url");
                webBackupUrl = data.optString("login_url_backup");
                smsMainUrl = data.optString("login_url_phone");
                smsBackupUrl = data.optString("login_url_backup_phone");
                break;
        }
    }

    @Override
    public String toString() {
        String log = "OauthModel{" +
                ", code=" + code +
                ", user=" + userModel +
                ", verifyModel=" + verifyModel +
                ", syncUiModel=" + syncUiModel +
                ", webMainUrl='" + webMainUrl + '\'' +
                ", webBackupUrl='" + webBackupUrl + '\'' +
                ", smsMainUrl='" + smsMainUrl + '\'' +
                ", smsBackupUrl='" + smsBackupUrl + '\'' +
                '}';

        return log;
    }

    public boolean userValid() {
        // Narrower than isSuccess: only 100 and 200 carry a full user.
        return code == 100 || code == 200;
    }

    static class SyncUiModel {
        String title;
        String content;
        String account;
        String nickname;
        String buttonName;

        void parse(JSONObject data) {
            // Missing fields become empty strings, and buttonName falls back to the confirm
            // resource string when btn_ok or its name is missing or empty.
            title = data.optString("title", "");
            content = data.optString("content", "");
            account = data.optString("account", "");
            nickname = data.optString("nickname", "");

            JSONObject btnOk = data.optJSONObject("btn_ok");
            if (null != btnOk) {
                buttonName = btnOk.optString("name", "");
            }
            if (TextUtils.isEmpty(buttonName)) {
                buttonName = Res.getString(Res.string("m4399_action_confirm"));
            }
        }
    }
}
