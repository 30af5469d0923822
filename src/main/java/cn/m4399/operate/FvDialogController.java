/*
 * Drives the face-verification and pay-intercept dialogs. It parses server JSON into popup info,
 * shows a dialog whose buttons each carry an action string, and dispatches that string to logout,
 * account switching, re-verification, narrative popups, face verification or a forced quit. A flow
 * either calls the caller's AlListener with OK, BAD or a code-3 failure, or quits the process, and
 * some actions return without calling it. Dialogs can chain: a narrative dialog keeps its opener
 * as parent, so pop_back can show it again and other actions dismiss both. Face verification
 * results come back through PayCallback, which queries a status page and reopens the base dialog
 * with it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.OauthResults;
import cn.m4399.operate.addiction.anti.AntiAuthHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.fv.ButtonInfo;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVNarrativeDialog;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.FvConfig;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class FvDialogController {

    /**
     * The popup JSON is parsed once, and both buttons share that PopupInfo, routing their func
     * strings through handleExitAction with the clicked dialog.
     */
    public void showConfirmDialog(Activity a, JSONObject popupsJson, final AlListener<Void> listener) {
        final PopupInfo popup = new PopupInfo();
        popup.parse(popupsJson);
        new PayInterceptDialog(a, popup,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleExitAction(popup.firstButton.func, dialog, listener);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleExitAction(popup.secondButton.func, dialog, listener);
                    }
                })
                .show();
    }


    /**
     * The config object is looked up under the key named by the close button's key, so that
     * key decides which block of the result is parsed.
     */
    public void showFvDialog(Activity a, JSONObject result, final AlListener<Void> listener) {
        final FaceVerifyInfo info = new FaceVerifyInfo();
        info.parseInfo(result);

        FvConfig config = new FvConfig();
        config.parseJson(result.optJSONObject(info.closeButton.key));
        // onlyFirst is false here, so a later exit_popup that logs in successfully reports the
        // code-3 preconditions result rather than OK.
        showBaseDialog(a, info, config, false, listener);
    }

    /**
     * Only two func values do anything; any other string leaves the dialog open and the listener
     * uncalled. A null action throws NullPointerException from the string switch.
     */
    private void handleExitAction(String action, DialogInterface dialog, AlListener<Void> listener) {
        switch (action) {
            case "exit_popup":
                listener.onFinished(AlResult.BAD);
                dialog.dismiss();
                break;
            // kill_process stops the anti-check before forcing the app to quit, and never calls
            // the listener.
            case "kill_process":
                ProviderHub.getInstance().getAntiCheck().stop();
                App.forceQuit(ProviderHub.getInstance().getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Wires the two dialog buttons, the account link and the close icon to handleButtonAction with
     * a null parent, so parent-related steps such as pop_back only affect this dialog. onlyFirst
     * is carried through unchanged to every handler.
     */
    private void showBaseDialog(final Activity a, final FaceVerifyInfo info, final FvConfig config,
                                final boolean onlyFirst, final AlListener<Void> listener) {
        final FVBaseDialog dialog = new FVBaseDialog(a, info,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The click arrives as a DialogInterface and is cast back to FVBaseDialog,
                        // the type constructed just above.
                        FvDialogController.this.handleButtonAction(a, (FVBaseDialog) dialog, null,
                                info.primaryButton, config, onlyFirst, listener);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FvDialogController.this.handleButtonAction(a, (FVBaseDialog) dialog, null,
                                info.secondaryButton, config, onlyFirst, listener);
                    }
                });

        dialog.setAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FvDialogController.this.handleButtonAction(a, dialog, null,
                        info.changeAccountButton, config, onlyFirst, listener);
            }
        }).setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FvDialogController.this.handleButtonAction(a, dialog, null,
                        info.closeButton, config, onlyFirst, listener);
            }
        }).setDoubtListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The doubt link opens the info link URL as a full-screen web page inside
                // OperateActivity and leaves the dialog showing.
                HtmlFullScreenFragment54.newCreator()
                        .clazz(HtmlFullScreenFragment.class)
                        .title(Res.string("m4399_ope_index_customer_service_web_title"))
                        .url(info.link.url)
                        .start(a, OperateActivity.class);
            }
        });

        final Observer userObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Notifications whose argument is not a UserModel are ignored.
                if (arg instanceof UserModel) {
                    listener.onFinished(new AlResult<Void>(3,
                            false, Res.string("m4399_ope_user_invalid")));
                    dialog.dismiss();
                }
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                ProviderHub.getInstance().removeObserver(userObserver);
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface d) {
                // The observer is registered on each show and removed on dismiss; any UserModel
                // notification reports the user as invalid with code 3 and dismisses this dialog.
                ProviderHub.getInstance().addObserver(userObserver);
                // The FAB stays hidden while the dialog shows; the switch_account, fv_exit_popup
                // and exit_popup paths show it again with the same FV source.
                ProviderHub.getInstance().getFabController().hideFab(FabController.ShowSource.FV);
            }
        });

        dialog.show();
    }

    /**
     * Dispatches on the button's action string. dialog is the one clicked and parentDialog is its
     * opener or null. Unknown actions do nothing and leave the dialog open, and a null action
     * throws NullPointerException from the switch.
     */
    private void handleButtonAction(Activity a, Dialog dialog, Dialog parentDialog, ButtonInfo button,
                                    FvConfig config, boolean onlyFirst, AlListener<Void> listener) {
        switch (button.action) {
            case "exit_game":
                // The code-3 invalid-user result is reported before logout, so the listener hears
                // of it even though the session ends right after.
                listener.onFinished(new AlResult<Void>(3, false, Res.string("m4399_ope_user_invalid")));
                logoutAndExit(a, dialog, parentDialog);
                break;
            case "switch_account":
                switchAccount(a, dialog, parentDialog);
                break;
            case "go_to_gamebox":
                new GameBoxLauncher().setTraceRes(Res.string("m4399_ope_game_box_from_fv")).forGameForum()
                        .launchOn(ProviderHub.getInstance().getActivity());
                break;
            case "face_detect":
                startPay(a, dialog, button, config, listener);
                break;
            case "exit_popup":
                // exit_popup does not simply close: it re-checks the account, and the dialogs
                // close only if that check does not fail.
                verifyAccount(a, dialog, parentDialog, onlyFirst, listener);
                break;
            case "pop_back":
                // From a base dialog the parent is null, so pop_back just closes it; from a
                // narrative dialog it closes the narrative and shows the base dialog again.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (parentDialog != null) {
                    parentDialog.show();
                }
                break;
            case "new_popups":
                // The current dialog is handed to the narrative dialog as its parent and then
                // dismissed, not discarded, so a pop_back there can show it again.
                showNarrativeDialog(a, dialog, config, onlyFirst, listener);
                dismissBoth(dialog, parentDialog);
                break;
            case "fv_exit_popup":
                // Reports success to the caller and restores the FAB that was hidden on show.
                listener.onFinished(AlResult.OK);
                dismissBoth(dialog, parentDialog);
                ProviderHub.getInstance().getFabController().showFab(FabController.ShowSource.FV);
                break;
            case "wssfxx":
                // Opens the AntiAuthHelper auth screen, then closes the current dialogs.
                AntiAuthHelper.showAuth(a);
                dismissBoth(dialog, parentDialog);
                break;
            case "kill_process":
                ProviderHub.getInstance().getAntiCheck().stop();
                App.forceQuit(ProviderHub.getInstance().getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Ends the init with a fresh User, logs out, closes both dialogs, stops the anti-check and
     * broadcasts a close to the user-center dialogs.
     */
    private void logoutAndExit(Activity a, Dialog dialog, Dialog parentDialog) {
        SdkInitializer.finishInit(false, new User());
        OperateCenter.getInstance().logout();
        dismissBoth(dialog, parentDialog);
        ProviderHub.getInstance().getAntiCheck().stop();
        UserCenterDialogs.sendCloseBroadcast(a);
    }

    /**
     * Runs an anti-check of the current user behind a progress dialog. If login failed, only a
     * toast shows and the dialogs stay open. Otherwise both close; a login success reports OK when
     * resultOk is true and code 3 with the preconditions text when false, a result without a user
     * model reports code 3 with its message, and any other result calls nothing. In every
     * non-failure case the anti-check restarts and the FAB shows.
     */
    private void verifyAccount(final Activity a, final DialogInterface dialog,
                               final Dialog parentDialog,
                               final boolean resultOk, final AlListener<Void> callback) {
        final ProgressDialog progress = ProgressDialog.show(a, Res.string("m4399_ope_loading"));
        ProviderHub.getInstance().getAntiCheck().check(ProviderHub.getInstance().getUserModel(), true, false,
                new AlListener<PopupConfig>() {
                    @Override
                    public void onFinished(AlResult<PopupConfig> result) {
                        progress.dismiss();
                        if (OauthResults.isLoginFailed(result)) {
                            ActivityExt.toast(result.message());
                        } else {
                            dismissBoth(dialog, parentDialog);
                            if (OauthResults.isLoginSuccess(result)) {
                                // The session is cleared before the caller is told the outcome.
                                OauthResults.clearSession();
                                callback.onFinished(resultOk ? AlResult.OK
                                        : new AlResult<Void>(3, false, Res.string("m4399_ope_fv_preconditions")));
                            } else if (!OauthResults.hasUserModel(result)) {
                                callback.onFinished(new AlResult<Void>(3, false, result.message()));
                            }
                            ProviderHub.getInstance().getAntiCheck().restart();
                            ProviderHub.getInstance().getFabController().showFab(FabController.ShowSource.FV);
                        }
                    }
                });
    }

    private void startPay(final Activity a, final DialogInterface dialog, ButtonInfo button,
                          final FvConfig config, final AlListener<Void> callback) {
        // With no extra on the button, the maintain pay status page is fetched and shown as a new
        // base dialog; otherwise face verification starts.
        if (TextUtils.isEmpty(button.extra)) {
            FVStatusProvider.queryStatus(dialog,
                    FVStatusProvider.Key.maintain.name(), FVStatusProvider.Type.pay.type,
                    new AlListener<FaceVerifyInfo>() {
                        @Override
                        public void onFinished(AlResult<FaceVerifyInfo> result) {
                            // The status dialog opens with onlyFirst false, whatever the current
                            // dialog had.
                            showBaseDialog(a, result.data(), config, false, callback);
                        }
                    });
        } else {
            // The progress dialog is dismissed by PayCallback when the verifier answers.
            final ProgressDialog progress = ProgressDialog.show(a, Res.string("m4399_ope_loading"));
            String passportId = ProviderHub.getInstance().getConfigData().passportId;
            String uid = ProviderHub.getInstance().getUserModel().uid;
            // Verification uses the config's passportId, the current user's uid and the button's
            // extra string.
            FaceVerifier2.verify(a, passportId, uid, button.extra,
                    new PayCallback(this, progress, dialog, a, config, callback));
        }
    }

    private void switchAccount(final Activity a, final DialogInterface dialog, final DialogInterface parentDialog) {
        // A successful login closes both dialogs and shows the FAB; a failed login only toasts and
        // keeps them open. The second listener only restores the FAB, and only on success.
        AccountFacade.loginWithAgreement(a, 25,
                new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> result) {
                        if (result.success()) {
                            dismissBoth(dialog, parentDialog);
                            ProviderHub.getInstance().getFabController().showFab(FabController.ShowSource.FV);
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                },
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (result.success())
                            ProviderHub.getInstance().getFabController().showFab(FabController.ShowSource.FV);
                    }
                });
    }

    /**
     * Both narrative buttons route back through handleButtonAction with the narrative dialog as
     * current and the opener as parent, using the buttons from config rather than from the face
     * verify info.
     */
    private void showNarrativeDialog(Activity activity, final Dialog dialog, final FvConfig config,
                                     final boolean onlyFirst, final AlListener<Void> callback) {

        new FVNarrativeDialog(activity, config,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handleButtonAction(activity, (FVNarrativeDialog) dialogInterface, dialog,
                                config.primaryButton, config, onlyFirst, callback);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handleButtonAction(activity, (FVNarrativeDialog) dialogInterface, dialog,
                                config.secondaryButton, config, onlyFirst, callback);
                    }
                })
                .show();
    }

    /**
     * Either argument may be null; each non-null dialog is dismissed.
     */
    private void dismissBoth(DialogInterface dialog, DialogInterface parentDialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (parentDialog != null) {
            parentDialog.dismiss();
        }
    }

    /**
     * Receives the face-verification result, maps its type to a status key and queries that status
     * page; PayStatusListener then reopens the base dialog with it. It is a static class, so it
     * holds the owning controller explicitly to reach showBaseDialog.
     */
    static class PayCallback implements FaceVerifyListener {
        private final Dialog progress;
        private final DialogInterface dialog;
        private final Activity activity;
        private final FvConfig config;
        private final AlListener<Void> listener;
        private final FvDialogController owner;

        PayCallback(FvDialogController controller, Dialog progress, DialogInterface dialog,
                    Activity activity, FvConfig config, AlListener<Void> listener) {
            this.progress = progress;
            this.dialog = dialog;
            this.activity = activity;
            this.config = config;
            this.listener = listener;
            this.owner = controller;
        }

        @Override
        public void onResult(int type, String message, String data) {
            progress.dismiss();

            // For type 184 only the message is toasted and no status dialog follows.
            if (type == 184) {
                ActivityExt.toast(message);
                return;
            }

            final String status;
            // 200 maps to success, 201 to limit and any other type to fail; for example a type of
            // 500 queries the fail page.
            if (type == 200) {
                status = FVStatusProvider.Key.success.name();
            } else if (type == 201) {
                status = FVStatusProvider.Key.limit.name();
            } else {
                status = FVStatusProvider.Key.fail.name();
            }

            FVStatusProvider.queryStatus(dialog, status,
                    FVStatusProvider.Type.pay.type, new PayStatusListener(this, type));
        }

        /**
         * onlyFirst is true only when the verification type was 200, so an exit_popup from the
         * success page reports OK, while from the limit or fail pages it reports the code-3
         * preconditions result.
         */
        static class PayStatusListener implements AlListener<FaceVerifyInfo> {
            private final PayCallback callback;
            private final int type;

            PayStatusListener(PayCallback callback, int type) {
                this.callback = callback;
                this.type = type;
            }

            @Override
            public void onFinished(AlResult<FaceVerifyInfo> result) {
                FaceVerifyInfo resultInfo = result.data();
                callback.owner.showBaseDialog(callback.activity, resultInfo, callback.config,
                        type == 200, callback.listener);

            }
        }
    }
}
