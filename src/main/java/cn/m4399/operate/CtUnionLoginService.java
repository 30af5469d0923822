/*
 * Connects the China Telecom one-key auth SDK to the carrier login flow. `requestToken` checks the
 * config, initializes the SDK and starts a pre-login through `authorizer`. `login` waits for a
 * successful pre-login and then opens the SDK's auth page. On a successful page result, the parsed
 * result is cached in `authResult` and posted through `apiClient`. `setCarrier` later posts the
 * same cached result again. State is shared across calls through `ctKey`, `ctApi`, `authResult`
 * and the registered lifecycle callback, so `setCarrier` depends on an earlier successful auth
 * callback having set `authResult` and `ctApi`.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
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
import cn.m4399.operate.support.component.ActivityLifecycle;

import java.util.HashMap;
import java.util.Map;

public class CtUnionLoginService implements CarrierSdk {
    private final String name;
    private final String service;
    private final CuRequest apiClient;
    private final CtPreLogin authorizer;
    /**
     * Set only by a successful auth page result. `buildParams` reads its access and auth codes, so
     * both login posts need that callback to have run first.
     */
    private CtAuthResult authResult;
    // The lifecycle callback registered for the current auth page.
    private ActivityLifecycle authLifecycle;

    // The key field for ChinaTelecom.
    private String ctKey;
    // The api taken from the client config once pre-login succeeded.
    private String ctApi;
    /**
     * Set to true by `initCtSdk` and not reset anywhere here. `isSupported` returns it directly.
     */
    private boolean initialized;

    public CtUnionLoginService(String name, String api) {
        this.name = name;
        service = api;
        authorizer = new CtPreLogin();
        // The same two identifiers are sent again as the third-party info in `reportFailure`.
        apiClient = new CuRequest("tianyi", "4.5.9", api);
    }

    @Override
    public String getCarrierName() {
        return name;
    }

    @Override
    public boolean isSupported() {
        return initialized;
    }

    /**
     * @param config  The configurations of sdk.
     * @param cmLogin Callback for pre requestToken.
     */
    @Override
    public void requestToken(ClientConfig config, ResultCallback2 cmLogin) {
        // If any of the three values is missing, code 180 is reported and the method returns
        // before the SDK is initialized, so `isSupported` stays false.
        if (TextUtils.isEmpty(config.ctKey())
                || TextUtils.isEmpty(config.ctSecret())
                || TextUtils.isEmpty(config.ctApi())) {
            cmLogin.onResult(180L, Res.getString(Res.string(
                    "m4399_login_error_config_miss")));
            return;
        }
        ctKey = config.ctKey();
        initCtSdk(config);

        // The pre-login outcome goes straight to `cmLogin`. The channel is set on `apiClient`
        // right after the pre-login starts.
        authorizer.preLogin(ctKey, service, cmLogin);
        apiClient.setChannel(ctKey);
    }

    private void initCtSdk(ClientConfig config) {
        // The SDK gets the application context, not an activity, so it does not hold on to any
        // single screen.
        CtAuth.getInstance().init(AlContext.appContext(),
                config.ctKey(), config.ctSecret(), AlContext.options().debuggable);
        initialized = true;

        AlLog.d("====== 1.2 Init 3rd service: %s ======", getCarrierName()
                + ", " + isSupported());
    }

    /**
     * Get the pre-login state of CT Union.
     */
    @Override
    public PreLoginStatus3 getSession() {
        return authorizer.getState();
    }

    /**
     * Reports the result of the CT pre login, or an error when not initialized.
     *
     * @param callback The callback for CT pre login.
     */
    @Override
    public void setResultListener(final ResultCallback2 callback) {
        // Without initialization, code 80103 is reported and `authorizer` is not touched.
        if (isSupported()) {
            authorizer.checkPreLogin(
                    new AlListener<PreLoginStatus>() {
                        @Override
                        public void onFinished(AlResult<PreLoginStatus> result) {
                            callback.onResult(result.code(), result.message());
                        }
                    });
        } else {
            callback.onResult(80103L, Res.getString(
                    Res.string("m4399_login_error_not_init")));
        }
    }

    /**
     * Show popup authorizing page of CT-Union.
     *
     * @param activity        Current activity to start other activity.
     * @param config          Configurations of client.
     * @param authUiConfig    UI specifications for authorizing activity.
     * @param idNameCallback  Receives the error when the pre login fails.
     * @param carrierCallback Passed on to the login request after authorizing.
     */
    @Override
    public void login(final Activity activity,
                      final ClientConfig config,
                      final AuthUiConfig authUiConfig,
                      final IdNameCallback idNameCallback,
                      final CarrierCallback carrierCallback) {
        // Lets `login` work even when `requestToken` was not called first. In that path the SDK is
        // initialized from the config passed here, and `ctKey` is left unchanged.
        if (!initialized) {
            initCtSdk(config);
            AlLog.d("====== 3.1 CtUnion: 3rd service OK: %s", initialized);
        }

        authorizer.checkPreLogin(new AlListener<PreLoginStatus>() {
            @Override
            public void onFinished(AlResult<PreLoginStatus> preAuth) {
                if (preAuth.success()) {
                    // `ctApi` is captured only after pre-login succeeds. Both `postLogin` and
                    // `setCarrier` send their requests to it.
                    ctApi = config.ctApi();
                    startAuth(activity, authUiConfig, carrierCallback);
                } else {
                    OneKeyMain.notifyFailure(idNameCallback,
                            preAuth.code(), preAuth.message());
                }
            }
        });
    }

    private void startAuth(Activity activity,
                           AuthUiConfig authConfig,
                           final CarrierCallback carrierCallback) {
        // Taken from the `OneKeyMain` singleton when the auth page opens. Both the success path
        // and the failure path of the page result report to this callback.
        final IdNameCallback idNameCallback = OneKeyMain.getInstance().getIdNameCallback();

        // Supplies the layout and view for the auth page. Its `checkedByDefault` also decides
        // whether a failed result closes the page.
        AuthViewFactory viewFactory = new AuthViewFactory(
                activity.getLayoutInflater()
        );

        AlLog.d("====== 3.2 CtUnion use 3rd service...");
        MNC.showP3rdAndMNC(Res.string("m4399_login_3rd_ct"));

        // Registered before the auth page opens, so its first pause and resume are seen. Each
        // call replaces the callback registered by the previous one.
        registerLifecycle(activity, authConfig);

        CtAuth.getInstance().openAuthActivity(
                activity,
                viewFactory.layoutFor(authConfig),
                viewFactory.viewFor(authConfig),
                new ResultListener() {
                    @Override
                    public void onResult(String data) {
                        final CtAuthResult result = CtAuthResult.parse(data);
                        AlLog.d("====== 3.3 CtUnion callback: %s",
                                result.isSuccess());
                        AlLog.v("****** 3.3 CtUnion callback: %s", result.code());

                        boolean shouldCloseAuthPage = false;
                        if (result.isSuccess()) {
                            CtAuth.getInstance().finishAuthActivity();
                            // Cached so that a later `setCarrier` can sign a second request with
                            // the same access and auth codes.
                            authResult = result;

                            // The UI params are copied into a fresh map first, so the keys that
                            // `buildParams` adds stay out of the map `authConfig` returns.
                            apiClient.postLogin(ctApi, buildParams("",
                                            new HashMap<>(authConfig.getParams())),
                                    idNameCallback, carrierCallback);
                        } else {
                            final int errorCode = result.code();
                            // These codes close the page and are not reported as failures.
                            if (errorCode == 80200 || errorCode == 80201) {
                                shouldCloseAuthPage = true;
                            }

                            // `&&` binds tighter than `||`. The page closes for codes 80200 and
                            // 80201, or when the config has no items and the checkbox is not
                            // checked by default. Example: code 80100 with no items and
                            // `checkedByDefault` false closes the page and is still reported.
                            if (shouldCloseAuthPage || authConfig.hasNoItems()
                                    && !viewFactory.checkedByDefault) {
                                CtAuth.getInstance().finishAuthActivity();
                            }

                            if (!shouldCloseAuthPage) {
                                reportFailure(errorCode, result);
                            }

                            // Runs for every failed result, including 80200 and 80201, which skip
                            // only the error report.
                            OneKeyMain.notifyFailure(idNameCallback, errorCode, result.message());
                        }
                        // Clears the pre-login state after both success and failure.
                        authorizer.resetPreLogin();
                    }
                }
        );
    }

    private void registerLifecycle(Activity activity,
                                   final AuthUiConfig authUiConfig) {
        Application application = activity.getApplication();
        // The old callback is removed first, so only the callback for the newest page listens.
        if (authLifecycle != null) {
            application.unregisterActivityLifecycleCallbacks(authLifecycle);
        }
        application.registerActivityLifecycleCallbacks(
                authLifecycle = new ActivityLifecycle() {

                    // -1 until the checkbox was seen on pause, then 1 unchecked, 0 checked.
                    private int privacyState = -1;

                    @Override
                    public void onActivityPaused(Activity activity) {
                        // The SDK's auth activity is recognized by its class name string, because
                        // its class is not referenced directly.
                        if (activity.getClass().getName().equals(
                                "cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                            CheckBox cbPrivacy = activity.findViewById(
                                    Res.id("ct_auth_privacy_checkbox"));
                            if (cbPrivacy != null) {
                                // Stored on pause so the user's choice survives later resumes of
                                // the same page.
                                privacyState = !cbPrivacy.isChecked() ? 1 : 0;
                            }
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity act) {
                        if (act.getClass().getName().equals(
                                "cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                            // Extension views and labels are applied on every resume of the auth
                            // activity, not only the first one.
                            ExtendViewBinder.bindExtendViews(act,
                                    authUiConfig.getItems());
                            OneKeyMain.getInstance().getOneKeyLogin().applyLabels(act);

                            CheckBox cbPrivacy = act.findViewById(
                                    Res.id("ct_auth_privacy_checkbox"));
                            // The default comes from `isSkipPrivacy` only while no pause has been
                            // recorded. Example: on the first resume the state is -1, so the
                            // default is applied. If the user unchecks the box and leaves, the
                            // state becomes 1 and the next resume leaves the box unchecked.
                            if (cbPrivacy != null && privacyState == -1) {
                                cbPrivacy.setChecked(authUiConfig.isSkipPrivacy());
                            }
                        }
                    }
                });
    }

    /**
     * The report carries the SDK identifiers, the current MNC value and `ctKey` next to the SDK's
     * parsed result.
     */
    private void reportFailure(int code, CtAuthResult ctAuth) {
        ErrorReport report = new ErrorReport();
        report.withResult(new AlResult(code, false,
                        "3rd login failure", ctAuth))
                .setSubject("3rd_login")
                .setP3rdInfo("tianyi", "4.5.9", MNC.value(), ctKey)
                .report();
    }

    /**
     * Requests the login with the cached authorization result.
     *
     * @param carrier Sent as the user name of the request.
     */
    @Override
    public void setCarrier(String carrier) {
        // Starts from an empty map, so none of the auth UI params are sent. The carrier goes in as
        // `username`.
        apiClient.postMultiLogin(ctApi, buildParams(carrier, new HashMap<String, String>()),
                OneKeyMain.getInstance().getIdNameCallback());
    }

    /**
     * Adds its keys into the given map and returns that same map. A key already present, such as
     * one from the UI params, is overwritten.
     */
    private Map<String, String> buildParams(String carrier,
                                            Map<String, String> params) {
        params.put("accessCode", authResult.accessCode);
        params.put("authCode", authResult.authCode);

        String clientId = OneKeyMain.getInstance().getClientId();
        params.put("clientId", clientId);

        String packageName = App.packageName();
        params.put("packageName", packageName);

        params.put("service", service);
        params.put("username", carrier);

        // Signs the six values in this exact order. From `startAuth` the carrier is "", so the
        // empty username is part of what gets signed.
        params.put("sign", SignUtil.sign(new String[]{authResult.accessCode,
                authResult.authCode, clientId, packageName, service, carrier}));
        return params;
    }
}
