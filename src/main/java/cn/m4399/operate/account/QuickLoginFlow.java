/*
 * Drives the carrier one-key login. It first asks the server whether the feature is switched on,
 * then initializes OneKeyMain with the server's quick login config and probes support by
 * requesting a token. Next it opens the authorization page, whose privacy text and two extra
 * buttons are built from the OneKeyLogin privacy list and the caller's click listeners. A
 * successful page result is exchanged for an OAuth login through ProviderHub, possibly after a
 * verification dialog whose answer is resent with the refresh token. Page failures, cancellation
 * and OAuth outcomes are reported to LoginManager.onLoginResult.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.account.onekey.main.OneKeyMain;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.IdNameCallback;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.LinkText;
import cn.m4399.operate.EventReport;
import cn.m4399.operate.OperateOptions;
import cn.m4399.operate.OneKeyLogin;
import cn.m4399.operate.OnekeyAccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.UserAccount;
import cn.m4399.operate.Pair2;
import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.CarrierCallback;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Quick Login Flow.
 */

class QuickLoginFlow {
    // Result codes of quick login
    private static final int CODE_THIRD_LOGIN_DISABLED = 188;
    /**
     * When the auth page returns this code, quick login is also disabled in LoginManager before
     * the failure is reported.
     */
    private static final int CODE_QUICK_LOGIN_FAILED = 102;

