/*
 * Drives login, account switch and relogin as one process-wide instance. Its fields hold the state
 * of the flow in progress: the caller's callback, the action type, the activity, the web page
 * title and the last successful result. Each entry point resets that state and picks a path: the
 * box app through GameBoxFragment, a download prompt, a one-key login through QuickLoginFlow and
 * LoginStep, or a web login page. Successful results go through onLoginSuccess, which saves the
 * user and, after the adult and heartbeat checks, can reach completeLogin for the phone-bind and
 * real-name steps. notifyResult hands the outcome to the caller once, then to the Observable
 * observers.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.AdultVerifier;
import cn.m4399.operate.BannerNotification;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.GameProtocolDialog;
import cn.m4399.operate.NoticeManager;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

class LoginManager extends Observable {
    private static final LoginManager INSTANCE = new LoginManager();
    private static final String KEY_USE_QUICK_LOGIN = "Login.KEY_USE_QUICK_LOGIN";
    /**
     * Held weakly so the flow does not keep a finished activity alive. completeLogin and
     * openVerifyWindow read it later, and openVerifyWindow does nothing once the activity is gone
     * or invalid.
     */
    private WeakReference<Activity> activityRef;
    /**
     * notifyResult takes and clears this, so each started flow reports to its caller at most once.
     */
    private AlListener<UserModel> callback;
    /**
     * Set only by switchAccountWithListener. onLoginSuccess calls it when the heartbeat reply is
     * accepted, or when OauthResults.isPendingBind holds.
     */
    private AlListener<Void> switchCallback;
    /**
     * completeLogin treats the values 21 to 25 as the ones that log out previousUser and notify
     * the global listener.
     */
    private int actionType;
    /**
     * Saved by onLoginSuccess. completeLogin delivers it only after the phone-bind and real-name
     * steps pass.
     */
    private AlResult<UserModel> lastResult;
    private UserModel previousUser;
    /**
     * Title of the web login page. It is package-private because LoginStep passes it to the
     * one-key token request.
     */
    int titleRes;
    /**
     * notifyResult sets this whenever it delivers a result, and each entry point clears it. While
     * it is set, completeLogin only refreshes the fab controller proxy.
     */
    private boolean loginFailed;

    static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Quick login is used when the stored login type is phone or quick, for example after a
     * box-app login. It is also used while disableQuickLogin has not been called, since that flag
     * defaults to true.
     */
    boolean useQuickLogin() {
        final String loginType = SdkPreference.get("key_login_type", "4399");
        return "phone".equals(loginType) || "quick".equals(loginType)
                || SdkPreference.get(KEY_USE_QUICK_LOGIN, true);
    }

    void disableQuickLogin() {
        SdkPreference.set(KEY_USE_QUICK_LOGIN, false);
    }

    /**
     * Unlike login, no stored-user check runs first, and the box-app choice is made before any
     * network request, so those paths show no progress dialog. forceGameBox wins over
     * preferGameBox, and a forced switch without the box app installed only opens the download
     * prompt and returns without a result.
     */
    void switchAccount(final Activity activity, int actionType, AlListener<UserModel> cb) {
        loginFailed = false;
        activityRef = new WeakReference<>(activity);
        this.actionType = actionType;
        this.titleRes = Res.string("m4399_ope_account_switch");
        this.callback = cb;
        this.switchCallback = null;

        if (ProviderHub.getInstance().getConfigData().gameBox.forceGameBox) {
            if (AlChecker.isGameBoxInstalled()) {
                launchGameBox(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new GameBoxDownloader().openDownload(activity, GameBoxDownloader.getConfig().switchTip,
                        false, Res.string("m4399_ope_game_box_from_switch"));
            }
            return;
        }

        if (AlChecker.isGameBoxInstalled() && ProviderHub.getInstance().getConfigData().gameBox.preferGameBox) {
            launchGameBox(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            return;
        }

        // This call dismisses the dialog itself only on failure. On the other paths,
        // startWebFallback or LoginStepListener dismisses it later.
        final Dialog dialog = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
        final OauthRequest oauthRequest = new OauthRequest();
        oauthRequest.requestOauthWithUsernames(false, new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                if (result.success()) {
                    OauthModel model = result.data();
                    if (useQuickLogin()) {
                        runProtection(activity, dialog, oauthRequest, model);
                    } else {
                        startWebFallback(activity, dialog, model.webMainUrl, model.webBackupUrl, oauthRequest);
                    }
                } else {
                    notifyResult(new AlResult<UserModel>(result));
                    dismissDialog(activity, dialog);
                }
            }
        });
    }

    /**
     * Opens a translucent OperateActivity hosting GameBoxFragment, which receives the action under
     * ACTION_OAUTH_KEY.
     */
    private void launchGameBox(Activity activity, String action) {
        AbsActivity.Launcher(activity, OperateActivity.class)
                .fragment(GameBoxFragment.class)
                .arg(GameBoxOauth.ACTION_OAUTH_KEY, action)
                .theme(Res.style("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    /**
     * Adds the current user's state and a fixed window key to the common params, and hands the
     * parsed AgreementModel reply straight to listener.
     */
    void fetchLabels(final AlListener<AgreementModel> listener) {
        HashMap<String, String> data = ProviderHub.getInstance().getParams();
        data.put("state", ProviderHub.getInstance().getUserModel().state);
        data.put("key", "sdk_login_window");
        Request.post()
                .api("https://api.example/openapiv2/label-index.html")
                .body(data)
                .execute(AgreementModel.class, listener);
    }

    /**
     * Checks in this order: a user the first request already reports as valid finishes at once
     * with code 20; then forceGameBox; then preferGameBox when the box app is installed; then
     * quick login; and finally the web page.
     */
    void login(final Activity activity, int actionType, AlListener<UserModel> cb) {
        loginFailed = false;
        activityRef = new WeakReference<>(activity);
        this.actionType = actionType;
        this.titleRes = Res.string("m4399_ope_account_login");
        this.callback = cb;
        this.switchCallback = null;

        final Dialog dialog = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
        final OauthRequest oauthRequest = new OauthRequest();
        oauthRequest.requestOauthWithUsernames(true, new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                if (!result.success()) {
                    notifyResult(new AlResult<UserModel>(result));
                    dismissDialog(activity, dialog);
                    return;
                }

                final OauthModel model = result.data();
                if (model.userValid()) {
                    // Routed through onLoginResult, so the same validity checks and onLoginSuccess
                    // path apply as for a box-app login.
                    onLoginResult(new AlResult<OauthModel>(20, result.success(),
                            result.message(), result.data()));
                    dismissDialog(activity, dialog);
                    return;
                }

                if (ProviderHub.getInstance().getConfigData().gameBox.forceGameBox) {
                    if (AlChecker.isGameBoxInstalled()) {
                        launchGameBox(activity, "com.m4399.gamecenter.action.OAUTH");
                    } else {
                        new GameBoxDownloader().openDownload(activity, GameBoxDownloader.getConfig().loginTip,
                                false, Res.string("m4399_ope_game_box_from_login"));
                    }
                    // The box-app and download paths end this call without a result; the box-app
                    // path reports later through GameBoxOauth.
                    dismissDialog(activity, dialog);
                    return;
                }

                if (AlChecker.isGameBoxInstalled() && ProviderHub.getInstance().getConfigData().gameBox.preferGameBox) {
                    launchGameBox(activity, "com.m4399.gamecenter.action.OAUTH");
                    dismissDialog(activity, dialog);
                    return;
                }

                if (useQuickLogin()) {
                    runProtection(activity, dialog, oauthRequest, model);
                } else {
                    startWebFallback(activity, dialog, model.webMainUrl, model.webBackupUrl, oauthRequest);
                }
            }
        });
    }

    /**
     * A result with no model, or with an invalid user, is reported as a failure carrying an empty
     * UserModel. In the invalid-user case, whatever user ProviderHub currently holds is logged out
     * first.
     */
    void onLoginResult(AlResult<OauthModel> result) {
        OauthModel model = result.data();
        if (model == null) {
            notifyResult(new AlResult<UserModel>(result, new UserModel()));
            return;
        }

        // Remove user cache first when login failed!
        if (!model.userModel.isValid()) {
            AccountLogout.logoutUser(ProviderHub.getInstance().getUserModel(), false);
            notifyResult(new AlResult<UserModel>(result, new UserModel()));
            return;
        }

        onLoginSuccess(model);
    }

    /**
     * Runs when an accepted heartbeat calls it. Nothing further happens unless the phone-bind
     * check returns success with code 0 and the real-name window then reports success.
     */
    void completeLogin() {
        if (loginFailed) {
            ProviderHub.getInstance().getFabController().refreshProxy();
            return;
        }

        LoginBindPhone.checkBindPhone(activityRef.get(), new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success() && result.code() == 0) {
                    openVerifyWindow(new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            if (!result.success()) {
                                return;
                            }

                            UserModel userModel = ProviderHub.getInstance().getUserModel();
                            // finishInit learns the user's state before the caller's callback
                            // fires in notifyResult below.
                            SdkInitializer.finishInit(userModel.isValid(), userModel.toUser());

                            // For these action types the user replaced in onLoginSuccess is logged
                            // out. The global listener's first argument is true only when
                            // actionType is 22.
                            if (actionType == 24
                                    || actionType == 22
                                    || actionType == 21
                                    || actionType == 23
                                    || actionType == 25) {
                                AccountLogout.logoutUser(previousUser, false);

                                OperateCenter.OnInitGlobalListener listener = OperateCenter.getInstance().getOnInitGlobalListener();
                                if (listener != null) {
                                    listener.onSwitchUserAccountFinished(
                                            actionType == 22, userModel.toUser());
                                }
                            }

                            ProviderHub.getInstance().getFabController().refreshProxy();

                            // Delivering here also sets loginFailed, so a second completeLogin for
                            // the same login only refreshes the proxy.
                            notifyResult(lastResult);
                            showGreeting(userModel);

                            NoticeManager.getInstance().showNotice();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a LoginStep that holds this flow's activity, dialog, model and request.
     * QuickLoginFlow calls it back with the switch-check result, and it then moves on to the
     * one-key token or falls back to the web page.
     */
    private void runProtection(final Activity activity, final Dialog dialog,
                               final OauthRequest oauthRequest, final OauthModel model) {
        loginFailed = false;

        final QuickLoginFlow flow = new QuickLoginFlow();
        flow.checkQuickLoginSwitch(new LoginStep(this, flow, activity, dialog, model, oauthRequest));
    }

    /**
     * If the activity is gone or invalid, the listener is never called, so completeLogin stops at
     * this step.
     */
    private void openVerifyWindow(final AlListener<Void> listener) {
        Activity activity = activityRef.get();
        if (AlChecker.isActivityValid(activity)) {
            OperateFacade.getInstance().verifyRealName(activity, listener);
        }
    }

    /**
     * An invalid newModel is answered directly through callback with AlResult.BAD. That bypasses
     * notifyResult, and actionType and callback are not yet stored.
     */
    void reloginWithModel(final Activity activity, UserModel newModel, int actionType, AlListener<UserModel> callback) {
        loginFailed = false;
        activityRef = new WeakReference<>(activity);

        if (!newModel.isValid()) {
            callback.onFinished(new AlResult<>(AlResult.BAD, newModel));
            return;
        }
        this.actionType = actionType;
        this.callback = callback;
        this.switchCallback = null;
        new OauthRequest().requestOauthInfo(newModel, new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                final OauthModel model = result.data();
                if (model == null || !model.userModel.isValid()) {
                    // Here logoutUser gets true, unlike the false that onLoginResult passes.
                    AccountLogout.logoutUser(ProviderHub.getInstance().getUserModel(), true);
                    notifyResult(new AlResult<UserModel>(result, new UserModel()));
                    return;
                }

                // The protocol check decides the outcome. Success continues as a normal login,
                // code 5 quits the app, and any other failure marks init as failed, logs out the
                // new user and shows the intercept screen. Neither of those last two branches
                // delivers a result to callback.
                ProtocolManager.checkProtocol(activity, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (result.success()) {
                            onLoginSuccess(model);
                        } else if (result.code() == 5) {
                            App.forceQuit(ProviderHub.getInstance().getActivity());
                        } else {
                            SdkInitializer.finishInit(false, new User());
                            AccountLogout.logoutUser(model.userModel, true);
                            AccountIntercept.showIntercept(ProviderHub.getInstance().getActivity());
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves the user and adds it to HistoryAccounts. Outside cloud mode it then retries pending
     * protocol agreements, checks adult status and sends an anti-check heartbeat whose reply
     * decides whether completeLogin runs.
     */
    private void onLoginSuccess(final OauthModel model) {
        final UserModel user = model.userModel;
        lastResult = new AlResult<>(AlResult.OK, model.userModel);
        // The user the new one replaces, whom a switch logs out once the login is complete.
        previousUser = ProviderHub.getInstance().getUserModel();
        // Must come after previousUser is captured, since saveUser hands the new user to
        // ProviderHub.updateUser.
        saveUser(user);

        // In cloud mode the flow stops after saving. No heartbeat is sent, so this path never
        // reaches completeLogin or the caller's callback.
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            return;
        }

        ProtocolManager.retryAgreeProtocol();
        GameProtocolDialog.retryAgree();
        AdultVerifier.checkAdult(false, new AlListener<Boolean>() {
            @Override
            public void onFinished(AlResult<Boolean> result) {
                // The anti-check state is reset and a heartbeat for the new user is sent right
                // away, whatever the adult check returned.
                ProviderHub.getInstance().getAntiCheck().setChecked(false);
                ProviderHub.getInstance().getAntiCheck().sendHeartbeatNow(user, new AlListener<PopupConfig>() {
                    @Override
                    public void onFinished(AlResult<PopupConfig> result) {
                        if (OauthResults.isLoginFailed(result)) {
                            ActivityExt.toast(result.message());

                        } else if (OauthResults.isAccepted(result)) {
                            // completeLogin runs only when the accepted reply carries no user
                            // model and anti-check is not already watching.
                            boolean shouldPop = !ProviderHub.getInstance().getAntiCheck().isWatching();

                            if (!OauthResults.hasUserModel(result) && shouldPop) {
                                completeLogin();
                            }

                            if (switchCallback != null) {
                                switchCallback.onFinished(AlResult.OK);
                            }
                        } else {
                            if (switchCallback != null && OauthResults.isPendingBind(result)) {
                                switchCallback.onFinished(AlResult.OK);
                            }
                        }
                    }
                });
            }
        });
    }

    private void saveUser(UserModel user) {
        ProviderHub.getInstance().updateUser(user);
        HistoryAccounts.addAccount(user.name);
    }

    /**
     * Sets loginFailed and clears callback before calling it, so a callback that starts a new flow
     * gets its own slot. Observers are notified only when a callback was present.
     */
    private void notifyResult(AlResult<UserModel> result) {
        if (callback == null) {
            JUL.sLog.w("Login callback is NULL!");
            return;
        }

        loginFailed = true;
        UserModel model = result.data();
        final int state;
        // Maps the result code to the state given to the caller: 0, 100 and 200 become 16, the
        // listed codes pass through unchanged, and any other code becomes 25. For example, code
        // 500 gives state 25.
        switch (result.code()) {
            case 0:
            case 200:
            case 100:
                state = 16;
                break;
            case 22:
            case 18:
            case 20:
            case 23:
            case 26:
            case 607:
            case 608:
                state = result.code();
                break;
            default:
                state = 25;
        }

        final AlListener<UserModel> pregress = callback;
        callback = null;
        // States 607 and 608 always reach the caller as not successful. A successful result with
        // code 607 arrives as state 607 with success false.
        final boolean shouldOk = state != 607
                && state != 608
                && result.success();
        pregress.onFinished(new AlResult<>(state, shouldOk, result.message(), model));

        setChanged();
        notifyObservers(model);
    }

    /**
     * selectValidUrl picks between the main and backup URLs. A failure is reported to the caller,
     * and in both cases the dialog is dismissed after the page is opened or the result is sent.
     */
    final void startWebFallback(final Activity activity, final Dialog dialog, String webMainUrl,
                                String webBackupUrl, OauthRequest oauthRequest) {
        oauthRequest.selectValidUrl(webMainUrl, webBackupUrl, new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                if (result.success()) {
                    openLoginWeb(activity, result.data());
                } else {
                    notifyResult(new AlResult<UserModel>(result));
                }
                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Skipped when the activity is no longer valid, and dismissal errors are swallowed, so late
     * callbacks after the activity ended do not throw here.
     */
    void dismissDialog(Activity activity, Dialog dialog) {
        if (!AlChecker.isActivityValid(activity) || dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the titleRes set by the last login or switch call; reloginWithModel does not set it.
     */
    final void openLoginWeb(Activity activity, String url) {
        HtmlFragment.Creator()
                .clazz(LoginWebFragment.class)
                .title(titleRes)
                .url(url)
                .start(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen, OperateActivity.class);
    }

    /**
     * The layout is inflated before the greeting check, so a failed inflate is caught below even
     * when there is no greeting to show.
     */
    private void showGreeting(UserModel user) {
        try {
            final TextView greetingView = (TextView) AlContext.inflate(Res.layout("m4399_ope_banner_login_greeting"));
            if (TextUtils.isEmpty(user.greeting)) {
                return;
            }
            greetingView.setText(user.greeting);
            greetingView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Runs once. The listener removes itself, switches to left gravity when the
                    // text wraps past one line, and returns false, which cancels that draw pass so
                    // the next pass uses the new gravity.
                    greetingView.getViewTreeObserver().removeOnPreDrawListener(this);

                    if (greetingView.getLineCount() > 1) {
                        greetingView.setGravity(Gravity.LEFT);
                    }
                    return false;
                }
            });
            // The builder gets dismissAfter(1000), and one second later dismissDelayed(3000) is
            // posted through the view.
            final BannerNotification banner = BannerNotification.create()
                    .setView(greetingView)
                    .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                    .setWindowAnimations(android.R.style.Animation_Toast)
                    .setWidth(Res.getDimen(Res.dimen("m4399_ope_login_banner_width")))
                    .dismissAfter(1000);
            greetingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    banner.dismissDelayed(3000);
                }
            }, 1000);
        } catch (Throwable e) {
            // The greeting banner is optional, failures are ignored.
        }
    }

    /**
     * Same flow as switchAccount, except that listener is kept as switchCallback. onLoginSuccess
     * calls it when the heartbeat reply is accepted or pending bind.
     */
    void switchAccountWithListener(final Activity activity, int actionType, AlListener<UserModel> cb, AlListener<Void> listener) {
        loginFailed = false;
        activityRef = new WeakReference<>(activity);
        this.actionType = actionType;
        this.titleRes = Res.string("m4399_ope_account_switch");
        this.callback = cb;
        this.switchCallback = listener;

        if (ProviderHub.getInstance().getConfigData().gameBox.forceGameBox) {
            if (AlChecker.isGameBoxInstalled()) {
                launchGameBox(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new GameBoxDownloader().openDownload(activity, GameBoxDownloader.getConfig().switchTip,
                        false, Res.string("m4399_ope_game_box_from_switch"));
            }
            return;
        }

        if (AlChecker.isGameBoxInstalled() && ProviderHub.getInstance().getConfigData().gameBox.preferGameBox) {
            launchGameBox(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            return;
        }

        final Dialog dialog = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
        final OauthRequest oauthRequest = new OauthRequest();
        oauthRequest.requestOauthWithUsernames(false, new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                if (result.success()) {
                    OauthModel model = result.data();
                    if (useQuickLogin()) {
                        runProtection(activity, dialog, oauthRequest, model);
                    } else {
                        startWebFallback(activity, dialog, model.webMainUrl, model.webBackupUrl, oauthRequest);
                    }
                } else {
                    notifyResult(new AlResult<UserModel>(result));
                    dismissDialog(activity, dialog);
                }
            }
        });
    }
}
