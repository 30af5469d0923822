/*
 * Posts the login token exchange to a caller-given API and turns the response into an
 * IdNameCallback result. Each post starts a LoginTracker tagged with the app id, secret, current
 * MNC value and channel, and marks it successful only on response code 100. postLogin can hand a
 * multi-account response to a custom CarrierCallback so the user picks an account, while
 * postMultiLogin treats anything but code 100 as failure. Failures go through reportFailure, which
 * notifies the caller and files an error report carrying the same carrier details.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.CarrierCallback;
import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.IdNameCallback;
import cn.m4399.operate.LoginTracker;
import cn.m4399.operate.OnekeyAccountInfo;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

public class CuRequest {
    private static final String LOGIN_STEP = "login";
    private static final String MULTI_LOGIN_STEP = "multi_login";
    private final String appId;
    private final String appSecret;
    private final String signature;

    /**
     * Read each time a tracker or error report is built, so it must be set before posting to
     * appear in them.
     */
    private String channel;

    public CuRequest(String appId, String appSecret, String signature) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.signature = signature;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void postLogin(String api, Map<String, String> params,
                          final IdNameCallback callback, final CarrierCallback carrierCallback) {
        // Started here, before the request is sent, and completed only when the response code is
        // 100.
        final LoginTracker builder = createBuilder();
        Request.post().api(api).body(params).execute(OnekeyAccountBase.class, new AlListener<OnekeyAccountBase>() {
            @Override
            public void onFinished(AlResult<OnekeyAccountBase> result) {
                AlLog.v("****** 4.0 Login-Exchange token: %s", result);
                AlLog.d("====== 4.0 Login-Exchange token: %s", result.success());
                if (result.success()) {
                    final OnekeyAccountBase account = result.data();
                    // A parsed response has code 100 or 100001 (see OnekeyAccountBase.isSuccess);
                    // 100 carries tokens, while 100001 carries a phone and an account list.
                    if (result.code() == 100) {
                        builder.success();
                        callback.onResult(0L, result.message(), OnekeyAccountInfo.copyOf(account));
                    } else {
                        // With the DefaultCarrierCallback that login() supplies, a multi-account
                        // response is reported as a login failure; any other CarrierCallback
                        // receives the phone and the account list to choose from.
                        if (carrierCallback instanceof DefaultCarrierCallback) {
                            reportFailure(callback, result, LOGIN_STEP);
                        } else {
                            carrierCallback.showAccounts(account.phone, account.accounts);
                        }
                    }
                } else {
                    reportFailure(callback, result, LOGIN_STEP);
                }
            }
        });
    }

    public void postMultiLogin(String api, Map<String, String> params, final IdNameCallback callback) {
        final LoginTracker builder = createBuilder();
        Request.post().api(api).body(params).execute(OnekeyAccountBase.class, new AlListener<OnekeyAccountBase>() {
            @Override
            public void onFinished(AlResult<OnekeyAccountBase> result) {
                AlLog.v("****** 4.1 Login-Exchange token: %s", result);
                AlLog.d("====== 4.1 Login-Exchange token: %s", result.success());
                if (result.success()) {
                    final OnekeyAccountBase account = result.data();
                    if (result.code() == 100) {
                        builder.success();
                        callback.onResult(0L, result.message(), OnekeyAccountInfo.copyOf(account));
                    } else {
                        reportFailure(callback, result, MULTI_LOGIN_STEP);
                    }
                } else {
                    reportFailure(callback, result, MULTI_LOGIN_STEP);
                }
            }
        });
    }

    /**
     * The caller is notified before the report is filed, and notifyFailure may also clear the
     * pending login callback and reset the config.
     */
    private void reportFailure(IdNameCallback callback, AlResult<OnekeyAccountBase> result, String step) {
        OneKeyMain.notifyFailure(callback, result.code(), result.message());
        new ErrorReport().withResult(result).setSubject(step).setP3rdInfo(appId, appSecret, signature, channel).report();
    }

    private LoginTracker createBuilder() {
        return new LoginTracker().setP3rdInfo(appId, appSecret, MNC.value(), channel).setSubject("login").start();
    }
}
