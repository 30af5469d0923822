/*
 * Handles the order mark produced when an order is created. On success it stores the mark on the
 * order and submits the order to the server. It passes a PayResultListener that points back to
 * this object, so later steps can reach the flow, order, activity and caller listener held here.
 * On failure it ends the flow with the error.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import android.support.v4.app.FragmentActivity;

class OrderCreatedListener implements AlListener<String> {
    final OrderFlow flow;

    final OrderModel model;
    final FragmentActivity activity;

    final AlListener listener;

    OrderCreatedListener(OrderFlow flow, OrderModel model,
                         FragmentActivity activity, AlListener listener) {

        this.flow = flow;
        this.model = model;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        if (result.success()) {
            model.setMark(result.data());

            flow.requestServer(activity, model, new PayResultListener(this));
        } else {
            flow.finish(result, listener);
        }
    }
}
