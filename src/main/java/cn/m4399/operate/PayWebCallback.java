/*
 * Pay web dialog that converts its finishing result with flow.toResult and passes it to the
 * caller's listener.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class PayWebCallback extends PayWebFlow.PayWebDialog {
    final PayWebFlow flow;
    final AlListener listener;

    PayWebCallback(PayWebFlow flow, Activity context, String title,
                   String url, AlListener<PayStatus> callback) {
        // Qualified superclass call, needed because PayWebDialog is an inner class of PayWebFlow;
        // it binds the dialog to this flow.
        flow.super(context, title, url);

        this.flow = flow;
        this.listener = callback;
    }

    @Override
    void onFinished(AlResult<Void> result) {
        listener.onFinished(flow.toResult(result));
    }
}
