/*
 * Completes the retry path of the protocol dialog. After the throttle check succeeds, it re-runs
 * requestProtocol with the original activity, config and listener, passing the retry dialog so it
 * can be dismissed.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class RetryCallback implements AlListener<Void> {
    final RetryClickListener outer;
    final DialogInterface dialog;

    RetryCallback(RetryClickListener outer, DialogInterface dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onFinished(AlResult<Void> ret) {
        // A failed check does nothing, so the retry dialog stays open for another tap.
        if (ret.success()) {
            GameProtocolDialog.requestProtocol(outer.activity, outer.config,
                    GameProtocolDialog.resultListener, dialog);
        }
    }
}
