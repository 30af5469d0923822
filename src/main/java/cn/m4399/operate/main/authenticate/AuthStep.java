/*
 * Builds the step that a config link names and reports its outcome through an OpeResultListener.
 * create picks StPhone for phone links and IdCardStep for idcard links. StPhone opens a
 * PhoneStepDialog; IdCardStep opens the ID-card binding fragment and maps the user's validateState
 * to a result code. Each step object keeps a running flag so a second start is ignored while one
 * is open.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * This class creates steps of authentication and handles the result of each step.
 */
public class AuthStep {

    private static final String phoneType = "phone";
    private static final String idCardType = "idcard";

    /**
     * Returns null for any other type, so callers must check before calling start; the type
     * comparison is case-sensitive.
     */
    static AuthStrategy create(AuthConfig.ActionLink link) {
        AuthStrategy strategy;
        String type = link.type;
        if (type.equals(phoneType)) {
            strategy = new StPhone();
        } else if (type.equals(idCardType)) {
            strategy = new IdCardStep();
        } else {
            return null;
        }
        return strategy;
    }

    interface AuthStrategy {
        void start(Activity activity, String url, OpeResultListener listener);
    }

    static class StPhone implements AuthStrategy {
        /**
         * Set by start and cleared by PhoneStepDialog.dismiss, which holds this object as owner; a
         * repeated start while it is set only logs.
         */
        boolean running = false;

        @Override
        public void start(Activity activity, String url, OpeResultListener listener) {
            if (running) {
                AuthManager.LOG.e("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            running = true;

            new PhoneStepDialog(this, activity, url, 2, new AbsDialog.Builder(), listener).show();
        }
    }

    static class IdCardStep implements AuthStrategy {
        private boolean running;

        @Override
        public void start(Activity activity, String url, final OpeResultListener listener) {
            // A validateState of 1 already means passed, so 50 is reported without opening the
            // fragment or touching running.
            if (ProviderHub.getInstance().getUserModel().validateState == 1) {// 接口已返回成功
                listener.onResult(50, Res.getString(Res.string("m4399_ope_auth_logic_passed")));
            } else {
                if (running) {
                    AuthManager.LOG.e("///===///=== StIdCard already start, ignore this time...");
                } else {
                    running = true;
                    BindIdCardFragment.show(activity, true, OperateCenter.getInstance().getConfig().getOrientation(),
                            Res.getString(Res.string("m4399_ope_auth_real_name_title")), url, false,
                            new AlListener<Void>() {
                                // Defaults kept until updateResult runs on a successful finish.
                                private int code = 51;
                                private String message = "";

                                // Reads validateState after the fragment finishes: 1 gives 50
                                // (passed), 0 gives 51 (rejected), 2 gives 57 with the rejected
                                // message, and any other value gives 54 (auditing). For example,
                                // validateState 3 reports 54.
                                private void updateResult() {
                                    int idCardState = ProviderHub.getInstance().getUserModel().validateState;
                                    AuthManager.LOG.v("***///=== map real name state: {0}", idCardState);

                                    int msgRes;
                                    if (idCardState == 1) {
                                        code = 50;
                                        msgRes = Res.string("m4399_ope_auth_logic_passed");
                                    } else if (idCardState == 0) {
                                        code = 51;
                                        msgRes = Res.string("m4399_ope_auth_logic_rejected");
                                    } else if (idCardState == 2) {
                                        code = 57;
                                        msgRes = Res.string("m4399_ope_auth_logic_rejected");
                                    } else {
                                        code = 54;
                                        msgRes = Res.string("m4399_ope_auth_logic_auditing");
                                    }

                                    message = Res.getString(msgRes);
                                }

                                @Override
                                public void onFinished(AlResult<Void> result) {
                                    AuthManager.LOG.v("///===/// Authentication after real name: {0}", result);

                                    // Success reports the mapped state, and a network error passes
                                    // the request's own code and message through. Any other
                                    // failure counts as a cancel and reports 55.
                                    if (result.success()) {
                                        updateResult();
                                        listener.onResult(code, message);
                                    } else if (result.isNetworkError()) {
                                        listener.onResult(result.code(), result.message());
                                    } else {
                                        listener.onResult(55,
                                                Res.getString(Res.string("m4399_ope_auth_logic_cancel")));
                                    }

                                    // Cleared after the listener call, so a start made from inside
                                    // the listener is still ignored.
                                    running = false;
                                }
                            });
                }
            }
        }
    }
}
