/*
 * Receives the whitelist check that follows login. It dismisses the progress dialog if the
 * activity is still valid, then launches the recharge screen on success or ends the recharge with
 * code 5 and the check's message.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class StateCheckListener implements AlListener<Boolean> {

    final LoginResultListener owner;

    StateCheckListener(LoginResultListener owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished(AlResult<Boolean> result) {
        if (AlChecker.isActivityValid(owner.activity)) {
            owner.dialog.dismiss();
        }
        if (result.success()) {
            owner.owner.launchRecharge(owner.activity);
        } else {
            owner.owner.finishWith(
                    new AlResult<Void>(
                            5, false, result.message()));
        }
    }
}
