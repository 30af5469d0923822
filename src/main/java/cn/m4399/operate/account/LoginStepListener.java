/*
 * Handles the one-key token reply for a LoginStep. On success it starts the quick-login screen
 * with click listeners built from the entry's left and right URLs; on failure it ends the login
 * with code 26. The progress dialog is dismissed in both cases.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OneKeyLogin;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class LoginStepListener implements AlListener<OneKeyLogin.OneKeyEntry> {
    private final LoginStep step;

    LoginStepListener(LoginStep step) {
        this.step = step;
    }

    @Override
    public void onFinished(AlResult<OneKeyLogin.OneKeyEntry> result) {
        if (result.success()) {
            OneKeyLogin.OneKeyEntry entry = result.data();
            step.flow.startQuickLogin(step.activity, step.createClickListener(entry.urlLeft),
                    step.createClickListener(entry.urlRight));
        } else {
            // When this result carries no model, onLoginResult reports it through notifyResult,
            // where code 26 passes through unchanged as the caller's state.
            step.owner.onLoginResult(new AlResult<OauthModel>(26, false, result.message()));
        }
        step.owner.dismissDialog(step.activity, step.dialog);
    }
}
