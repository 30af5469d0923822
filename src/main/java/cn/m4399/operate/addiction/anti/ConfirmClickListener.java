/*
 * Resubmits the pending real-name check when the confirm button is tapped, and passes the tapped
 * dialog along so verifyRealName dismisses it once the request finishes.
 */
package cn.m4399.operate.addiction.anti;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final RealNameResultListener outer;

    ConfirmClickListener(RealNameResultListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RealNameResultListener rnrl = this.outer;
        RealNameAuth.verifyRealName(rnrl.activity, rnrl.realName, rnrl.idCard,
                rnrl.authDialog, dialog, rnrl.listener);
    }
}