    /**
     * Completes with OK only when the server switch is on and the carrier probe succeeds. A
     * response with code 200 whose switch is off yields 188 with the server's message, and any
     * other failure yields the generic BAD.
     */
    void checkQuickLoginSwitch(final AlListener<Void> listener) {
        HashMap<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("key", "sdk_third_login_swith");

        Request.post()
                .api("https://m.4399api.com/openapiv2/label-index.html")
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // data() is read only after a successful result, and func_switch must be
                        // exactly 1; a missing field gives 0 through optInt and counts as off.
                        boolean enabled = result.success()
                                && result.data().json().optInt("func_switch") == 1;
                        if (enabled) {
                            initQuickLogin(listener);
                        } else if (result.code() == 200) {
                            listener.onFinished(new AlResult<Void>(CODE_THIRD_LOGIN_DISABLED, false,
                                    result.message()));
                        } else {
                            listener.onFinished(AlResult.BAD);
                        }
                    }
                });
    }

    /**
     * Init quick login according to server configuration.
     *
     * @param listener The listener when finish handle the feature enable.
     */
    private void initQuickLogin(final AlListener<Void> listener) {
        // Initialize quick login, then check whether it is supported.
        OperateOptions options = new OperateOptions().setEnabled(false)
                .setContext(AlContext.appContext());
        // The init result is only logged. The token request runs whatever init returned, and its
        // code alone decides support: 0 means supported, and any other value is passed on as the
        // failure code.
        OneKeyMain.getInstance().init(options,
                new Pair2()
                        .setSecond(ProviderHub.getInstance().getConfigData().quickLogin.config),
                new ResultCallback2() {
                    @Override
                    public void onResult(long code, String message) {
                        AlLog.v("QuickLogin init: %s, %s", code, message);
                        OneKeyMain.getInstance().requestToken(new ResultCallback2() {
                            @Override
                            public void onResult(long code, String message) {
                                AlLog.v("QuickLogin canSupport?:" + code);
                                // The long code is narrowed to int; for example, 0 becomes a
                                // successful result that carries the carrier's message.
                                listener.onFinished(new AlResult<Void>((int) code,
                                        code == 0L, message));
                            }
                        });
                    }
                });
    }

    /**
     * Fetches labels first, using the given timeout. On success it runs initQuickLogin again and
     * builds the result from the init status plus the fetched entry. On failure it passes the
     * fetch result straight through without initializing.
     */
    void requestOnekeyToken(final AlListener<OneKeyLogin.OneKeyEntry> listener,
                            final int timeoutInSec) {
        OneKeyMain.getInstance().getOneKeyLogin().fetchLabels(new AlListener<OneKeyLogin.OneKeyEntry>() {
            @Override
            public void onFinished(final AlResult<OneKeyLogin.OneKeyEntry> result) {
                if (result.success()) {
                    initQuickLogin(new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> data) {
                            listener.onFinished(new AlResult<>(data,
                                    result.data()));
                        }
                    });
                } else {
                    listener.onFinished(result);
                }
            }
        }, timeoutInSec);
    }

    void startQuickLogin(final Activity activity,
                         final View.OnClickListener loginListener,
                         final View.OnClickListener switchListener) {
        // Opens the quick login authorization page.
        OneKeyMain.getInstance().startLogin(activity,
                new IdNameCallback() {
                    @Override
                    public void onResult(long code, String message, OnekeyAccountInfo info) {
                        // Code 0 means the carrier authorized. The login type is stored as quick
                        // before the token exchange, so later OauthRequest.requestOauthInfo calls
                        // send it as source.
                        if (code == 0L) {
                            SdkPreference.set("key_login_type", "quick");
                            loginWithToken(activity, info.getRefreshToken(), info.getUid());
                        } else {
                            if (code == CODE_QUICK_LOGIN_FAILED) {
                                getLoginController().disableQuickLogin();
                            }
                            // 80200 maps to result code 1 and every other failure maps to 22; for
                            // example, 102 first disables quick login and is then reported as 22.
                            int mappingCode = code == 80200L
                                    ? 1 : 22;
                            getLoginController().onLoginResult(
                                    new AlResult<OauthModel>(mappingCode, false, message));
                        }
                    }
                },
                new CarrierCallback() {
                    @Override
                    public void showAccounts(final String title, List<UserAccount> accounts) {
                        // When the carrier returns several accounts they are shown in
                        // QuickAuthDialog. Tapping a row logs in that account directly, while
                        // cancelling (for example with the close icon) reports code 18 with the
                        // user-cancelled message.
                        Dialog dialog = new QuickAuthDialog(activity, title, accounts);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                getLoginController().onLoginResult(
                                        new AlResult<OauthModel>(18,
                                                false,
                                                Res.string("m4399_ope_account_login_user_cancelled")));
                            }
                        });
                        dialog.show();
                    }
                },
                buildAuthPageConfig(loginListener, switchListener));
    }

    /**
     * Builds the format string for LinkText: the pre-protocol text, then, if there are privacies,
     * the "and" string and one 《%N$s》 placeholder per privacy. Numbering starts at 2 because
     * linkItems slot 0 is the grey color item, which takes argument 1. For example, two privacies
     * give ...《%2$s》、《%3$s》 with items [color, link0, link1].
     */
    private AuthUiConfig buildAuthPageConfig(final View.OnClickListener loginListener,
                                             final View.OnClickListener switchListener) {
        final OneKeyLogin oekLogin = OneKeyMain.getInstance().getOneKeyLogin();
        JSONArray list = oekLogin.getPrivacies();
        int size = list.length();
        final StringBuilder linkText = new StringBuilder(oekLogin.getPreProtocol());
        LinkText.Item[] linkItems = new LinkText.Item[size + 1];
        linkItems[0] = new LinkText.ColorText(Res.color("m4399_ope_color_666666"));
        if (size > 0) {
            linkText.append(Res.getString(Res.string("m4399_ope_quick_auth_and")));
        }
        for (int i = 0; i < size; i++) {
            JSONObject link = list.optJSONObject(i);
            // A non-object entry writes no placeholder and leaves its linkItems slot null. Later
            // entries keep their i + 2 numbers, so each placeholder still points at its own item.
            if (link == null) {
                continue;
            }

            // The first placeholder has no separator; each later one is preceded by the
            // enumeration comma.
            if (i == 0) {
                linkText.append("《%").append(i + 2).append("$s》");
            } else {
                linkText.append("、《%").append(i + 2).append("$s》");
            }
            linkItems[i + 1] = new LinkText.PrivacyLink(
                    link.optString("name"),
                    Res.getColor(Res.color("m4399_ope_color_666666")),
                    link.optString("url"));
        }

        // The privacy step is skipped when OneKeyLogin reports the agreement already checked. The
        // left and right extra views get the caller's login and switch listeners.
        return new AuthUiConfig()
                .setSkipPrivacy(oekLogin.isAgreementChecked())
                .setPrivacyLink(new LinkText(linkText.toString(), linkItems))
                .setItems(new AuthUiConfig.LinkItem[]{
                        new AuthUiConfig.LinkItem(
                                Res.id("m4399_ope_extra_login_left"),
                                loginListener),
                        new AuthUiConfig.LinkItem(
                                Res.id("m4399_ope_extra_login_right"),
                                switchListener),
                });
    }

    /**
     * Exchanges the carrier refresh token and uid for an OAuth login, passing an empty third
     * argument. A failure goes to handleRefreshFailure, which reports an event before passing the
     * result on.
     */
    private void loginWithToken(final Activity activity, final String token,
                                final String uid) {
        final ProviderHub provider = ProviderHub.getInstance();
        provider.oauthLogin(token, uid, "", new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                if (result.success()) {
                    handleOauthResult(activity, result, token, uid);
                } else {
                    handleRefreshFailure(activity, result);
                }
            }
        });
    }

    /**
     * Works in a loop with refreshLogin: when the OAuth result asks for verification, the dialog's
     * answer is sent back with the same token and that response returns here. Verification can
     * therefore repeat until the server stops asking or a step fails. A failed or cancelled
     * verification disables quick login before the result is reported.
     */
    private void handleOauthResult(final Activity activity,
                                   AlResult<OauthModel> result,
                                   final String token,
                                   final String refreshUid) {
        OauthModel oauth = result.data();
        if (oauth.needVerify()) {
            new VerifyDialogLauncher().showVerifyDialog(
                    activity,
                    oauth.verifyModel,
                    refreshUid,
                    new AlListener<RetValue>() {
                        @Override
                        public void onFinished(final AlResult<RetValue> retValue) {
                            if (retValue.success()) {
                                refreshLogin(activity, token, refreshUid, retValue.data());
                            } else {
                                getLoginController().disableQuickLogin();
                                getLoginController().onLoginResult(
                                        new AlResult<OauthModel>(retValue));
                            }
                        }
                    });
        } else {
            getLoginController().onLoginResult(result);
        }
    }

    private void refreshLogin(final Activity activity, final String token,
                              final String refreshUid,
                              final RetValue retValue) {
        // Params are built for the refresh uid, with the verification answer serialized as JSON
        // under captcha and the original refresh token.
        ChainedMap<String, String> params = ProviderHub.getInstance().getParams(refreshUid)
                .chain("captcha", retValue.jsonfy())
                .chain("refresh_token", token);

        Request.post()
                .api("https://m.4399api.com/openapiv2/oauth-getinfobyrefresh.html")
                .body(params)
                .execute(OauthModel.class, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> result) {
                        if (result.success()) {
                            handleOauthResult(activity, result, token, refreshUid);
                        } else {
                            handleRefreshFailure(activity, result);
                        }
                    }
                });
    }

    private void handleRefreshFailure(Activity activity, AlResult<OauthModel> result) {
        // The event records the activity, code and message; the unchanged result is then passed on
        // to LoginManager.
        new EventReport()
                .event("login.auth.refresh_token")
                .activity(activity)
                .code(result.code())
                .message(result.message())
                .report();
        getLoginController().onLoginResult(result);
    }

    private LoginManager getLoginController() {
        return LoginManager.getInstance();
    }
}
