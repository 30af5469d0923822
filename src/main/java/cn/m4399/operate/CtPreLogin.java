/*
 * Runs CtAuth pre-login and keeps the last parsed status in preLoginResult. Each request goes
 * through requestPreLogin2, which tracks success with LoginTracker, sends an ErrorReport when the
 * status is invalid, and then calls its listener. preLogin stores the app id and starts a request;
 * checkPreLogin reuses a valid status or requests again; resetPreLogin drops the status and
 * requests again. preLoginAppId is set only in preLogin, and every tracker and report reads it.
 */
package cn.m4399.operate;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

class CtPreLogin {

    private String preLoginAppId;
    private String preLoginAppKey;
    private PreLoginStatus preLoginResult = new PreLoginStatus();
    /**
     * The three timeout values (5 000, 5 000 and 10 000) are passed to every requestPreLogin call.
     */
    private final CtSetting ctSetting = new CtSetting(5 * 1000, 5 * 1000, 10 * 1000);

    private boolean isPreLoggedIn() {
        return preLoginResult.isValid();
    }

    void resetPreLogin() {
        // A fresh, empty status replaces the old one, so until the callback fires, isPreLoggedIn
        // reflects that empty status.
        preLoginResult = new PreLoginStatus();

        requestPreLogin2(new ResultListener() {
            @Override
            public void onResult(String origin) {
                AlLog.d("====== 3.4: reset Ct SDK pre-login status: %s", isPreLoggedIn());
                AlLog.v("====== 3.4: reset Ct SDK pre-login status: %s", preLoginResult);
            }
        });
    }

    void preLogin(String appId, String appKey, final ResultCallback2 callback) {
        preLoginAppId = appId;
        preLoginAppKey = appKey;

        requestPreLogin2(new ResultListener() {
            @Override
            public void onResult(String origin) {
                AlLog.d("====== 1.2 Pre-Login Ct SDK: %s", isPreLoggedIn());
                AlLog.v("****** 1.2 Pre-Login Ct SDK: %s", origin);

                // Code and message come from the parsed status, whether or not it is valid.
                callback.onResult(preLoginResult.code, preLoginResult.getMessage());
            }
        });
    }

    void checkPreLogin(final AlListener<PreLoginStatus> listener) {
        // A valid status answers at once with AlResult.OK and makes no new request.
        if (isPreLoggedIn()) {
            AlLog.d("====== 2.1.0 Ct SDK use current preLogin state");
            listener.onFinished(new AlResult<PreLoginStatus>(AlResult.OK));
            return;
        }

        requestPreLogin2(new ResultListener() {
            @Override
            public void onResult(String origin) {
                AlLog.d("====== 2.1.1 Ct SDK preLogin: %s", isPreLoggedIn());
                AlLog.v("****** 2.1.1 Ct SDK preLogin: %s", origin);

                listener.onFinished(
                        new AlResult<PreLoginStatus>(
                                preLoginResult.code,
                                isPreLoggedIn(),
                                preLoginResult.getMessage()
                        )
                );
            }
        });
    }

    void requestPreLogin2(final ResultListener callback) {
        final String mnc = MNC.value();
        final LoginTracker request = new LoginTracker()
                .setSubject("pre_login")
                .setP3rdInfo("tianyi", "4.5.9", mnc, preLoginAppId).start();
        CtAuth.getInstance().requestPreLogin(ctSetting, new ResultListener() {
            @Override
            public void onResult(String data) {
                // Overwritten before the listener runs, so callers read the new status inside
                // their callback.
                preLoginResult = PreLoginStatus.parse(data);
                if (preLoginResult.isValid()) {
                    request.success();
                } else {
                    new ErrorReport().setSubject("pre_login").putValue("p3rdErr", (Object) data).setP3rdInfo(
                            "tianyi", "4.5.9", mnc, preLoginAppId
                    ).report();
                }

                // The raw response string goes to the caller after parsing and reporting.
                callback.onResult(data);
            }
        });
    }

    public PreLoginStatus3 getState() {
        // Read once into a local; if no status is held, a fixed fallback with code 80104 is
        // returned.
        PreLoginStatus status = preLoginResult;
        if (status != null) {
            return new PreLoginStatus3(
                    status.code, status.operatorType, 2, ""
            );
        }

        return new PreLoginStatus3(
                80104L, 3, 3, ""
        );
    }
}
