/*
 * Last callback in the payment chain. It reaches the flow, the caller's listener and the order
 * through PayResultListener and OrderCreatedListener. It finishes the flow first, so the caller
 * hears the result before delivery is recorded and dispatched.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class DeliveryListener implements AlListener<PayStatus> {
    final PayResultListener outer;

    DeliveryListener(PayResultListener payResult) {
        this.outer = payResult;
    }

    @Override
    public void onFinished(AlResult<PayStatus> result) {

        outer.outer.flow.finish(result, outer.outer.listener);
        outer.outer.flow.deliver(outer.outer.model);
    }
}
