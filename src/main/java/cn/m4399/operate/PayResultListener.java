/*
 * Handles the server's answer to an order submission. On success it reads the order number, sets
 * it as the order's pay id, saves the order to history, and hands the response data to the
 * channel's doPay with a DeliveryListener. On failure it finishes the flow with the error.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

class PayResultListener implements AlListener<JSONModel> {

    final OrderCreatedListener outer;

    PayResultListener(OrderCreatedListener outer) {
        this.outer = outer;
    }

    @Override
    public void onFinished(AlResult<JSONModel> result) {

        if (result.success()) {

            JSONObject data = result.data().json();
            // "order" 为空时退回到 "ordernum"
            String orderNumber = data.optString("order");
            // optString returns an empty string for a missing key, so this covers both an absent
            // and an empty "order". If neither key is present, the pay id becomes empty.
            if (TextUtils.isEmpty(orderNumber)) {
                orderNumber = data.optString("ordernum");
            }

            outer.model.setPayId(orderNumber);
            // The order is saved before doPay, so it is already in history when deliver later
            // marks it or removes it.
            outer.flow.getHistory().saveOrder(outer.model);

            outer.flow.doPay(outer.activity, data, new DeliveryListener(this));
        } else {
            outer.flow.finish(result, outer.listener);
        }
    }
}
