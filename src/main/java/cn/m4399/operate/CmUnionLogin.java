/*
 * Implements CarrierSdk for the CM one-key login in three stages: requestToken, login and the auth
 * result. requestToken checks the config, creates authClient and starts pre-login through
 * loginHelper. login waits for the pre-login result, then startAuth opens the auth page through
 * authClient, while registerAuthPage styles that page through activity lifecycle callbacks. On a
 * successful auth, buildParams signs the accessToken and other fields, and cmClient posts them to
 * cmApi. The fields are set along this path: authClient in requestToken, cmApi in login and
 * authResult on a successful auth. So requestToken must run before login, and setCarrier needs an
 * earlier successful auth.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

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

import org.json.JSONObject;

public class CmUnionLogin implements CarrierSdk {
    /**
     * Compared with the string code from the auth listener; a match means the auth page started,
     * and nothing more is done.
     */
    public static final String CM_SUCCESS_CODE = "200087";
    /**
     * Request code handed to loginAuth with the auth callback.
     */
    private static final int REQUEST_CODE_AUTH = 0x6e;
    private final String serviceName;
    private final String service;
    /**
     * Holds the pre-login state that login waits on; it is reset after every auth callback.
     */
    private final CmUnionPreLogin loginHelper;
    /**
     * Posts login results to the server; its channel is set to config.cmId() in requestToken.
     */
    private final CuRequest cmClient;

    /**
     * Stored in login and read later by the async postLogin and by setCarrier.
     */
    private String cmApi;
    private ConfigProvider authClient;
    /**
     * Null until an auth succeeds; buildParams reads its accessToken.
     */
    private AuthResult authResult;

    public CmUnionLogin(String serviceName, String service) {
        this.serviceName = serviceName;
        this.service = service;

        loginHelper = new CmUnionPreLogin();
        cmClient = new CuRequest("cmcc", "5.9.7", service);
    }

    /**
     * The provider comes from ConfigProvider.getInstance with the application context, so no
     * Activity is held.
     */
    public static ConfigProvider createClient() {
        return ConfigProvider.getInstance(AlContext.appContext());
    }

    @Override
    public String getCarrierName() {
        return serviceName;
    }

    @Override
    public void requestToken(final ClientConfig config, final ResultCallback2 callback) {
        // All three config values must be non-empty; otherwise the callback gets code 180 and the
        // config-missing string, and no client or pre-login is started.
        if (TextUtils.isEmpty(config.cmId())
                || TextUtils.isEmpty(config.cmKey())
                || TextUtils.isEmpty(config.cmApi())) {
            callback.onResult(180L,
                    Res.getString(Res.string("m4399_login_error_config_miss")));
            return;
        }

        AlLog.v("****** 0 CmUnion version: %s", "quick_login_android_5.9.7");

        // Must be assigned here, because startAuth and registerAuthPage both call authClient.
        authClient = createClient();
        loginHelper.preLogin(service, config, callback);
        cmClient.setChannel(config.cmId());
    }

    @Override
    public void setResultListener(final ResultCallback2 callback) {
        // Passes only the code and message of the pre-login outcome to the callback.
        loginHelper.fetchPreLoginResult(new AlListener<PreLoginStatus2>() {
            @Override
            public void onFinished(AlResult<PreLoginStatus2> result) {
                callback.onResult(result.code(), result.message());
            }
        });
    }

    @Override
    public PreLoginStatus3 getSession() {
        return loginHelper.getResult();
    }

    @Override
    public void login(final Activity activity,
                      final ClientConfig config,
                      final AuthUiConfig uiConfig,
                      final IdNameCallback callback,
                      final CarrierCallback listener) {
        // Pre-login failures go to the callback argument, while failures after the auth page opens
        // go to the shared callback in startAuth.
        loginHelper.fetchPreLoginResult(new AlListener<PreLoginStatus2>() {
            @Override
            public void onFinished(AlResult<PreLoginStatus2> result) {
                if (result.success()) {
                    // Saved before startAuth, because the async loginAuth result reads cmApi when
                    // it posts.
                    cmApi = config.cmApi();
                    startAuth(activity, config.cmId(),
                            config.cmKey(),
                            uiConfig, listener);
                } else {
                    OneKeyMain.notifyFailure(callback, result.code(), result.message());
                }
            }
        });
    }

    private void startAuth(final Activity activity,
                           final String cmId, String cmKey,
                           final AuthUiConfig uiConfig,
                           final CarrierCallback listener) {
        // Results of the auth page go to the shared one-key callback.
        final IdNameCallback callback = OneKeyMain.getInstance().getIdNameCallback();

        // Any code other than CM_SUCCESS_CODE is parsed as an int and reported as a failure, with
        // the JSON data as the message.
        authClient.setAuthListener(new JsonCallback() {
            @Override
            public void onResponse(String code, JSONObject data) {
                AlLog.d("====== 3.3 CmUnion activity start result: %s(%s)", code, CM_SUCCESS_CODE);
                if (code.equals(CM_SUCCESS_CODE)) {
                    return;
                }

                OneKeyMain.notifyFailure(callback, Integer.parseInt(code), String.valueOf(data));
            }
        });

        AlLog.d("====== 3.2 CmUnion use 3rd service...");
        MNC.showP3rdAndMNC(Res.string("m4399_login_3rd_cm"));

        // Registered before loginAuth, so the lifecycle callback is already in place when the auth
        // page activity is created.
        registerAuthPage(activity, uiConfig);

        authClient.loginAuth(cmId, cmKey, new JsonCallback2() {
            @Override
            public void onResult(int code, JSONObject data) {
                // Success is decided by the parsed AuthResult; the int code is only logged.
                AuthResult result = AuthResult.parse(data);
                AlLog.d("====== 3.3 CmUnion callback: %s", result.isSuccess());
                AlLog.v("****** 3.3 CmUnion callback: %s, %s", code, data);

                if (result.isSuccess()) {
                    // Stored before postLogin, because buildParams reads authResult.accessToken.
                    authResult = result;
                    authClient.finishAuth();

                    cmClient.postLogin(
                            cmApi,
                            buildParams("", new HashMap<>(uiConfig.getParams())),
                            callback,
                            listener
                    );
                } else {
                    // Codes 80200 and 80201, or shouldFinishAuth, call finishAuth. Only codes
                    // other than 80200 and 80201 are sent to reportFailure. notifyFailure runs in
                    // every failure case.
                    int cmErr = result.code;
                    boolean shouldReFetch = shouldReFetch(result);
                    if (shouldReFetch || result.shouldFinishAuth()) {
                        authClient.finishAuth();
                    }

                    if (!shouldReFetch) {
                        reportFailure(cmErr, result, cmId);
                    }

                    OneKeyMain.notifyFailure(callback, result.code, result.message);
                }

                // Runs after both branches, so every auth callback clears the pre-login state.
                loginHelper.reset();
            }
        }, REQUEST_CODE_AUTH);
    }

    // Applies the UI config whenever the CM auth page shows up.
    private void registerAuthPage(final Activity activity, final AuthUiConfig uiConfig) {
        // The callback is registered on the Application, so it sees every activity. It unregisters
        // itself when any activity is destroyed.
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle() {

            private boolean isAuthPage(Activity activity) {
                // The auth page is recognised only by this exact class name.
                return activity.getClass().getName().equals(
                        "com.cmic.gen.sdk.view.GenLoginAuthActivity"
                );
            }

            private void handleAuthPage(Activity activity) {
                if (isAuthPage(activity)) {
                    // Each match builds a new controller and a new theme config, so the page is
                    // styled afresh on pre-create, create and resume.
                    AuthPageController controller = new AuthPageController();
                    controller.applyConfig(uiConfig);
                    ThemeConfig.Builder builder = controller.setupNavigation(activity, uiConfig);

                    authClient.setThemeConfig(builder.build());
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AlLog.v("++++ onActivityCreated  ++++");
                handleAuthPage(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }

            // onActivityPreCreated is only called on Android API 29 and above, so
            // onActivityCreated is also handled for older versions.
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                AlLog.v("---- onActivityPreCreated  ----");
                handleAuthPage(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // On resume, the auth page is styled again and then gets its labels from the
                // one-key login.
                if (isAuthPage(activity)) {
                    handleAuthPage(activity);
                    OneKeyMain.getInstance().getOneKeyLogin().applyLabels(activity);
                }
            }
        });
    }

    /**
     * Sends an error report under the subject "3rd_login", with the result attached, the MNC value
     * and appId, which is the cmId from startAuth.
     */
    private void reportFailure(int cmErr, AuthResult result, String appId) {
        new ErrorReport().withResult(
                new AlResult<>(cmErr, false, "cm union login failure", result)
        ).setSubject("3rd_login").setP3rdInfo(
                "cmcc", "4.5.9",
                MNC.value(), appId
        ).report();
    }

    private boolean shouldReFetch(AuthResult cmResult) {
        // True only for codes 80200 and 80201; these close the auth page but skip the error
        // report.
        return cmResult.code == 80200 || cmResult.code == 80201;
    }

    @Override
    public void setCarrier(String carrier) {
        // Posts a multi-login to the shared callback, with the carrier as username and a fresh
        // empty map; authResult and cmApi must already be set.
        cmClient.postMultiLogin(cmApi, buildParams(carrier, new HashMap<String, String>())
                , OneKeyMain.getInstance().getIdNameCallback());
    }

    /**
     * Fills the given map in place and returns it. The sign covers accessToken, clientId,
     * packageName, service and phoneNumber in that order, the same values put in the map; from
     * startAuth the phone number is "".
     */
    private Map<String, String> buildParams(String phoneNumber, Map<String, String> params) {
        params.put("accessToken", authResult.accessToken);

        String clientId = OneKeyMain.getInstance().getClientId();
        params.put("clientId", clientId);

        String packageName = App.packageName();
        params.put("packageName", packageName);

        params.put("service", service);
        params.put("username", phoneNumber);
        params.put("sign", SignUtil.sign(
                authResult.accessToken, clientId, packageName, service, phoneNumber
        ));
        return params;
    }

    @Override
    public boolean isSupported() {
        // Always true.
        return true;
    }
}
