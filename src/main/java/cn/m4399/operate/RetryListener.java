/*
 * Resumes a recharge after the precheck dialog. Success goes back to verifyState with the
 * precheck's activity and progress dialog; failure ends the recharge with the precheck code and
 * this result's message.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class RetryListener implements AlListener<Void> {

    final PrecheckListener owner;
    final int code;

    RetryListener(PrecheckListener owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success()) {
            owner.owner.verifyState(owner.activity, owner.dialog);
        } else {
            owner.owner.finishWith(new AlResult<Void>(code, false, result.message()));
        }
    }
}
