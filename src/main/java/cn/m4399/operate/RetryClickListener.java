/*
 * Click handler for the protocol retry button; it holds the activity and config needed to request
 * the protocol again.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final OperateConfig config;

    RetryClickListener(Activity activity, OperateConfig config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Each tap passes through CheckThrottle before any new request is made.
        CheckThrottle.check(new RetryCallback(this, dialog));
    }
}
