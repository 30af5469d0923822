/*
 * Shows the anti-addiction popups (main dialogs, bubbles, a progress tip and face-verification
 * dialogs) over the activity held by ProviderHub, and turns every button press into an action
 * string handled in one place. The main dialog lives in the dialog field, the bubble in bubble and
 * the tip in tipDialog. Most show methods call resetViews first, so a new dialog replaces the old
 * dialog and bubble. Buttons go through handleConfirmAction or handleFvAction into runAction,
 * which may check the account again, switch accounts, exit, run face verification or chain to
 * another popup. A chained popup is looked up by the button's key in the shared params map and
 * gets the acting dialog as its previous one, so pop_back can bring that dialog back.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.ActionItem;
import cn.m4399.operate.ActivityNotice;
import cn.m4399.operate.ButtonConfig;
import cn.m4399.operate.FaceVerifier2;
import cn.m4399.operate.FaceVerifyBubble;
import cn.m4399.operate.FaceVerifyListener;
import cn.m4399.operate.ForumPost;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.LoginPageConfig;
import cn.m4399.operate.Notice;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupModel;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.User;
import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.BannerNotification;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.OauthResults;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.fv.AlertInfo;
import cn.m4399.operate.fv.ButtonInfo;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVNarrativeDialog;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.FvConfig;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

/** Handle the event of dialog. Including show dialog, handle click. */
class AntiPopupController {
    /**
     * Receives the popups that dispatchPopup sends onward (login, update, alert, report). It also
     * receives onParams when an exit action closes the popups.
     */
    private final AntiEventSink callback;

    /**
     * The one main dialog this controller tracks. isDialogShowing reads it, resetViews and
     * dismissAll dismiss it, and the new_popups action clears it when it is the dialog that acted.
     * Visitor dialogs from showVisitorDialog are never stored here.
     */
    private Dialog dialog;
    /**
     * Non-null exactly while a tip is open. showTipDialog refuses to open a second tip while it is
     * set, and dismissTipDialog sets it back to null.
     */
    private AntiProgressDialog tipDialog;
    /**
     * Created on the first exit_popup refresh and reused after that. It is dismissed in the check
     * callback whatever the result.
     */
    private ProgressDialog loadingDialog;
    /**
     * Created on the first face verification that has a key and reused after that. It is dismissed
     * as soon as the verifier reports any code.
     */
    private ProgressDialog verifyLoadingDialog;
    /**
     * Package-private so that BubbleResultListener can read the bubble on show when routing a URL.
     * showBubbleDialog and showFvBubble dismiss the old bubble before replacing it.
     */
    BannerNotification bubble;
    /**
     * Chooses the login or the play status type for each FVStatusProvider query made by
     * checkFvStatus.
     */
    private boolean loginMode;

    /**
     * Filled in by resetViews and kept once it is positive.
     */
    private int dialogWidth;

    /**
     * The sink is fixed for the life of the controller. Every outward event goes to it.
     */
    AntiPopupController(AntiEventSink callback) {
        this.callback = callback;
    }

    /**
     * Clears the screen before a new main dialog. It dismisses the current dialog and bubble but
     * leaves the tip open. The fields keep their old references until the caller assigns new ones.
     */
    private void resetViews() {
        // Cache 100dp in pixels on first use.
        if (dialogWidth <= 0) {
            dialogWidth =
                    (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 100, Res.displayMetrics());
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        if (bubble != null) {
            bubble.dismiss();
        }
    }

    /**
     * Tears down everything, the tip included. Any exception is printed and not rethrown, and the
     * steps after a failing one are skipped.
     */
    public void dismissAll() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }

            if (bubble != null) {
                // Unlike resetViews, this calls dismissAll on the bubble.
                bubble.dismissAll();
            }

            dismissTipDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads false both when no main dialog was ever shown and when the last one has been
     * dismissed.
     */
    boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void hideTipDialog() {
        dismissTipDialog();
    }

    /**
     * Only later FVStatusProvider queries see the new value. Dialogs already open keep the type
     * they were built with.
     */
    void setLoginMode(boolean loginMode) {
        this.loginMode = loginMode;
    }

