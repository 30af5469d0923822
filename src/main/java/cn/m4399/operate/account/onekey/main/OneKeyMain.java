/*
 * Singleton entry point tying config loading, carrier selection and login together. init stores
 * the client pair and runs a first selection on the cached config; requestToken loads the config,
 * recycles it and walks the p3rd fallback chain through NextP3rdCallback; login and startLogin
 * check their arguments, then load the config and let ConfigFinishedListener and
 * LoginImplInitCallback pick a carrier and start its login. The selector's kept implementation
 * backs getCarrier, preLoginStatus and onNegotiation, and loginCallback holds the running login's
 * caller until notifyFailure clears it.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.CarrierCallback;
import cn.m4399.operate.CarrierSdk;
import cn.m4399.operate.IdNameCallback;
import cn.m4399.operate.OneKeyLogin;
import cn.m4399.operate.OperateOptions;
import cn.m4399.operate.OnekeyAccountInfo;
import cn.m4399.operate.PreLoginStatus3;
import cn.m4399.operate.Pair2;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.UserAccount;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.UserAgent;
import cn.m4399.operate.support.security.Sign;

import java.util.Locale;

public class OneKeyMain {
    private static final String LOGIN_UNION = "login_union";
    /**
     * Computed once for the singleton as an upper-case MD5 of its creation time in milliseconds,
     * so every call returns the same id.
     */
    private final String requestId = Sign.md5(String.valueOf(System.currentTimeMillis())).toUpperCase();
    private final ConfigLoader configLoader = new ConfigLoader();
    final LoginImplSelector selector = new LoginImplSelector();
    private final OneKeyLogin oneKeyLoginImpl = new OneKeyLogin();
    /**
     * Set by LoginImplInitCallback when a login starts, read by onNegotiation and
     * getIdNameCallback, and cleared after a reported failure.
     */
    IdNameCallback loginCallback;
    private Pair2 pair;

    private UserAgent buildUserAgent() {
        String version = "2.10.1".replace("-SNAPSHOT", "");
        // The size part puts screen height before width.
        return new UserAgent(0, String.format(Locale.getDefault(),
                "OneKeyLoginSDK/%s(%s;%dx%d;%d)", version, Device.SystemVersion,
                Res.screenHeight(), Res.screenWidth(), 116));
    }

    public static String sdkTag() {
        return "";
    }

    public String getClientId() {
        return pair.getSecond();
    }

    /**
     * Trace reports are filed under the client id given at init.
     */
    public String getGameKey() {
        return getClientId();
    }

    public String customer() {
        return pair.getFirst();
    }

    private OneKeyMain() {
    }

    private static final class InstanceHolder {
        private static final OneKeyMain INSTANCE = new OneKeyMain();
    }

    public static OneKeyMain getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void clearLoginCallback() {
        loginCallback = null;
    }

    public OneKeyLogin getOneKeyLogin() {
        return oneKeyLoginImpl;
    }

    public PreLoginStatus3 preLoginStatus() {
        // With no implementation selected, a default status with code 80103 is returned instead of
        // null.
        return selector.getLoginImpl() != null
                ? selector.getLoginImpl().getSession() : new PreLoginStatus3(80103L, "", 3, "");
    }

    public boolean isInitialized() {
        return pair != null && AlContext.appContext() != null;
    }

    public CarrierSdk getCarrier() {
        return selector.getLoginImpl();
    }

    public IdNameCallback getIdNameCallback() {
        // Never returns null: with no pending login the returned callback only logs, so late
        // results are dropped.
        return loginCallback != null ? loginCallback : new IdNameCallback() {
            @Override
            public void onResult(long code, String message, OnekeyAccountInfo account) {
                AlLog.wtf("Why OnLoginFinishedListener is null?");
            }
        };
    }

    public String requestId() {
        return requestId;
    }

    public void init(OperateOptions options, Pair2 pair, final ResultCallback2 callback) {
        this.pair = pair;
        AlLog.i("====== 1.0 Init SDK: %s, %s, %s", sdkTag(), options.isEnabled(), pair.getSecond());
        configLoader.loadCached(new AlListener<ClientConfig>() {
            @Override
            public void onFinished(AlResult<ClientConfig> result) {
                AlLog.i("====== 1.1 Init SDK: %s", result);
                if (result.success()) {
                    final ClientConfig config = result.data();
                    selector.select(config, new LoginImplSelector.LoginImplCallback() {
                        @Override
                        public void onResult(long code, String message, CarrierSdk impl) {
                            // The caller sees success whenever the config still has a next p3rd,
                            // whatever selection returned; with none left the selection result is
                            // passed through.
                            if (config.hasNextP3rd()) {
                                callback.onResult(0, "success");
                            } else {
                                callback.onResult(code, message);
                            }
                        }
                    });
                } else {
                    callback.onResult(result.code(), result.message());
                }
            }
        });
    }

    public void login(Activity activity, IdNameCallback callback, AuthUiConfig uiConfig) {
        startLogin(activity, callback, new DefaultCarrierCallback(), uiConfig);
    }

    public void startLogin(Activity activity, IdNameCallback callback, CarrierCallback carrierCallback, AuthUiConfig uiConfig) {
        if (checkLoginArgs(activity, callback, carrierCallback, uiConfig)) {
            configLoader.loadCurrent(new ConfigFinishedListener(this, callback, activity, uiConfig, carrierCallback));
        }
    }

    public UserAgent userAgent() {
        return buildUserAgent();
    }

    public void requestToken(final ResultCallback2 callback) {
        if (!isInitialized()) {
            callback.onResult(80103L, Res.getString(Res.string("m4399_login_error_not_init")));
            return;
        }
        if (callback == null) {
            AlLog.e("OnResultListener invalid, error code: %s", 2);
            return;
        }
        configLoader.loadCurrent(new AlListener<ClientConfig>() {
            @Override
            public void onFinished(AlResult<ClientConfig> result) {
                if (result.success()) {
                    ClientConfig config = result.data();
                    // Each token request recycles the loaded config before selection starts the
                    // p3rd chain.
                    config.recycle();
                    selectLoginImpl(config, callback);
                } else {
                    callback.onResult(result.code(), result.message());
                }
            }
        });
    }

    /**
     * Also called by NextP3rdCallback.retryOrFinish, which re-enters here with the same config
     * after advancing it.
     */
    final void selectLoginImpl(final ClientConfig config, final ResultCallback2 callback) {
        selector.select(config, new NextP3rdCallback(this, callback, config));
    }

    /**
     * Passes the account picked during negotiation to the current login implementation.
     *
     * @param account the negotiated account
     */
    public void onNegotiation(UserAccount account) {
        AlLog.d("======= Account Negotiation: %s", account);
        if (selector.getLoginImpl() == null) {
            // With no implementation selected, the pending login caller fails with 100002, which
            // also clears the callback and resets the config.
            notifyFailure(loginCallback, 100002L, Res.getString(Res.string("m4399_login_error_object_dead")));
        } else {
            selector.getLoginImpl().setCarrier(account.toNegotiation());
        }
    }

    /**
     * Checks stop at the first failure: a null callback is only logged because there is no one to
     * notify, then the carrier callback (4), activity (1), initialisation (80103) and privacy link
     * (5) are each reported through notifyFailure.
     */
    private boolean checkLoginArgs(Activity activity, IdNameCallback callback, CarrierCallback carrierCallback, AuthUiConfig uiConfig) {
        if (callback == null) {
            AlLog.e("OnLoginFinishedListener invalid, error code: %s", 2);
            return false;
        }
        if (carrierCallback == null) {
            notifyFailure(callback, 4L, Res.getString(Res.string("m4399_login_error_invalid_negotiation")));
            return false;
        }
        if (!AlChecker.isActivityValid(activity)) {
            notifyFailure(callback, 1L, "'activity invalid: null or is finishing");
            return false;
        } else if (!isInitialized()) {
            notifyFailure(callback, 80103L, activity.getString(Res.string("m4399_login_error_not_init")));
            return false;
        }
        // validate returns a string resource id, with 0 meaning valid, and the id is resolved
        // through the activity for the message.
        int error = uiConfig.getPrivacyLink().validate();
        if (error != 0) {
            notifyFailure(callback, 5L, activity.getString(error));
            return false;
        }
        AlLog.v("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    public static void notifyFailure(IdNameCallback loginCallback, long code, String message) {
        if (loginCallback != null) {
            loginCallback.onResult(code, message, null);

            // The singleton's login callback is cleared after each delivered failure, even when
            // the callback passed in was a different one.
            OneKeyMain env = OneKeyMain.getInstance();
            env.clearLoginCallback();

            // Reload the client config after a failure, except for codes 80200 and 80201.
            if (code != 80200L && code != 80201L) {
                env.configLoader.reset();
            }
        } else {
            AlLog.v("OnLoginFinishedListener invalid, maybe disposed, error code: %s", code);
        }
    }
}
