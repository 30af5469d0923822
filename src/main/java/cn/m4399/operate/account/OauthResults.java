/*
 * Static checks on the code of an AlResult<PopupConfig>, plus clearSession, which hands off to
 * LoginManager.completeLogin.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.support.AlResult;

/**
 * Checks for {@code OAUTH} results.
 */
public class OauthResults {

    public static void clearSession() {
        LoginManager.getInstance().completeLogin();
    }

    public static boolean isLoginSuccess(AlResult<PopupConfig> result) {
        int code = result.code();
        return code == 100 || code == 200;
    }

    public static boolean isLoginFailed(AlResult<PopupConfig> result) {
        int code = result.code();
        // Codes 401 to 403 count as failed even when the result reports success.
        return !result.success() || code == 401 ||
                code == 402 ||
                code == 403;
    }

    public static boolean isAccepted(AlResult<PopupConfig> result) {
        int code = result.code();
        // Code 203 is not accepted; isPendingBind checks it separately.
        return code == 100 ||
                code == 200 ||
                code == 201 ||
                code == 202;
    }

    public static boolean hasUserModel(AlResult<PopupConfig> result) {
        // Checks cardPopup rather than any user field, and needs result.data() to be non-null.
        return null != result.data().cardPopup;
    }

    public static boolean isPendingBind(AlResult<PopupConfig> result) {
        return result.code() == 203;
    }
}
