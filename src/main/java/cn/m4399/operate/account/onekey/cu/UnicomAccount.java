/*
 * Carrier adapter that drives one-tap login through UniAccountHelper and LoginImplSelector.
 * requestToken, or login on first use, initialises the helper and marks the adapter ready.
 * setResultListener runs a pre-login and reports its outcome, while login runs a pre-login and
 * then opens CuLoginActivity with a LoginCallback as its listener. ResultRunnable later stores the
 * access token and posts it through CuRequest with the fields that buildParams adds.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.CarrierCallback;
import cn.m4399.operate.CarrierSdk;
import cn.m4399.operate.IdNameCallback;
import cn.m4399.operate.PreLoginStatus3;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.CuRequest;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyMain;
import cn.m4399.operate.account.onekey.main.SignUtil;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;

import com.unicom.online.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

public class UnicomAccount implements CarrierSdk {
    static final int TIMEOUT_MS = 10 * 1000;

    private final String service;
    private final String appId;
    /**
     * Package-visible state shared with CuLoginActivity and ResultRunnable. The listener, UI
     * config and login URL are set for each login, and accessToken is set from a successful
     * result.
     */
    AlListener<String> loginListener;
    AuthUiConfig uiConfig;
    String apiUrl;
    String accessToken;
    final CuRequest httpClient;
    final LoginImplSelector accountApi;
    boolean newerCheck;
    private boolean ready;

    public UnicomAccount(String appId, String service) {
        this.appId = appId;
        this.service = service;
        accountApi = new LoginImplSelector();
        httpClient = new CuRequest("unicom", "6.1.3", "unicom");
    }

    @Override
    public boolean isSupported() {
        return ready;
    }

    AlListener<String> getLoginListener() {
        return loginListener;
    }

    AuthUiConfig getUiConfig() {
        return uiConfig;
    }

    @Override
    public String getCarrierName() {
        return appId;
    }

    @Override
    public void requestToken(ClientConfig clientConfig, final ResultCallback2 callback) {
        final String cuKey = clientConfig.cuKey();

        // Both keys must be non-empty. Otherwise nothing is initialised and the callback gets code
        // 180 with the config-missing message.
        if (!TextUtils.isEmpty(cuKey)
                && !TextUtils.isEmpty(clientConfig.cuPublicKey())) {
            initThirdSdk(clientConfig);
            newerCheck = clientConfig.enableNewerCheck(appId);
            accountApi.init(cuKey, service, newerCheck, callback);
            httpClient.setChannel(cuKey);
        } else {
            callback.onResult(180,
                    Res.getString(Res.string("m4399_login_error_config_miss")));
        }
    }

    private void initThirdSdk(ClientConfig clientConfig) {
        UniAccountHelper helper = UniAccountHelper.getInstance();
        helper.setUseCacheFlag(false);
        helper.init(AlContext.appContext(), clientConfig.cuKey(), false);
        ready = true;
        AlLog.d("====== 1.2 Init 3rd service: %s, %s ", getCarrierName(), isSupported());
    }

    @Override
    public void setResultListener(final ResultCallback2 callback) {
        if (isSupported()) {
            accountApi.fetchPreLogin(new AlListener<OneKeyLogin>() {
                @Override
                public void onFinished(AlResult<OneKeyLogin> auth) {
                    // A successful pre-login becomes code 6 when the new-user check is on and the
                    // status marks the number as new. Every other outcome passes through
                    // unchanged.
                    if (auth.success() && newerCheck
                            && accountApi.getStatus().isNewPhoneNo()) {
                        callback.onResult(6,
                                Res.getString(Res.string("m4399_login_error_new_user_disabled")));
                    } else {
                        callback.onResult(auth.code(), auth.message());
                    }
                }
            });
        } else {
            // Without earlier initialisation, the pre-login is skipped and code 80103 is reported.
            callback.onResult(80103,
                    Res.getString(Res.string("m4399_login_error_not_init")));
        }
    }

    @Override
    public PreLoginStatus3 getSession() {
        return accountApi.getStatus();
    }

    @Override
    public void login(final Activity activity, ClientConfig config, final AuthUiConfig uiConfig,
                      final IdNameCallback idNameCallback, final CarrierCallback carrierCallback) {
        // Login can run without requestToken, because the helper is initialised here on first use.
        if (!ready) {
            initThirdSdk(config);
            AlLog.d("====== 3.1 Login-Cu: 3rd service OK: %s", ready);
        }

        accountApi.fetchPreLogin(new AlListener<OneKeyLogin>() {
            @Override
            public void onFinished(AlResult<OneKeyLogin> result) {
                if (result.success()) {
                    apiUrl = config.cuApi();
                    startLoginActivity(activity, uiConfig, carrierCallback);
                } else {
                    // Pre-login failures go to the callback passed to login, while the later login
                    // result goes to OneKeyMain's callback.
                    OneKeyMain.notifyFailure(idNameCallback, result.code(), result.message());
                }
            }
        });
    }

    private void startLoginActivity(Activity activity, AuthUiConfig uiConfig,
                                    CarrierCallback carrier) {
        // A null UI config is replaced by a default one, which CuLoginActivity reads through
        // getUiConfig.
        this.uiConfig = uiConfig == null ? new AuthUiConfig() : uiConfig;
        IdNameCallback callback = OneKeyMain.getInstance().getIdNameCallback();
        loginListener = new LoginCallback(this, activity, callback, carrier);
        AlLog.d("====== 3.2 Login-Cu start activity...");
        MNC.showP3rdAndMNC(Res.string("m4399_login_3rd_uc"));
        Intent intent = new Intent(activity, CuLoginActivity.class);
        intent.putExtra(CuLoginActivity.EXTRA_PHONE_NO, accountApi.getPhoneNo());
        intent.putExtra(CuLoginActivity.EXTRA_ACCESS_CODE, accountApi.getAccessCode());
        activity.startActivity(intent);
        // The config's logo width and height values are passed as the enter and exit animation
        // resources.
        activity.overridePendingTransition(this.uiConfig.getLogoWidth(),
                this.uiConfig.getLogoHeight());
    }

    @Override
    public void setCarrier(String account) {
        httpClient.postMultiLogin(apiUrl, buildParams(account, new HashMap<String, String>()),
                OneKeyMain.getInstance().getIdNameCallback());
    }

    /**
     * Writes into the given map and returns it, so any same-named keys are replaced. The sign
     * covers the token, client id, package name, service and account, in that order.
     */
    Map<String, String> buildParams(String account, Map<String, String> params) {
        params.put("accessToken", accessToken);
        String clientId = OneKeyMain.getInstance().getClientId();
        params.put("clientId", clientId);
        String packageName = App.packageName();
        params.put("packageName", packageName);
        params.put("service", service);
        params.put("username", account);
        String sign = SignUtil.sign(accessToken, clientId, packageName, service, account);
        params.put("sign", sign);
        return params;
    }
}
