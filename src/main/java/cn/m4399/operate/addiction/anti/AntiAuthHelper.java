/*
 * Fetches a real-name verification page config from the label endpoint and shows the matching
 * dialog over an existing AgaDialog. Both checkAndShow and showAuth go through requestAuthLabel,
 * which forwards only code-200 answers and toasts any other code. checkAndShow picks
 * ManualCheckDialog for type 4 and AuthDialog for any other type. Both dialog paths register a
 * ProviderHub exit listener that closes the dialogs and clear it again on dismissal. Account
 * switching goes through loginThenFinish, which binds an account and reports success to the
 * caller's finishListener, while requestWindowLabel queries the same endpoint with a different key
 * and passes the result on as it is.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.LoginPageConfig;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.UnderAgeTipModel;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

public class AntiAuthHelper {

    /**
     * The aga dialog stays up while the request runs; on a failed or non-200 answer no dialog is
     * shown and finishListener is never called.
     */
    public static void checkAndShow(final Activity activity, final AgaDialog aga,
                                    final AlListener<Void> finishListener) {
        requestAuthLabel(new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (result.success()) {
                    // Type 4 replaces the aga dialog with the manual check dialog.
                    int type = result.data().json().optInt("type");
                    if (type == 4) {
                        aga.dismiss();
                        // aga is dismissed first so the manual dialog stands alone; cancelling
                        // that dialog shows aga again (see showCancelableDialog).
                        showCancelableDialog(activity, aga, result, finishListener);
                    } else {
                        showAuthDialog(activity, aga, result, finishListener);
                    }
                }
            }
        });
    }

    /**
     * All listeners are set before show() because AuthDialog reads them in onCreate. A successful
     * verification inside the dialog closes both it and aga through the finish listener, while the
     * caller's finishListener is reached only through the account-switch path.
     */
    private static void showAuthDialog(final Activity activity, final AgaDialog aga,
                                       AlResult<JSONModel> result, final AlListener<Void> finishListener) {
        PageConfig config = new PageConfig();
        config.parse(result.data().json());
        final AuthDialog authDialog = new AuthDialog(activity, config);

        authDialog.setCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authDialog.dismiss();
            }
        }).setAccountClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginThenFinish(activity, authDialog, finishListener);
            }
        }).setFinishListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                authDialog.dismiss();
                aga.dismiss();
            }
        });
        // Lets an exit signal from ProviderHub close this dialog and aga together.
        ProviderHub.getInstance().setExitListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                authDialog.dismiss();
                aga.dismiss();
            }
        });

        authDialog.show();
        // Clearing the exit listener on dismissal stops the hub from later acting on a dialog that
        // is already closed.
        authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ProviderHub.getInstance().setExitListener(null);
            }
        });
    }

    /**
     * Close calls cancel() rather than dismiss() so the cancel listener runs and aga comes back.
     * The exit listener and a successful login use dismiss(), which leaves aga hidden.
     */
    private static void showCancelableDialog(final Activity activity, final AgaDialog aga,
                                             AlResult<JSONModel> result, final AlListener<Void> finishListener) {
        LoginPageConfig config = new LoginPageConfig();
        config.parse(result.data().json());
        final ManualCheckDialog manualDialog = new ManualCheckDialog(activity, config);

        manualDialog.setCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualDialog.cancel();
            }
        })
                .setLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginThenFinish(activity,
                                manualDialog, finishListener);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Any exception from showing aga again is printed and swallowed, so the cancel
                // path never throws.
                try {
                    aga.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ProviderHub.getInstance().setExitListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                manualDialog.dismiss();
            }
        });

        manualDialog.show();
        manualDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ProviderHub.getInstance().setExitListener(null);
            }
        });
    }

    /**
     * Passes 21 to bindAccount as given. On success it closes the given dialog first and then
     * reports AlResult.OK to finishListener if one was supplied; on failure the dialog stays open
     * and the failure message is toasted.
     */
    private static void loginThenFinish(Activity activity,
                                        final DialogInterface dialog, final AlListener<Void> finishListener) {
        AccountFacade.bindAccount(activity, 21
                , new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> result) {
                        if (result.success()) {
                            dialog.dismiss();
                            if (finishListener != null) {
                                finishListener.onFinished(AlResult.OK);
                            }
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                });
    }

    /**
     * Variant with no aga dialog, no finish listener and no account listener: only the close
     * button is wired, and a successful verification inside the dialog toasts but does not close
     * it.
     */
    public static void showAuth(final Activity activity) {
        requestAuthLabel(new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (result.success()) {
                    PageConfig config = new PageConfig();
                    config.parse(result.data().json());
                    final AuthDialog authDialog = new AuthDialog(activity, config);
                    authDialog.setCloseClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            authDialog.dismiss();
                        }
                    });
                    authDialog.show();
                }
            }
        });
    }

    /**
     * Unlike requestAuthLabel, every answer, failed ones included, is handed to listener with no
     * status check or toast.
     */
    static void requestWindowLabel(final AlListener<UnderAgeTipModel> listener) {
        HashMap<String, String> params = ProviderHub.getInstance().getParams();
        // The hub's parameters get the user's state and the label key added before posting.
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("key", "sdk_smrz_window_ok");
        Request
                .post()
                .api("https://m.operate-api.example/openapiv2/label-index.html")
                .body(params)
                .execute(UnderAgeTipModel.class, new AlListener<UnderAgeTipModel>() {
                    @Override
                    public void onFinished(AlResult<UnderAgeTipModel> answer) {
                        listener.onFinished(answer);
                    }
                });
    }

    /**
     * Only an answer with code 200 reaches listener; any other code is toasted and listener is
     * never called, so callers hear nothing on failure.
     */
    private static void requestAuthLabel(final AlListener<JSONModel> listener) {
        HashMap<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("key", "sdk_smrz_window_v2");
        Request
                .post()
                .api("https://m.operate-api.example/openapiv2/label-index.html")
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        if (result.code() == 200) {
                            listener.onFinished(result);
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                });
    }
}
