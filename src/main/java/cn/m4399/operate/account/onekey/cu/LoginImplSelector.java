/*
 * Holds the current Unicom pre-login and whether its number is new. init, fetchPreLogin and reset
 * all go through requestPreLogin. It asks UniAccountHelper for a pre-login and parses the reply
 * into preLogin; when the reply succeeded and the new-user check is on, it runs checkNewer before
 * the listener is told. getStatus, getPhoneNo and getAccessCode read the shared preLogin and
 * newPhoneNo, so they reflect whichever reply arrived last.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.PreLoginStatus3;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyMain;
import cn.m4399.operate.account.onekey.main.SignUtil;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;

import com.unicom.online.account.shield.UniAccountHelper;

/**
 * Unicom pre-login state: the masked number and access code, and, when the new-user check is on,
 * whether the number is new. It is valid until it is reset or expires.
 */
class LoginImplSelector {
    private static final String NEWER_CHECK_PATH = "/onekey/sdk/android/v2.0/newer-check.html";
    /**
     * A fresh OneKeyLogin has expiredTime 0, so isValid is false and the first fetchPreLogin
     * always asks the SDK.
     */
    private OneKeyLogin preLogin = new OneKeyLogin();
    private boolean newPhoneNo;
    private String service;
    private boolean newerCheck;

    /**
     * service and newerCheck are stored before the request because checkNewer reads them inside
     * the SDK callback; this callback gets only the code and message, not the pre-login itself.
     */
    void init(String cuKey, String service, boolean newerCheck, final ResultCallback2 callback) {
        this.service = service;
        this.newerCheck = newerCheck;
        requestPreLogin(new AlListener<OneKeyLogin>() {
            @Override
            public void onFinished(AlResult<OneKeyLogin> result) {
                AlLog.d("====== 1.2 Pre-Login Cu SDK: %s", result.success());
                callback.onResult(result.code(), result.message());
            }
        });
    }

    void fetchPreLogin(AlListener<OneKeyLogin> listener) {
        // A valid pre-login is reused without asking the SDK again.
        if (preLogin.isValid()) {
            // Code 0 with success true matches what isValid already required of the cached
            // pre-login.
            listener.onFinished(new AlResult<>(0, true, "success", preLogin));
            return;
        }
        requestPreLogin(listener);
    }

    void reset() {
        // Clearing first means getStatus and fetchPreLogin see no stale number while the new
        // request runs; its result is only logged, and a later fetchPreLogin reuses it while it is
        // valid.
        preLogin = new OneKeyLogin();
        newPhoneNo = false;
        requestPreLogin(new AlListener<OneKeyLogin>() {
            @Override
            public void onFinished(AlResult<OneKeyLogin> result) {
                AlLog.d("====== 5.0 Cu SDK reset pre-login: %s", result.success());
            }
        });
    }

    private void requestPreLogin(final AlListener<OneKeyLogin> listener) {
        UniAccountHelper.getInstance().preLogin(UnicomAccount.TIMEOUT_MS, new UniAccountHelper.ResultListener() {
            @Override
            public void onResult(String response) {
                // preLogin is replaced whatever the outcome, so an empty or failed reply leaves an
                // invalid pre-login behind.
                preLogin = OneKeyLogin.parse(response);
                final AlResult<OneKeyLogin> result = new AlResult<>(preLogin.code,
                        preLogin.isValid(), preLogin.message, preLogin);
                // checkNewer later passes this same result on, so the listener sees the pre-login
                // outcome unchanged and only newPhoneNo is affected.
                if (result.success() && newerCheck) {
                    checkNewer(result, listener);
                } else {
                    listener.onFinished(result);
                }
            }
        });
    }

    /**
     * Asks the back end whether the number has no account yet; a failed check counts as not new.
     */
    private void checkNewer(final AlResult<OneKeyLogin> preLoginResult, final AlListener<OneKeyLogin> listener) {
        String clientId = OneKeyMain.getInstance().getClientId();
        Request.post().api(SignUtil.baseUrl() + NEWER_CHECK_PATH)
                .body("clientId", clientId)
                .body("service", service)
                .body("accessCode", preLogin.accessCode)
                .body("sign", SignUtil.sign(preLogin.accessCode, clientId, service))
                .execute(NewerCheckResponse.class, new AlListener<NewerCheckResponse>() {
                    @Override
                    public void onFinished(AlResult<NewerCheckResponse> result) {
                        // A failed request leaves newPhoneNo false, and the listener is told in
                        // either case.
                        newPhoneNo = result.success() && result.data().newer;
                        listener.onFinished(preLoginResult);
                    }
                });
    }

    PreLoginStatus3 getStatus() {
        // phoneNo becomes "" when no reply has set it, for example before the first pre-login or
        // after reset.
        return new PreLoginStatus3(preLogin.code, MNC.current().ordinal(), 1,
                preLogin.phoneNo == null ? "" : preLogin.phoneNo, newPhoneNo);
    }

    String getPhoneNo() {
        return preLogin.phoneNo;
    }

    String getAccessCode() {
        return preLogin.accessCode;
    }
}
