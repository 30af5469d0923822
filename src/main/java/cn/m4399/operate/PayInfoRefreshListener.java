/*
 * Runs after the channel store's pay-info query. Unless the user picked a coupon by hand, it puts
 * on the order the id that resolveChannel returns for the order's channel and reports it to the
 * callback as automatic. It then redraws the pay view and chains a second pay-info query, whose
 * result PayInfoResultListener uses to set up the coupon tip row.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class PayInfoRefreshListener implements AlListener<Void> {
    final PaySuccessPresenter presenter;
    final Activity activity;
    final View view;
    final PayManager payManager;
    final int money;

    PayInfoRefreshListener(PaySuccessPresenter presenter, Activity activity, View view, PayManager payManager, int money) {
        this.presenter = presenter;
        this.activity = activity;
        this.view = view;
        this.payManager = payManager;
        this.money = money;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        final OrderModel order = presenter.getOrder();
        if (order == null) {
            return;
        }
        // Refresh the assigned coupon unless it was selected manually.
        if (!presenter.manualSelected) {
            String assignId = PayManager.getInstance().resolveChannel(order.getChannelId());
            order.setCouponId(assignId);

            presenter.resultCallback.onComplete(true, assignId);
        }

        presenter.refreshPayView(activity, view);
        // The redraw happens before this query, so the tip row changes only when the second
        // response arrives.
        payManager.getPayConfig().queryPayInfo(money, new PayInfoResultListener(this));
    }
}
