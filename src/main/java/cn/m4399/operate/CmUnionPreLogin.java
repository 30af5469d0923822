/*
 * Runs and caches a pre-login through the client returned by CmUnionLogin.createClient. Every path
 * goes through requestPreLogin, which calls fetchPhoneInfo with the stored config's id and key,
 * replaces preLoginResult with the parsed reply, sends a success or error report, and then calls
 * the given callback. preLogin stores the config, so it has to run before reset or
 * fetchPreLoginResult send a request; fetchPreLoginResult reuses a cached valid result instead of
 * requesting again.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

class CmUnionPreLogin {

    private static final int REQUEST_CODE = 111;

    /**
     * Shared by all methods and overwritten by each reply; null until reset runs or the first
     * reply is parsed.
     */
    PreLoginStatus2 preLoginResult;
    String phoneNumber;
    ClientConfig config;

    private boolean hasValidPreLogin() {
        return preLoginResult != null && preLoginResult.isValid();
    }

    void reset() {
        // The earlier status is dropped before the request is sent; the reply later overwrites
        // this new object.
        preLoginResult = new PreLoginStatus2();
        requestPreLogin(new JsonCallback2() {
            @Override
            public void onResult(int status, JSONObject response) {
                AlLog.d(
                        "====== 5.0 CmUnion reset token: %s", hasValidPreLogin());
                AlLog.v(
                        "****** 5.0 CmUnion reset token: %s", response);
            }
        });
    }

    void preLogin(String phoneNumber, ClientConfig config,
                  final ResultCallback2 callback) {
        this.phoneNumber = phoneNumber;
        this.config = config;

        // The callback receives the code and description parsed from the reply, not the raw status
        // argument.
        requestPreLogin(new JsonCallback2() {
            @Override
            public void onResult(int status, JSONObject response) {
                AlLog.d(
                        "====== 1.2 Pre-Login CmUnion SDK: %s",
                        hasValidPreLogin());
                AlLog.v(
                        "****** 1.2 Pre-Login CmUnion SDK: %s", response);

                // 使用联合的状态码回调
                callback.onResult(preLoginResult.resultCode, preLoginResult.resultDesc);
            }
        });
    }

    void fetchPreLoginResult(final AlListener<PreLoginStatus2> callback) {
        if (hasValidPreLogin()) {
            AlLog.d("====== 2.1.0 CmUnion use current preLogin state");
            // A cached valid result answers at once with AlResult.OK and no network call.
            callback.onFinished(new AlResult<>(AlResult.OK));

            return;
        }

        requestPreLogin(new JsonCallback2() {
            @Override
            public void onResult(int status, JSONObject response) {
                AlLog.d(
                        "====== 2.1.1 CmUnion preLogin now: %s",
                        hasValidPreLogin());
                AlLog.v(
                        "****** 2.1.1 CmUnion preLogin now: %s", response);

                // The success flag of the result is the validity of the freshly parsed status.
                callback.onFinished(new AlResult<>(
                        preLoginResult.resultCode, hasValidPreLogin(), preLoginResult.resultDesc));
            }
        });
    }

    private void requestPreLogin(final JsonCallback2 callback) {
        final String mnc = MNC.value();
        final LoginTracker report =
                new LoginTracker().setSubject("pre_login")
                        .setP3rdInfo("cmcc", "5.9.7", mnc, config.cmId())
                        .start();
        CmUnionLogin.createClient().fetchPhoneInfo(
                config.cmId(), config.cmKey(), new JsonCallback2() {
                    @Override
                    public void onResult(int status, JSONObject result) {
                        // Stored before the callback runs, so callers that read preLoginResult or
                        // hasValidPreLogin see this reply.
                        preLoginResult = PreLoginStatus2.fromJson(result);
                        if (preLoginResult.isValid()) {
                            report.success();
                        } else {
                            new ErrorReport()
                                    .setSubject("pre_login")
                                    .putValue("p3rdErr", result)
                                    .setP3rdInfo("cmcc", "5.9.7", mnc, config.cmId())
                                    .report();
                        }
                        callback.onResult(status, result);
                    }
                }, REQUEST_CODE);
    }

    PreLoginStatus3 getResult() {
        if (preLoginResult != null) {
            // With a status present, the result carries its code and the ordinal of MNC.current();
            // before any attempt it falls back to ERROR_CODE_80104 with fixed values.
            return new PreLoginStatus3(preLoginResult.resultCode, MNC.current().ordinal(), 0, "");
        }

        return new PreLoginStatus3(
                ResultCode.ERROR_CODE_80104, 3, 3, "");
    }
}