    /**
     * Shows the dialog for an ActionItem. While a main dialog shows and the anti-check is enabled,
     * the call is dropped; with the check disabled the new dialog replaces the old one.
     */
    public void showAgaDialog(final ActionItem data, final Map<String, Object> params) {
        AntiManager.LOG.d("showDialogInUI->{0}", data);
        if (isDialogShowing() && ProviderHub.getInstance().getAntiCheck().isEnabled()) {
            return;
        }

        final Activity activity = ProviderHub.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            AntiManager.LOG.d("activity is null or isFinishing");
            return;
        }

        // Dismisses the old dialog and bubble before the field is overwritten, so the old dialog
        // is not left showing without a reference.
        resetViews();

        // Runs before the new dialog is built, so receivers listening for the close action shut
        // their own dialogs first.
        sendCloseBroadcast(activity);

        dialog =
                new AgaDialog(
                        activity,
                        data,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Clicking the linked post hands the ActionItem's forumPost to
                                // openEntity, which does nothing when it is null.
                                openEntity(activity, data.forumPost);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No previous dialog is passed, so pop_back and dismissBoth can
                                // only close this dialog itself.
                                handleConfirmAction(
                                        activity,
                                        (AgaDialog) dialog,
                                        null,
                                        data.getNegativeAction(),
                                        params);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleConfirmAction(
                                        activity,
                                        (AgaDialog) dialog,
                                        null,
                                        data.getPositiveAction(),
                                        params);
                            }
                        });
        // Each time the dialog is shown it reports one anti event.
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AntiEventReporter.reportAntiEvent();
                    }
                });

        dialog.show();
    }

    /**
     * Broadcast with only the action string, so any receiver registered for
     * CloseDialog.closeAction gets it.
     */
    private void sendCloseBroadcast(Activity activity) {
        Intent intent = new Intent(CloseDialog.closeAction);
        activity.sendBroadcast(intent);
    }

    /**
     * Shows an AuthDialog for a PageConfig. previousDialog is the dialog that chained here; it is
     * passed into every action so pop_back can show it again and dismissBoth can close it too.
     */
    public void showButtonDialog(
            final PageConfig config,
            final Map<String, Object> params,
            final Dialog previousDialog) {
        if (isDialogShowing() && ProviderHub.getInstance().getAntiCheck().isEnabled()) {
            return;
        }

        final Activity activity = ProviderHub.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        resetViews();

        dialog =
                new AuthDialog(activity, config)
                        .setCloseClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // dialog here is the controller field, read at the time of
                                        // the click, not the AuthDialog built above.
                                        handleConfirmAction(
                                                activity,
                                                dialog,
                                                previousDialog,
                                                config.closeButton,
                                                params);
                                    }
                                })
                        .setAccountClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        handleConfirmAction(
                                                activity,
                                                dialog,
                                                previousDialog,
                                                config.switchAccountButton,
                                                params);
                                    }
                                });
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AntiEventReporter.reportAntiEvent();
                    }
                });

        dialog.show();
    }

    /**
     * Same flow as showButtonDialog but for a LoginPageConfig shown in a ManualCheckDialog. A
     * click anywhere on the layout is handled with the config's switch-account button.
     */
    public void showPopupDialog(
            final LoginPageConfig config,
            final Map<String, Object> params,
            final Dialog previousDialog) {
        if (isDialogShowing() && ProviderHub.getInstance().getAntiCheck().isEnabled()) {
            return;
        }

        final Activity activity = ProviderHub.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        resetViews();

        dialog =
                new ManualCheckDialog(activity, config)
                        .setCloseClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        handleConfirmAction(
                                                activity,
                                                dialog,
                                                previousDialog,
                                                config.closeButton,
                                                params);
                                    }
                                })
                        .setLayoutClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        handleConfirmAction(
                                                activity,
                                                dialog,
                                                previousDialog,
                                                config.switchAccountButton,
                                                params);
                                    }
                                });

        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AntiEventReporter.reportAntiEvent();
                    }
                });

        dialog.show();
    }

    /**
     * Show a bubble for the notice.
     *
     * @param notice bubble data
     * @param params passing params
     */
    public void showBubbleDialog(final Notice notice, final Map<String, Object> params) {
        // Neither resetViews nor the showing-dialog guard runs here, so a bubble can appear over
        // an open main dialog. Only the previous bubble is dismissed.
        final Activity activity = ProviderHub.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        AntiManager.LOG.d("showBubbleInUI->{0}", notice);
        if (bubble != null) {
            bubble.dismiss();
        }

        // The result listener keeps this controller, the activity and the notice, so the URL the
        // bubble reports can later be routed and the notice link opened.
        bubble =
                AntiBubbleFactory.createBubble(
                        activity, notice, new BubbleResultListener(this, activity, notice));
        final BannerNotification shown = bubble;

        final ButtonConfig button = notice.buttons;
        // A bubble is given a positive button only when its action string is non-empty. Otherwise
        // it shows without one. notice.buttons must not be null.
        if (!TextUtils.isEmpty(button.action)) {
            bubble.setPositiveAction(
                    Html.fromHtml(button.text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no dialogs passed, a dismiss or pop_back action has nothing to
                            // close, and the bubble is closed separately below.
                            handleConfirmAction(activity, null, null, button, params);
                            // This bubble, not a new one that the action put in the field.
                            shown.dismiss();
                        }
                    });
        }
    }

    /**
     * Opens at most one tip at a time. A second call while one exists returns without updating it
     * or keeping its params. The activity is not checked for validity here.
     */
    public void showTipDialog(final PopupModel data, final Map<String, Object> params) {
        if (null != tipDialog) {
            return;
        }

        tipDialog =
                new AntiProgressDialog(
                        ProviderHub.getInstance().getActivity(),
                        data,
                        new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> result) {
                                // On finish the tip is cleared first, so the next popup found
                                // under popupId can open its own tip.
                                dismissTipDialog();
                                // The finished tip's popupId is the key for the next popup. For
                                // example, popupId p2 whose params entry holds a Notice leads to
                                // callback.onUpdateEvent.
                                dispatchPopup(params, data.popupId);
                            }
                        });
        tipDialog.show();
    }

    /**
     * Shows a face-verification dialog. There is no showing-dialog guard, so it always replaces
     * the current dialog and bubble, and it is also how status results from checkFvStatus are
     * shown.
     */
    public void showFvDialog(final FaceVerifyInfo info, final Map<String, Object> params) {
        final Activity activity = ProviderHub.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        resetViews();
        // Marks the anti-check as watching before the dialog appears, as dispatchPopup does for
        // most popup types.
        ProviderHub.getInstance().getAntiCheck().setWatching(true);
        dialog =
                new FVBaseDialog(
                                activity,
                                info,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleFvAction(
                                                activity,
                                                (FVBaseDialog) dialog,
                                                null,
                                                info.primaryButton,
                                                params);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleFvAction(
                                                activity,
                                                (FVBaseDialog) dialog,
                                                null,
                                                info.secondaryButton,
                                                params);
                                    }
                                })
                        .setAccountListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // As in the AuthDialog listeners, this passes the
                                        // controller field dialog as it is when the click happens.
                                        handleFvAction(
                                                activity, dialog, null, info.changeAccountButton,
                                                params);
                                    }
                                })
                        .setCloseListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        handleFvAction(
                                                activity, dialog, null, info.closeButton, params);
                                    }
                                })
                        .setDoubtListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The question button opens the customer service web page
                                        // at info.link.url in OperateActivity. Actions and dialogs
                                        // are left as they are.
                                        HtmlFullScreenFragment54.newCreator()
                                                .clazz(HtmlFullScreenFragment.class)
                                                .title(
                                                        Res.string(
                                                                "m4399_ope_index_customer_service_web_title"))
                                                .url(info.link.url)
                                                .start(activity, OperateActivity.class);
                                    }
                                });
        // The floating button is hidden while this dialog shows. The fv_exit_popup action, a
        // successful refresh and a successful account switch show it again.
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        ProviderHub.getInstance()
                                .getFabController()
                                .hideFab(FabController.ShowSource.FV);
                    }
                });
        dialog.show();
    }

    /**
     * Bubble counterpart of showFvDialog. Like the main dialogs it is refused while a dialog shows
     * and the anti-check is enabled, but it leaves the main dialog open.
     */
    public void showFvBubble(AlertInfo info, final Map<String, Object> params) {
        if (isDialogShowing() && ProviderHub.getInstance().getAntiCheck().isEnabled()) {
            return;
        }
        final Activity activity = ProviderHub.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        if (bubble != null) {
            bubble.dismiss();
        }
        bubble = new FaceVerifyBubble().createBubble(activity, info);

        final ButtonInfo button = info.button;
        // The positive button is added only when the ButtonInfo has an action, and the button's
        // extra goes with it into runAction.
        if (!TextUtils.isEmpty(button.action)) {
            bubble.setPositiveAction(
                    Html.fromHtml(button.text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button is handled through handleFvAction with no dialogs, so
                            // face_detect gets the button's extra and dismiss actions close
                            // nothing.
                            handleFvAction(activity, null, null, button, params);
                            bubble.dismiss();
                        }
                    });
        }
    }

    /**
     * Setting the field to null after dismissing lets the next showTipDialog call create a fresh
     * tip. If dismiss throws, the field keeps its value.
     */
    private void dismissTipDialog() {
        try {
            if (null != tipDialog) {
                tipDialog.dismiss();
                tipDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the popup stored under key in params to the sink, choosing by its runtime type. For a
     * missing key, a null map or an unknown type it does nothing. Each branch except Notice first
     * sets the anti-check to watching. Face-verification types are not routed here, unlike in
     * dispatchNewPopups.
     */
    private void dispatchPopup(final Map<String, Object> params, String key) {
        Activity activity = ProviderHub.getInstance().getActivity();
        if (params != null && params.containsKey(key)) {
            Object data = params.get(key);
            if (data instanceof PageConfig) {
                ProviderHub.getInstance().getAntiCheck().setWatching(true);
                callback.onLoginEvent((PageConfig) data, params);
            } else if (data instanceof Notice) {
                callback.onUpdateEvent((Notice) data, params);
            } else if (data instanceof ActivityNotice) {
                ProviderHub.getInstance().getAntiCheck().setWatching(true);
                showVisitorDialog(activity, null, params, (ActivityNotice) data);
            } else if (data instanceof ActionItem) {
                ProviderHub.getInstance().getAntiCheck().setWatching(true);
                callback.onAlertEvent((ActionItem) data, params);
            } else if (data instanceof LoginPageConfig) {
                ProviderHub.getInstance().getAntiCheck().setWatching(true);
                callback.onReportEvent((LoginPageConfig) data, params);
            }
        }
    }

    /**
     * Runs a ButtonConfig action with no extra and func 23, the value passed to the account login
     * when the action is switch_account.
     */
    private void handleConfirmAction(
            Activity activity,
            Dialog localDialog,
            Dialog previousLocalDialog,
            ButtonConfig button,
            final Map<String, Object> params) {
        runAction(
                activity, localDialog, previousLocalDialog, button.action, button.key, null, params,
                23);
    }

    /**
     * Runs a ButtonInfo action with its extra and func 25. The extra is what face_detect uses as
     * the verification key.
     */
    private void handleFvAction(
            Activity activity,
            Dialog localDialog,
            Dialog previousLocalDialog,
            ButtonInfo button,
            final Map<String, Object> params) {
        runAction(
                activity, localDialog, previousLocalDialog, button.action, button.key, button.extra,
                params,
                25);
    }

    /**
     * Single dispatcher for every button action. A null action string makes the switch throw
     * NullPointerException, and an unknown string does nothing. Only new_popups, pop_back and the
     * exit paths touch the given dialogs; the other actions leave them open.
     */
    private void runAction(
            final Activity activity,
            final Dialog localDialog,
            final Dialog previousLocalDialog,
            String action,
            String key,
            String extra,
            final Map<String, Object> params,
            final int func) {
        switch (action) {
            // Shows authentication on the given activity. The dialogs stay open.
            case "wssfxx":
                AntiAuthHelper.showAuth(activity);
                break;
            // Checks the account again. The dialogs close only if the check does not fail.
            case "exit_popup":
                refreshUserInfo(activity, localDialog, previousLocalDialog, params);
                break;
            case "switch_account":
                // func tells the login which kind of button asked for it (23 or 25).
                switchAccount(activity, localDialog, previousLocalDialog, func);
                break;
            case "new_popups":
                // The acting dialog is let go of first, so that the show methods, which refuse a
                // popup while the current dialog shows, take the one it asks for. The current
                // popups are dismissed once the next one is shown.
                if (dialog == localDialog) {
                    dialog = null;
                }
                // The acting dialog goes in as the previous dialog of the popup it chains to.
                dispatchNewPopups(activity, localDialog, params, key);
                dismissBoth(localDialog, previousLocalDialog);
                break;
            case "exit_game":
                exitGame(activity, localDialog, previousLocalDialog);
                break;
            // For this action the button's extra is used as the verification key. An empty or null
            // extra queries the maintain status instead of running verification.
            case "face_detect":
                checkFvStatus(localDialog, extra, params);
                break;
            case "kill_process":
                // The anti-check is restarted before the process is forced to quit.
                ProviderHub.getInstance().getAntiCheck().restart();
                App.forceQuit(ProviderHub.getInstance().getActivity());
                break;
            // Closes the acting dialog and shows again the one that chained to it. When there is
            // no previous dialog, this only closes the acting one.
            case "pop_back":
                if (localDialog != null) {
                    localDialog.dismiss();
                }
                if (previousLocalDialog != null) {
                    previousLocalDialog.show();
                }
                break;
            // Opens the game forum through GameBoxLauncher without closing any dialog.
            case "go_to_gamebox":
                new GameBoxLauncher()
                        .setTraceRes(Res.string("m4399_ope_game_box_from_aga"))
                        .forGameForum()
                        .launchOn(ProviderHub.getInstance().getActivity());
                break;
            // Unlike exit_popup, this closes at once with no server check: it sends the params,
            // clears the session and shows the floating button again.
            case "fv_exit_popup":
                callback.onParams(params);
                dismissBoth(localDialog, previousLocalDialog);
                OauthResults.clearSession();
                ProviderHub.getInstance()
                        .getFabController()
                        .showFab(FabController.ShowSource.FV);
                break;
            default:
        }
    }

    /**
     * The ordering below reports init as finished with false and an empty User, logs out, closes
     * the dialogs, restarts the anti-check and then asks user center dialogs to close.
     */
    private void exitGame(
            Activity activity, Dialog localDialog, Dialog previousLocalDialog) {
        SdkInitializer.finishInit(false, new User());
        OperateCenter.getInstance().logout();
        dismissBoth(localDialog, previousLocalDialog);
        ProviderHub.getInstance().getAntiCheck().restart();

        UserCenterDialogs.sendCloseBroadcast(activity);
    }

    /**
     * Shows a loading dialog while the anti-check runs again for the current user model. If login
     * fails, the message is shown as a toast and the popups stay open, so the user can press the
     * button again.
     */
    private void refreshUserInfo(
            final Activity activity,
            final Dialog localDialog,
            final Dialog previousLocalDialog,
            final Map<String, Object> params) {
        if (null == loadingDialog) {
            loadingDialog = new ProgressDialog(activity, Res.string("m4399_ope_loading"));
        }
        loadingDialog.show();
        ProviderHub.getInstance()
                .getAntiCheck()
                .check(
                        ProviderHub.getInstance().getUserModel(),
                        true,
                        false,
                        new AlListener<PopupConfig>() {
                            @Override
                            public void onFinished(AlResult<PopupConfig> result) {
                                // The loading dialog is dismissed before either branch runs.
                                loadingDialog.dismiss();
                                if (OauthResults.isLoginFailed(result)) {
                                    ActivityExt.toast(result.message());
                                } else {
                                    // On any result that is not a login failure, the sink gets the
                                    // params and both dialogs close. The session is cleared only
                                    // when the result is accepted; after that the check refreshes
                                    // and the floating button is shown again.
                                    callback.onParams(params);
                                    dismissBoth(localDialog, previousLocalDialog);
                                    if (OauthResults.isAccepted(result)) {
                                        OauthResults.clearSession();
                                    }
                                    ProviderHub.getInstance().getAntiCheck().refresh();
                                    ProviderHub.getInstance()
                                            .getFabController()
                                            .showFab(FabController.ShowSource.FV);
                                }
                            }
                        });
    }

    /**
     * Runs face verification with key, or only queries a status when key is empty, and shows the
     * result in a new face-verification dialog. The type of the status query follows loginMode.
     */
    private void checkFvStatus(
            final DialogInterface dialogInterface, String key, final Map<String, Object> params) {
        // With no key, no verifier runs: the maintain status is fetched and shown at once.
        if (TextUtils.isEmpty(key)) {
            FVStatusProvider.queryStatus(
                    dialogInterface,
                    FVStatusProvider.Key.maintain.name(),
                    loginMode ? FVStatusProvider.Type.login.type : FVStatusProvider.Type.play.type,
                    new AlListener<FaceVerifyInfo>() {
                        @Override
                        public void onFinished(AlResult<FaceVerifyInfo> result) {
                            showFvDialog(result.data(), params);
                        }
                    });
            return;
        }
        final Activity activity = ProviderHub.getInstance().getActivity();
        if (null == verifyLoadingDialog) {
            verifyLoadingDialog = new ProgressDialog(activity, Res.string("m4399_ope_loading"));
        }
        verifyLoadingDialog.show();
        // Verifies with the configured app id, the current user's uid and the key. The loading
        // dialog stays up until the listener is called.
        FaceVerifier2.verify(
                activity,
                ProviderHub.getInstance().getConfigData().appId,
                ProviderHub.getInstance().getUserModel().uid,
                key,
                new FaceVerifyListener() {
                    @Override
                    public void onResult(int code, String message, String token) {
                        verifyLoadingDialog.dismiss();
                        // Code 184 shows only the message as a toast and queries no status, so the
                        // current dialog stays as it is.
                        if (code == 184) {
                            ActivityExt.toast(message);
                            return;
                        }

                        // Maps the verifier code to a status key: 200 gives success, 201 gives
                        // limit, and any other code, for example 500, gives fail.
                        String type =
                                code == 200
                                        ? FVStatusProvider.Key.success.name()
                                        : code == 201
                                                ? FVStatusProvider.Key.limit.name()
                                                : FVStatusProvider.Key.fail.name();
                        // Whatever the status, its info is shown by showFvDialog, which replaces
                        // the current dialog and bubble.
                        FVStatusProvider.queryStatus(
                                dialogInterface,
                                type,
                                loginMode
                                        ? FVStatusProvider.Type.login.type
                                        : FVStatusProvider.Type.play.type,
                                new AlListener<FaceVerifyInfo>() {
                                    @Override
                                    public void onFinished(AlResult<FaceVerifyInfo> result) {
                                        showFvDialog(result.data(), params);
                                    }
                                });
                    }
                });
    }

    /**
     * Either argument may be null. It is skipped then, so callers can pass whatever they hold.
     */
    private void dismissBoth(Dialog localDialog, Dialog previousLocalDialog) {
        if (localDialog != null) {
            localDialog.dismiss();
        }
        if (previousLocalDialog != null) {
            previousLocalDialog.dismiss();
        }
    }

    /**
     * Starts a login with the agreement flow. On success of the first listener the dialogs close
     * and the floating button returns; on failure its message is shown as a toast and the dialogs
     * stay open.
     */
    private void switchAccount(
            final Activity activity,
            final Dialog localDialog,
            final Dialog previousLocalDialog,
            final int func) {
        AccountFacade.loginWithAgreement(
                activity,
                func,
                new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> result) {
                        if (result.success()) {
                            dismissBoth(localDialog, previousLocalDialog);
                            ProviderHub.getInstance()
                                    .getFabController()
                                    .showFab(FabController.ShowSource.FV);
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                },
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        // The second listener only shows the floating button again on success. It
                        // closes no dialog.
                        if (result.success()) {
                            ProviderHub.getInstance()
                                    .getFabController()
                                    .showFab(FabController.ShowSource.FV);
                        }
                    }
                });
    }

    /**
     * Opens the popup stored under key in params and chooses the show method by its runtime type.
     * The button, popup, visitor and narrative dialogs get localDialog as their previous dialog;
     * the bubble, ActionItem and face-verification dialogs do not. A missing key or an unknown
     * type shows nothing.
     */
    private void dispatchNewPopups(
            Activity activity, Dialog localDialog, final Map<String, Object> params, String key) {
        if (params != null && params.containsKey(key)) {
            Object data = params.get(key);
            if (data instanceof PageConfig) {
                showButtonDialog((PageConfig) data, params, localDialog);
            } else if (data instanceof Notice) {
                showBubbleDialog((Notice) data, params);
            } else if (data instanceof ActivityNotice) {
                showVisitorDialog(
                        activity, localDialog, params, (ActivityNotice) data);
            } else if (data instanceof ActionItem) {
                showAgaDialog((ActionItem) data, params);
            } else if (data instanceof LoginPageConfig) {
                showPopupDialog((LoginPageConfig) data, params, localDialog);
            } else if (data instanceof FaceVerifyInfo) {
                showFvDialog((FaceVerifyInfo) data, params);
            } else if (data instanceof FvConfig) {
                showNarrativeDialog((FvConfig) data, params, localDialog);
            }
        }
    }

    /**
     * Shows a narrative face-verification dialog for an FvConfig. Unlike the other dialogs it has
     * no showing-dialog guard and no show listener, so it reports no anti event.
     */
    private void showNarrativeDialog(
            final FvConfig config, final Map<String, Object> params, final Dialog previousDialog) {
        final Activity activity = ProviderHub.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        resetViews();

        dialog =
                new FVNarrativeDialog(
                        activity,
                        config,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // previousDialog goes into the action, so pop_back from this
                                // dialog brings back the dialog that chained to it.
                                handleFvAction(
                                        activity,
                                        (FVNarrativeDialog) dialog,
                                        previousDialog,
                                        config.primaryButton,
                                        params);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleFvAction(
                                        activity,
                                        (FVNarrativeDialog) dialog,
                                        previousDialog,
                                        config.secondaryButton,
                                        params);
                            }
                        });

        dialog.show();
    }

    /**
     * Builds an AntiWarnDialog from the ActivityNotice and shows it without storing it in the
     * dialog field. So isDialogShowing, resetViews and dismissAll never see it, and only its own
     * actions close it. Each button passes the clicked dialog itself as the acting dialog.
     */
    private void showVisitorDialog(
            final Activity activity,
            final Dialog previousLocalDialog,
            final Map<String, Object> params,
            final ActivityNotice notice) {
        new AntiWarnDialog(
                        activity,
                        notice,
                        new AbsDialog.Builder()
                                .layout(Res.layout("m4399_ope_aga_visitor_dialog"))
                                .width(Res.dimen("m4399_ope_dialog_width_big"))
                                .negativeButton(
                                        notice.getNegativeText(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                handleConfirmAction(
                                                        activity,
                                                        (AntiWarnDialog) dialog,
                                                        previousLocalDialog,
                                                        notice.getNegativeAction(),
                                                        params);
                                            }
                                        })
                                .positiveButton(
                                        notice.getPositiveText(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                handleConfirmAction(
                                                        activity,
                                                        (AntiWarnDialog) dialog,
                                                        previousLocalDialog,
                                                        notice.getPositiveAction(),
                                                        params);
                                            }
                                        }))
                .show();
    }

    /**
     * Opens a forum post. It logs and returns when the activity is not valid or the entity is
     * null.
     */
    void openEntity(Activity activity, ForumPost entity) {
        if (!AlChecker.isActivityValid(activity)) {
            AntiManager.LOG.e("WARNING:  error for activity is null");
            return;
        }
        if (entity == null) {
            AntiManager.LOG.e("WARNING:  error for entity is null");
            return;
        }

        // The post detail is launched through GameBoxLauncher only when that router action is
        // supported and the post has a nonzero tid. A tid of 0 always falls back to the web page.
        if (AlChecker.isActionSupported(
                                "com.m4399.gamecenter.action.ROUTER",
                                "com.m4399.gamecenter")
                        && entity.tid != 0) {
            new GameBoxLauncher()
                    .setTraceRes(Res.string("m4399_ope_game_box_from_aga"))
                    .forPostDetail(
                            entity.tid, entity.forumsId, "extra_main_anti")
                    .launchOn(activity);
        } else {
            // Fallback: shows entity.url in BBSFragment inside OperateActivity, titled with the
            // post name.
            HtmlFullScreenFragment54.newCreator()
                    .clazz(BBSFragment.class)
                    .title(entity.name)
                    .navigation(1)
                    .url(entity.url)
                    .start(activity, OperateActivity.class);
        }
    }
}
