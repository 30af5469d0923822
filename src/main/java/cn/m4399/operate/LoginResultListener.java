/*
 * Receives the login outcome during a recharge. State 0 goes on to the whitelist check through
 * StateCheckListener. Any other state closes the progress dialog and ends the recharge as failed,
 * with code 5 and the login message.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;

class LoginResultListener implements OpeResultListener {

    final PayManager owner;
    final Activity activity;
    final ProgressDialog dialog;

    LoginResultListener(PayManager owner, Activity activity, ProgressDialog dialog) {
        this.owner = owner;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onResult(int state, String message) {
        if (state == 0) {
            owner.loginState.checkWhiteList(new StateCheckListener(this));
        } else {
            // The dismiss is skipped when the activity is no longer valid.
            if (AlChecker.isActivityValid(activity)) {
                dialog.dismiss();
            }
            owner.finishWith(
                    new AlResult<Void>(5, false, message));
        }
    }
}
