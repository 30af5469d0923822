/*
 * Bridges a user-center web page to the SDK. Page script calls the @JavascriptInterface methods.
 * Those that touch UI post their work to the activity's UI thread. Getters such as user(), game()
 * and sdk() return JSON strings built with JSONStringer. Results go back to the page through
 * alWebView.invokeJsMethod, mostly as "opeApi.personalSettingLayoutRefresh". In the
 * face-verification flow, faceVerify runs the verifier and maps its code to a status key.
 * fVStatusHandle then shows an FVBaseDialog whose buttons send server-given action strings through
 * setOnClick. The action decides between switching account, an exit check, another verification or
 * quitting.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.DialogLayoutHelper;
import cn.m4399.operate.FaceVerifier2;
import cn.m4399.operate.FaceVerifyListener;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.RecordFacade;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.User;
import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.OauthResults;
import cn.m4399.operate.component.FullscreenImgDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.dll.DLLImplApk;
import cn.m4399.operate.extension.fab.DeviceSupport;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.main.authenticate.AuthManager;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.coupon.CouponListDialog;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class UserCenterJsInterface {
    private final Activity activity;
    private final AlWebView alWebView;
    /**
     * Hosting dialog: sdk() measures its window, and openNewWindow does nothing unless it is
     * non-null and showing.
     */
    private final Dialog dialog;
    /**
     * Echoed unchanged to the page as the "cid" field of sdk().
     */
    private final String cid;
    /**
     * Notified with AlResult.OK every time the page calls hidePlaceholder.
     */
    private final AlListener<Void> listener;

    public UserCenterJsInterface(Activity activity, AlWebView alWebView, Dialog dialog, String cid,
            AlListener<Void> listener) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.dialog = dialog;
        this.cid = cid;
        this.listener = listener;
    }

    /**
     * Handle if user requests to exit
     */
    private void exitPopupHandle(Activity activity, DialogInterface popup) {
        // The loading dialog stays up until the anti-check answers. It is dismissed first in the
        // callback, so it closes on both the failure and the success path.
        final Dialog loading = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
        // query whether it can leave.
        ProviderHub.getInstance().getAntiCheck()
                .check(ProviderHub.getInstance().getUserModel(), true, false, new AlListener<PopupConfig>() {
                    @Override
                    public void onFinished(AlResult<PopupConfig> result) {
                        loading.dismiss();
                        // A failed check leaves the face dialog open with only a toast. Any
                        // non-failed result dismisses it and refreshes the settings page.
                        if (OauthResults.isLoginFailed(result)) {
                            ActivityExt.toast(result.message());
                            return;
                        }
                        popup.dismiss();
                        alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");

                        // Only an accepted result clears the session before the anti-check is
                        // refreshed; other non-failed results keep the session.
                        if (OauthResults.isAccepted(result)) {
                            OauthResults.clearSession();
                            ProviderHub.getInstance().getAntiCheck().refresh();
                        }

                        // Brings back the floating button that the face dialog's show listener hid
                        // under the same FV source.
                        ProviderHub.getInstance().getFabController()
                                .showFab(FabController.ShowSource.FV);
                    }
                });
    }

    /**
     * Show the face verification dialog for the given status key
     */
    private void fVStatusHandle(String statusKey) {
        // Fetches the dialog content for the status key using the setting type. The callback
        // builds an FVBaseDialog from result.data(). Each of its buttons sends its action and
        // extra through setOnClick, so the action strings decide what a press does.
        FVStatusProvider.queryStatus(
                null,
                statusKey,
                FVStatusProvider.Type.setting.type,
                new AlListener<FaceVerifyInfo>() {
                    @Override
                    public void onFinished(AlResult<FaceVerifyInfo> result) {
                        final FaceVerifyInfo info = result.data();
                        final FVBaseDialog faceDialog = new FVBaseDialog(
                                activity,
                                info,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The listener receives the FVBaseDialog itself as a
                                        // DialogInterface, hence the cast; setOnClick needs it to
                                        // dismiss the dialog.
                                        UserCenterJsInterface.this
                                                .setOnClick(
                                                        activity,
                                                        (FVBaseDialog) dialog,
                                                        info.primaryButton.action,
                                                        info.primaryButton.extra);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UserCenterJsInterface.this
                                                .setOnClick(
                                                        activity,
                                                        (FVBaseDialog) dialog,
                                                        info.secondaryButton.action,
                                                        info.secondaryButton.extra);
                                    }
                                });
                        // The change-account link uses the same setOnClick routing as the two
                        // buttons. The doubt link opens info.link.name as a full-screen
                        // customer-service page.
                        faceDialog.setAccountListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UserCenterJsInterface.this.setOnClick(
                                        activity,
                                        faceDialog,
                                        info.changeAccountButton.action,
                                        info.changeAccountButton.extra);
                            }
                        }).setDoubtListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HtmlFullScreenFragment54.newCreator()
                                        .clazz(HtmlFullScreenFragment.class)
                                        .title(Res.string(
                                                "m4399_ope_index_customer_service_web_title"))
                                        .url(info.link.name)
                                        .start(activity, OperateActivity.class);
                            }
                        });
                        // Hiding the floating button here is paired with showFab in
                        // exitPopupHandle, both under the FV source.
                        faceDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                ProviderHub.getInstance().getFabController()
                                        .hideFab(FabController.ShowSource.FV);
                            }
                        });
                        faceDialog.show();

                    }
                });
    }

    /**
     * Dispatches a face-dialog action string. An unknown type matches no case and does nothing,
     * and a null type throws NullPointerException from the string switch. str is read only by
     * face_detect, where it is the report URL.
     */
    private void setOnClick(Activity activity, Dialog dialog, String type, String str) {
        switch (type) {
            case "switch_account":
                switchAccount(activity, dialog);
                break;
            case "exit_popup":
                // exit_popup does not dismiss the dialog here; exitPopupHandle dismisses it only
                // after a non-failed anti-check result.
                exitPopupHandle(activity, dialog);
                break;
            case "face_detect":
                // Starts another verification round with the button's extra as the report URL,
                // then closes the current face dialog.
                faceVerify(str);
                dialog.dismiss();
                break;
            case "fv_exit_popup":
                dialog.dismiss();
                alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                break;
            case "kill_process":
                dialog.dismiss();
                // The anti-check is stopped before force-quitting. The quit targets the activity
                // held by ProviderHub, not the activity passed in.
                ProviderHub.getInstance().getAntiCheck().stop();
                App.forceQuit(ProviderHub.getInstance().getActivity());
                break;
            case "exit_game":
                // exit game.
                SdkInitializer.finishInit(false, new User());
                OperateCenter.getInstance().logout();
                dialog.dismiss();
                ProviderHub.getInstance().getAntiCheck().stop();
                UserCenterDialogs.sendCloseBroadcast(activity);
                break;
            case "go_to_gamebox":
                // go_to_gamebox leaves the face dialog open and launches the box's game forum on
                // the ProviderHub activity.
                new GameBoxLauncher().setTraceRes(
                        Res.string("m4399_ope_game_box_from_index")).forGameForum()
                        .launchOn(ProviderHub.getInstance().getActivity());
                break;
        }

    }

    /**
     * Open system settings
     */
    @JavascriptInterface
    public void actionSettings() {
        // WebView calls bridge methods on a background thread, so UI work is posted to the
        // activity's UI thread; the same pattern repeats through this class.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });

    }

    @JavascriptInterface
    public void authenticate(final String callbackName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check's code and message are passed unchanged to the JS function whose name
                // the page supplied.
                new AuthManager().check(activity, new OpeResultListener() {
                    @Override
                    public void onResult(int code, String msg) {
                        alWebView.invokeJsMethod(callbackName, code, msg);
                    }
                });
            }
        });
    }

    /**
     * 实名认证
     */
    @JavascriptInterface
    public void bindIdCardClick(final String title, final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The settings page is refreshed whenever the ID-card fragment reports back,
                // whatever the result.
                NewBindIdCardFragment.open(activity, title, url, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void bindPhone(String setting) throws JSONException {
        // Parsed before posting, so malformed JSON throws JSONException from this call and no
        // dialog is shown.
        final JSONObject config = new JSONObject(setting);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = config.optString("title");
                // The close control is enabled whenever any "btn_x" object is present, whatever it
                // contains.
                boolean canClose = config.optJSONObject("btn_x") != null;
                String msg = config.optString("content");

                // Only the first button and the first entry of its url array are read; a missing
                // buttons or url array leaves the empty strings. For example,
                // {"buttons":[{"name":"Bind","url":[{"value":"u"}]}]} gives btnText "Bind" and
                // toUrl "u".
                JSONArray buttons = config.optJSONArray("buttons");
                String btnText = "";
                String toUrl = "";
                if (buttons != null) {
                    JSONObject btn = buttons.optJSONObject(0);
                    if (btn != null) {
                        btnText = btn.optString("name");
                        JSONArray btnUrls = btn.optJSONArray("url");
                        if (btnUrls != null) {
                            toUrl = btnUrls.optJSONObject(0).optString("value");
                        }
                    }
                }
                // When the dialog reports back, the page in the iframe named couponIframe is
                // called through loadUrl, because the handler lives on that frame's window rather
                // than the top page.
                new CouponVerifyDialog(activity, title, msg, btnText, toUrl, canClose,
                        new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> result) {
                                alWebView.loadUrl(
                                        "javascript:window.frames['couponIframe'].frameElement"
                                                + ".contentWindow.opeApi.onBindPhoneSuccess()");
                            }
                        }).show();
            }
        });
    }

    @JavascriptInterface
    public void bindPhoneClick(final String title, final String content, final boolean canClose) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final BindPhoneDialog dialog = new BindPhoneDialog(activity, title, content,
                        canClose);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // Only result codes 1 and 2 refresh the settings page; any other code
                        // leaves the page as it is.
                        switch (dialog.resultCode) {
                            case 1:
                            case 2:
                                alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                                break;
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void cancelAccountClick(final String url, final String title, final boolean canClose) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // CancelAccountHtmlDialog takes title before url, the reverse of
                // ChangePasswordDialog below, although both bridge methods receive url first.
                new CancelAccountHtmlDialog(activity, title, url, canClose).show();
            }
        });
    }

    @JavascriptInterface
    public void changePasswordClick(final String url, final String title, final boolean canClose) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Argument order here is url then title, matching the bridge method's parameters.
                new ChangePasswordDialog(activity, url, title, canClose).show();
            }
        });
    }

    /**
     * Close user center's vice dialog
     */
    @JavascriptInterface
    public void closeNewWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogLayoutHelper.sendCloseViceBroadcast(activity);
            }
        });
    }

    @JavascriptInterface
    public String device() throws JSONException {
        // Returns one flat object, e.g. {"model":...,"version":...,"api":30,"network":...}, where
        // api is the integer SDK level and network is read at call time.
        return new JSONStringer().object()
                .key("model").value(Build.MODEL)
                .key("version").value(Device.SystemVersion)
                .key("api").value(Build.VERSION.SDK_INT)
                .key("network").value(Device.networkType())
                .endObject().toString();
    }

    @JavascriptInterface
    public void faceVerify(String reportUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog loading = ProgressDialog.show(activity,
                        Res.string("m4399_ope_loading"));

                FaceVerifier2.verify(activity,
                        ProviderHub.getInstance().getConfigData().appId,
                        ProviderHub.getInstance().getUserModel().uid,
                        reportUrl,
                        new FaceVerifyListener() {
                            @Override
                            public void onResult(int code, String message, String status) {
                                loading.dismiss();
                                // Code 184 only shows the message, with no status dialog.
                                // Otherwise 200 maps to success, 201 to limit and every other code
                                // to fail. That key selects the dialog fVStatusHandle shows.
                                if (code == 184) {
                                    ActivityExt.toast(message);
                                } else {
                                    final String key;
                                    if (code == 200)
                                        key = FVStatusProvider.Key.success.name();
                                    else if (code == 201)
                                        key = FVStatusProvider.Key.limit.name();
                                    else
                                        key = FVStatusProvider.Key.fail.name();

                                    fVStatusHandle(key);
                                }
                            }
                        });
            }
        });
    }

    @JavascriptInterface
    public void forwardEvent(int eventId, String aid) {
        // Forwarded on the calling bridge thread, with no UI posting.
        ClickEventReporter.postToastEvent(eventId, aid);
    }

    @JavascriptInterface
    public String game() throws JSONException {
        // union is an empty string while no pay session exists. The other fields come from
        // ProviderHub config data and the OperateCenter config.
        PayConfig payConfig = PayManager.getInstance().getSession();
        return new JSONStringer().object()
                .key("union").value(payConfig == null ? "" : payConfig.gameUnion)
                .key("key").value(OperateCenter.getInstance().getConfig().getGameKey())
                .key("gameName").value(ProviderHub.getInstance().getConfigData().gameInfo.gameName)
                .key("pkgName").value(AlContext.appContext().getPackageName())
                .key("clientId").value(ProviderHub.getInstance().getConfigData().gameInfo.clientId)
                .key("boxId").value(ProviderHub.getInstance().getConfigData().boxInfo.boxId)
                .key("forumId")
                .value(ProviderHub.getInstance().getConfigData().boxInfo.forumsId)
                .key("circleId")
                .value(ProviderHub.getInstance().getConfigData().boxInfo.gamehubId)
                .key("orientation").value(OperateCenter.getInstance().getConfig().getOrientation())
                .key("team").value(ProviderHub.getInstance().getConfigData().gameInfo.team)
                .endObject().toString();
    }

    @JavascriptInterface
    public String gameBox() throws JSONException {
        return new JSONStringer().object()
                .key("installed").value(AlChecker.isGameBoxInstalled())
                .key("udid").value(ProviderHub.getInstance().getPersistentUdid())
                .key("versionName").value(App.gameBoxVersionName())
                .key("versionCode").value(App.gameBoxVersionCode())
                .endObject().toString();
    }

    @JavascriptInterface
    public int getAntiStatusCode() {
        // This and the other simple getters answer on the bridge thread without posting to the UI
        // thread.
        return ProviderHub.getInstance().getAntiCheck().getStatusCode();
    }

    @JavascriptInterface
    public boolean getShowSphere() {
        // Reports whether the floating button's proxy is expanded; setShowSphere is the matching
        // setter.
        return ProviderHub.getInstance().getFabController().isProxyExpanded();
    }

    @JavascriptInterface
    public boolean hasGameStore() {
        return OperateCenter.getInstance().hasGameStore();
    }

    /**
     * Hide placeholder and show content
     */
    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is told the page is ready before the placeholder is hidden. Each
                // call notifies it again.
                listener.onFinished(AlResult.OK);
                DialogLayoutHelper.setPlaceholderVisibility(dialog, View.GONE);
            }
        });
    }

    /**
     * Call to hide current Dialog
     */
    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // sendCloseBroadcasts closes the user-center dialogs, unlike closeNewWindow, which
                // only closes the vice dialog.
                DialogLayoutHelper.sendCloseBroadcasts(activity);
            }
        });
    }

    public boolean isSensorSet() {
        return ProviderHub.getInstance().getFabController().isDragClosed();
    }

    /**
     * Call to kick out
     */
    @JavascriptInterface
    public void kickOut(String setting) throws JSONException {
        // Only the "toast" field is read. It goes with the fixed code 606 to the login-error
        // handler on the ProviderHub activity, on the calling thread.
        JSONObject config = new JSONObject(setting);
        AccountFacade.handleLoginError(
                ProviderHub.getInstance().getActivity(),
                606,
                config.optString("toast"));
    }

    /**
     * Print log
     */
    @JavascriptInterface
    public void log(String message, String arg) {
        // Logs "message, arg" at verbose level on the floating-button logger.
        FabController.LOG.v("{0}, {1}", message, arg);
    }

    /**
     * Call if user ask to logout
     */
    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Logout happens only on the positive button, which then dismisses the confirm
                // dialog and closes all user-center dialogs; the negative button only dismisses.
                ConfirmDialog logoutDialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                        .positiveButton(Res.string("m4399_ope_uc_action_logout"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AccountFacade.logoutWithCallback(true);
                                        dialog.dismiss();
                                        DialogLayoutHelper.sendCloseBroadcasts(activity);
                                    }
                                }).title(Res.string("m4399_ope_uc_logout_warning_msg"))
                        .negativeButton(Res.string("m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                );
                logoutDialog.show();
            }
        });
    }

    @JavascriptInterface
    public String lookupUrl(String urlKey) {
        // Resolves a URL key through the network recovery context; reportDomain feeds HTTP result
        // codes for the same keys back to it.
        return NetworkContext.recovery().lookup(urlKey);
    }

    /**
     * Open the full screen picture display dialog
     */
    @JavascriptInterface
    public void openFullscreenImg(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The web view's current URL is passed alongside the image URL.
                FullscreenImgDialog imgDialog = new FullscreenImgDialog(activity,
                        alWebView.getUrl(), url);
                imgDialog.show();
            }
        });
    }

    /**
     * Open a full-screen video display page
     */
    @JavascriptInterface
    public void openFullscreenVideo(final String videoUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The video URL reaches the fragment as the "VIDEO_URL" argument; the fragment is
                // hosted in OperateActivity.
                AbsActivity.Launcher(activity, OperateActivity.class)
                        .fragment(CompatibilityFullscreenVideoFragment.class)
                        .arg("VIDEO_URL", videoUrl)
                        .start();
            }
        });
    }

    /**
     * Opens the game store
     */
    @JavascriptInterface
    public void openGameStore() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The user-center dialogs are closed after the store is opened.
                OperateCenter.getInstance().getGameStore().open();
                DialogLayoutHelper.sendCloseBroadcasts(activity);
            }
        });
    }

    /**
     * Open a vice Dialog
     */
    @JavascriptInterface
    public void openNewWindow(String setting) throws JSONException {
        final JSONObject config = new JSONObject(setting);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread, so a call arriving after the hosting dialog has closed
                // opens nothing.
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }
                String title = config.optString("title");
                String url = config.optString("url");
                // optBoolean yields false for a missing key, so an absent "showNavigationBar"
                // selects the constructor without a title builder.
                boolean showNavigationBar = config.optBoolean("showNavigationBar");
                boolean canClose = config.optBoolean("closeVisibility");
                // Any vice dialog already open is closed before the new one is shown.
                DialogLayoutHelper.sendCloseViceBroadcast(activity);

                (showNavigationBar
                        ? new ViceDialog(activity, url,
                        new AbsDialog.Builder().title(title), canClose)
                        : new ViceDialog(activity, url, canClose)
                ).show();
            }
        });
    }

    @JavascriptInterface
    public void performAction(String payload) throws JSONException {
        // Parsing and launch run on the calling bridge thread; ActionModel.parse decides which
        // payload fields matter.
        JSONObject params = new JSONObject(payload);
        ActionLauncher.ActionModel actionModel = new ActionLauncher.ActionModel();
        actionModel.parse(params);
        ActionLauncher.startAction(activity, actionModel);
    }

    @JavascriptInterface
    public void reportDomain(String urlKey, int code) {
        // Records the HTTP code for the key in the same recovery context lookupUrl reads from.
        NetworkContext.recovery().reportHttp(urlKey, code);
    }

    /**
     * 继续录屏的方法
     */
    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Below Lollipop nothing happens; sdk() reports screenRecordSupport as false there
                // too.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    RecordFacade.resumeRecord(activity);
                }
            }
        });
    }

    /**
     * The SDK keeps the information for JS interacting with it, such as the screen orientation, and
     * the version of the currently loaded implementer.
     *
     * @return The SDK information by JSON.
     */
    @JavascriptInterface
    public String sdk() throws JSONException {
        // Close-area size depends on orientation: portrait is 64 x 20 dp, landscape is 16 x 48 dp,
        // each converted to px.
        boolean isPortrait = ProviderHub.getInstance().getFabController().isPortrait();
        int closeWidth = Res.dip2px(true == isPortrait ? 64 : 16);
        int closeHeight = Res.dip2px(true == isPortrait ? 20 : 48);

        // Tells the page its coupon context: the pay text when hosted by a CouponListDialog, the
        // general text otherwise.
        final String source = Res.getString(dialog instanceof CouponListDialog ?
                Res.string("m4399_ope_could_game_coupon_pay") :
                Res.string("m4399_ope_could_game_coupon_general"));

        JSONStringer builder = new JSONStringer().object()
                .key("isPortrait").value(isPortrait)
                .key("source").value(source)
                .key("device").value(ProviderHub.getInstance().getUid())
                .key("env").value(ProviderHub.getInstance().getEncryptedUid())
                .key("versionName").value(App.versionName())
                .key("versionCode").value(App.versionCode())
                .key("implVersionCode").value(DLLImplApk.singleton().getVersionSymbol())
                .key("ua").value(AlContext.options().userAgent())
                .key("screenRecordSupport").value(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                && RecordFacade.isRecordShowing())
                .key("cid").value(cid);
        // Size fields are added only on Android M and later. Each window dimension is doubled,
        // converted to dp, and width and viceWidth then lose twice the close width. Example: a
        // portrait window 540 px wide at density 3 gives px2dip(1080) = 360 dp, and closeWidth is
        // 192 px, so 2 x 192 = 384 px = 128 dp. That yields width 232 dp and closeWidth 128 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.key("width")
                    .value(Res.px2dip(DialogLayoutHelper.getWindowDimension(dialog.getWindow(),
                            "width") * 2)
                            - Res.px2dip(2 * closeWidth))
                    .key("height")
                    .value(Res.px2dip(DialogLayoutHelper.getWindowDimension(dialog.getWindow(),
                            "height") * 2))
                    .key("mainWidth")
                    .value(Res.px2dip(DialogLayoutHelper.getWindowDimension(dialog.getWindow(),
                            "left") * 2))
                    .key("viceWidth")
                    .value(Res.px2dip(DialogLayoutHelper.getWindowDimension(dialog.getWindow(),
                            "viceWidth") * 2)
                            - Res.px2dip(2 * closeWidth))
                    .key("closeWidth").value(Res.px2dip(2 * closeWidth))
                    .key("closeHeight").value(Res.px2dip(2 * closeHeight));
        }
        return builder.endObject().toString();
    }

    @JavascriptInterface
    public void serviceClick(String setting) throws JSONException {
        // serviceUrl and the nested "config" object are passed as they are; optJSONObject gives
        // null when "config" is missing.
        final JSONObject config = new JSONObject(setting);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new HtmlFullScreenFragment54().startCustomerService(
                        activity,
                        config.optString("serviceUrl"),
                        config.optJSONObject("config"));
            }
        });
    }

    /**
     * Control whether the float sphere should show
     */
    @JavascriptInterface
    public void setShowSphere(final boolean showSphere, final String type, final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The arguments go unchanged to the floating-button controller on the UI thread;
                // getShowSphere reads back its expanded state.
                ProviderHub.getInstance().getFabController().updateProxyInfo(
                        showSphere,
                        type,
                        data);
            }
        });
    }

    @JavascriptInterface
    public boolean supportSensor() {
        return DeviceSupport.isSensorSupported();
    }

    /**
     * Switch the login account
     */
    @JavascriptInterface
    public void switchAccount() {
        // Binds directly when the game box is installed or the config marks it unsupported;
        // otherwise it offers the box download. The bind starts on the bridge thread and only
        // failures are toasted. Unlike the private overload, it does not refresh the page.
        if (AlChecker.isGameBoxInstalled()
                || !ProviderHub.getInstance().getConfigData().gameBoxConfig.supported) {
            AccountFacade.bindAccount(activity, 22,
                    new AlListener<UserModel>() {
                        @Override
                        public void onFinished(AlResult<UserModel> result) {
                            if (!result.success()) {
                                ActivityExt.toast(result.message());
                            }
                        }
                    }
            );
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameBoxDownloader().openDownload(
                            activity,
                            GameBoxDownloader.getConfig().switchTip,
                            false,
                            Res.string("m4399_ope_game_box_from_switch"));
                }
            });
        }
    }

    /**
     * Activate and refresh the coupon
     */
    @JavascriptInterface
    public String sync(String couponsJson) throws JSONException {
        // Each incoming key is stored as "uid-key" so counts stay per user, and refresh runs once
        // per key. The reply strips every "uid-" prefix of the current user. Example: uid 123 and
        // {"a":2} store "123-a" = 2, and the reply shows "a" = 2 beside any other stored entries.
        // An empty object stores nothing and returns the current collection.
        CouponDelayManager couponDelayManager = ProviderHub.getInstance().getSession();
        JSONObject coupons = new JSONObject(couponsJson);
        final Iterator<String> it = coupons.keys();
        while (it.hasNext()) {
            String key = it.next();
            couponDelayManager.getCoupons().put(ProviderHub.getInstance().getUserModel().uid +
                            "-" + key,
                    coupons.getInt(key));
            couponDelayManager.refresh();
        }
        return couponDelayManager.getCoupons().toString().replaceAll(
                ProviderHub.getInstance().getUserModel().uid + "-", "");
    }

    @JavascriptInterface
    public String user() throws JSONException {
        // accountType falls back to "4399" when no login type is saved. The other fields are read
        // from the current user model at call time.
        final UserModel user = ProviderHub.getInstance().getUserModel();
        return new JSONStringer().object()
                .key("uid").value(user.uid)
                .key("accessToken").value(user.accessToken)
                .key("state").value(user.state)
                .key("avatar").value(user.avatar)
                .key("nick").value(user.nick)
                .key("name").value(user.name)
                .key("server").value(user.server)
                .key("accountType")
                .value(SdkPreference.get("key_login_type", "4399"))
                .key("vipLevel").value(user.level)
                .endObject()
                .toString();
    }

    /**
     * Switch account.
     */
    private void switchAccount(Activity activity, DialogInterface dialogInterface) {
        // Backs the face dialog's switch_account action. Success dismisses that dialog and
        // refreshes the settings page; failure only toasts and leaves the dialog open.
        AccountFacade.bindAccount(activity, 25,
                new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> result) {
                        if (result.success()) {
                            dialogInterface.dismiss();
                            alWebView.invokeJsMethod("opeApi.personalSettingLayoutRefresh");
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                }
        );
    }
}
