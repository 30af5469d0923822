package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.User;
import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

import org.json.JSONArray;

/**
 * Account related functions.
 */
@SuppressWarnings("unused")
public class AccountFacade {
    public static final int TYPE_LOGIN = 1;

    /**
     * Codes are multiples of TYPE_LOGIN, so with the value 1 they equal 10, 20, 21 to 25.
     */
    public static final int CODE_BIND = TYPE_LOGIN * 10;
    public static final int CODE_REGISTER = TYPE_LOGIN * 20;
    public static final int CODE_VERIFY = TYPE_LOGIN * 21;
    public static final int CODE_RESET = TYPE_LOGIN * 22;
    public static final int CODE_LOGOUT = TYPE_LOGIN * 23;
    public static final int CODE_FAILED = TYPE_LOGIN * 24;
    public static final int CODE_KICKED = TYPE_LOGIN * 25;
    /**
     * Server id must be digits only; its length is checked separately.
     */
    private static final String SERVER_ID_PATTERN = "[0-9]+";

    public static JULLogger LOGGER = JUL.getLogger("Account");

    /**
     * Clears the user that the provider holds; AccountLogout calls it to log out.
     */
    public static void logout() { ProviderHub.getInstance().loadUser(); }

    /**
     * Bind an account after the agreement check.
     *
     * @param activity The launcher activity.
     * @param code     Type code.
     * @param result   Result of this call.
     */
    public static void bindAccount(Activity activity, int code, AlListener<UserModel> result) {
        // Check the agreement first.
        LoginManager.getInstance()
                .fetchLabels(new BindProtocolListener(activity, code, result));
    }

    /**
     * Release the current account.
     */
    public static void releaseAccount() {
        AccountLogout.logout();
    }

    /**
     * Login after the agreement check.
     *
     * @param activity The launcher activity.
     * @param code     Type code.
     * @param result   Result of this call.
     */
    public static void login(Activity activity, int code, AlListener<UserModel> result) {
        // Check the agreement first.
        LoginManager.getInstance().fetchLabels(new LoginProtocolListener(activity, code, result));
    }

    /**
     * Gets the current user info.
     */
    public static User currentUser() { return ProviderHub.getInstance().getUserModel().toUser(); }

    /**
     * Switch accounts after the agreement check.
     *
     * @param activity       The launcher activity.
     * @param code           Type code.
     * @param result         Result of this call.
     * @param switchExtraBiz Extra listener passed on to the account switch.
     */
    public static void loginWithAgreement(final Activity activity, int code,
                                          AlListener<UserModel> result, AlListener<Void> switchExtraBiz) {
        // Uses the switch-account flow with the extra listener, unlike login.
        LoginManager.getInstance().fetchLabels(
                new RegisterProtocolListener(activity, code, result, switchExtraBiz));
    }

    /**
     * Login with the given user model.
     */
    public static void loginByModel(final Activity activity, final UserModel user, int code,
                                    final AlListener<UserModel> result) {
        LoginManager.getInstance().reloginWithModel(activity, user, code, result);
    }

    /**
     * Logs the user out and tells the global listener, which gets the flag.
     */
    public static void logoutWithCallback(boolean succeed) {
        AccountLogout.logoutWithCallback(succeed);
    }

    /**
     * Only codes 606 to 609 react; all other codes are ignored. The work runs on the UI thread, so
     * callers may be on any thread.
     */
    public static void handleLoginError(final Activity activity, int code,
                                        final String message) {
        if (code == 606 || code == 607 || code == 608 || code == 609) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserCenterDialogs.sendCloseBroadcast(activity);
                    AccountFacade.logoutWithCallback(false);

                    ActivityExt.toast(message);
                }
            });
        }
    }

    public static void showForbiddenDialog(final Activity activity, int code, String msg,
                                           JSONArray buttons) {
        // Does nothing if no valid user is logged in.
        if (!ProviderHub.getInstance().isUserValid()) {
            return; // 当前用户已不存在，直接返回
        }
        // Code 104 closes the user center first, then shows a dialog whose only button quits the
        // app. It needs a non-empty button array, otherwise the first element is null and access
        // throws.
        if (code == 104) {
            // The empty message makes this toast show no text.
            AccountFacade.handleLoginError(activity, 606, "");
            new ConfirmDialog(activity,
                    new AbsDialog.Builder()
                            .title(msg)
                            .positiveButton(buttons.optJSONObject(0).optString("name"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            App.forceQuit(activity);
                                        }
                                    })).show();
        } else {
            // Other codes only take effect if they fall in the 606 to 609 range.
            AccountFacade.handleLoginError(activity, code, msg);
        }
    }

    /**
     * Set the server of the current user.
     *
     * @param server Server on this user logged.
     */
    public static void setServer2(final String server) {
        // Server id must conform to the server pattern, "0" is rejected.
        if ("0".equals(server) || !server.matches(SERVER_ID_PATTERN) || server.length() > 10) {
            // The toast is posted to the main looper, so this may be called from any thread. A
            // null server throws before this point.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ActivityExt.toast(Res.string("m4399_ope_api_account_server_error"));
                }
            });

            return;
        }

        // Accepted example: "1001". Rejected: "0", "abc", or an 11-digit id.
        ProviderHub.getInstance().getUserModel().setServer(server);
    }
}
