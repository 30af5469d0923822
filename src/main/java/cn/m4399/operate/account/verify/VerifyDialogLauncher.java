/*
 * Picks one verification dialog from VerifyModel.type and shows it: type 2 gets the slide puzzle,
 * 3 the click captcha, and 4 SmVerifyDialog. Type 5 gets a notice with an action button, and any
 * other value gets the SMS dialog. The caller's callback receives the result from the chosen
 * dialog, except for type 5, which reports at once.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

public class VerifyDialogLauncher {

    public void showVerifyDialog(
            Activity activity,
            VerifyModel params,
            String uid,
            AlListener<RetValue> callback) {

        Dialog dialog;
        switch (params.type) {
            case 4:
                dialog = new SmVerifyDialog(activity, params.url, params.smConfig, callback);
                break;
            case 2:
                dialog = new BlockVerifyDialog(activity, params.url, callback);
                break;
            case 3:
                dialog = new ClickVerifyDialog(activity, params.url, callback);
                break;
            case 5:
                // Reports code 104, not successful, with the model's message before the notice is
                // built; the notice's button never calls the callback.
                callback.onFinished(new AlResult<RetValue>(104, false, params.message));
                dialog = buildActionDialog(params);
                break;
            default:
                dialog = new SmsVerifyDialog(activity, uid, callback);
                break;
        }
        // If show throws, the error is printed and not rethrown, and for types other than 5 the
        // callback then gets nothing.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses ProviderHub's current activity rather than the one passed to showVerifyDialog.
     */
    private Dialog buildActionDialog(final VerifyModel params) {
        Activity activity = ProviderHub.getInstance().getActivity();
        ConfirmDialog dialog = new ConfirmDialog(
                activity,
                new AbsDialog.Builder()
                        .title(params.title)
                        .positiveButton(params.buttonText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // "kill_process" clears the session and then force-quits
                                        // through the app helper, and "exit_popup" only closes the
                                        // notice. Any other action leaves the notice open.
                                        if (params.action.equals("kill_process")) {
                                            dialog.dismiss();
                                            // Clear the session, then force quit the app.
                                            ProviderHub.getInstance().getSession().clear();
                                            App.forceQuit(ProviderHub.getInstance().getActivity());
                                        } else if (params.action.equals("exit_popup")) {
                                            dialog.dismiss();
                                        }
                                    }
                                }));
        return dialog;
    }
}
