/*
 * Opens the coupon selector dialog for the presenter's current order when the coupon row is
 * tapped. The dialog gets the order's current coupon id, the manual-selection flag and two result
 * listeners that share this listener's presenter, activity and view.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;

class CouponSelectorClickListener implements View.OnClickListener {
    final PaySuccessPresenter presenter;
    final Activity activity;
    final View view;

    CouponSelectorClickListener(PaySuccessPresenter presenter, Activity activity, View view) {
        this.presenter = presenter;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        final OrderModel order = presenter.getOrder();
        // Without an order there is nothing to select from, so the tap is ignored.
        if (order == null) {
            return;
        }
        if ((presenter.selectorDialog == null || !presenter.selectorDialog.isShowing())) {

            ClickEventReporter.reportEvent(51);

            // The id is captured before the dialog opens so that CouponSelectedListener can later
            // tell whether the choice changed.
            final String couponId = order.getCouponId();

            presenter.selectorDialog = new CouponSelectorDialog(activity,
                    couponId,
                    presenter.manualSelected,
                    new CouponSelectedListener(this, couponId, order),
                    new CouponSelectorCancelListener(this));
            presenter.selectorDialog.show();
        }
    }
}
