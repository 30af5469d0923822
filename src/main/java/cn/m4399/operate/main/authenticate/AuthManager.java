/*
 * Runs the real-name check for the current user. check answers 53 at once for states in
 * skippedStates. Otherwise it posts the shared params plus state under a progress dialog and
 * passes the parsed AuthConfig to handleConfig. handleConfig reports 50 if the check has already
 * passed, shows an AuthDialogs dialog when buttons exist, and reports 57 otherwise. A failed
 * request also reports 57, with the request's message.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Request;

import java.util.HashSet;

public class AuthManager {
    private static final String FLEX_INDEX_URL = "https://api.gamecenter.example/openapiv2/flex-index.html";
    /**
     * States whose check is skipped, shared by all instances because it is static; a match answers
     * 53 without a network call.
     */
    final static HashSet<String> skippedStates = new HashSet<>();
    final static JULLogger LOG = JUL.getLogger("Authentication");

    public void check(final Activity activity, final OpeResultListener listener) {
        String state = ProviderHub.getInstance().getUserModel().state;
        if (skippedStates.contains(state)) {
            // 跳过防沉迷
            respond(listener, 53, Res.string("m4399_ope_auth_logic_skip"));
            return;
        }

        final ProgressDialog progress =
                ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
        Request.post()
                .api(FLEX_INDEX_URL)
                .body(ProviderHub.getInstance().getParams().chain("state", ProviderHub.getInstance().getUserModel().state))
                .execute(AuthConfig.class, new AlListener<AuthConfig>() {
                    @Override
                    public void onFinished(AlResult<AuthConfig> result) {
                        // The progress dialog closes before any result path runs.
                        progress.dismiss();

                        if (result.success()) {
                            handleConfig(activity, result.data(), listener);
                        } else {
                            listener.onResult(57, result.message());
                        }
                    }
                });
    }

    private void handleConfig(final Activity activity, final AuthConfig config, final OpeResultListener listener) {
        if (config.status == 50) {
            LOG.v("Authentication passed already");
            respond(listener, 50, Res.string("m4399_ope_auth_logic_passed"));
        } else if (config.buttons != null) {
            AuthDialogs.createDialog(activity, config, new OpeResultListener() {
                @Override
                public void onResult(int code, String message) {
                    LOG.v("///===/// Authentication: {0}, {1}", code, message);

                    // When the button is a close button, a 54 from the dialog is forwarded as is.
                    // Otherwise check runs again from the start, with a new request and a new
                    // progress dialog, and the listener hears only the result of that pass.
                    if (code == 54) {
                        if (config.buttons.isClose()) {
                            listener.onResult(code, message);
                        } else {
                            // 反馈后再检测
                            check(activity, listener);
                        }
                    } else {
                        listener.onResult(code, message);
                    }
                }
            }).show();
        } else {
            respond(listener, 57, Res.string("m4399_ope_auth_logic_miss_config"));
        }
    }

    /**
     * Resolves the string resource id and reports the text with the code.
     */
    private void respond(OpeResultListener listener, int code, int msgRes) {
        listener.onResult(code, Res.getString(msgRes));
    }
}
