/*
 * Handles the confirm dialog shown after a precheck rejection. A failed dialog result ends the
 * recharge with the precheck's code and its original message.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class FailureListener implements AlListener<Void> {

    final PrecheckListener owner;
    final int code;
    final AlResult original;

    FailureListener(PrecheckListener owner, int code, AlResult original) {
        this.owner = owner;
        this.code = code;
        this.original = original;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        // A successful dialog result is ignored here, so only failure ends the recharge.
        if (!result.success()) {
            owner.owner.finishWith(new AlResult<Void>(
                    code, false, original.message()));
        }
    }
}
