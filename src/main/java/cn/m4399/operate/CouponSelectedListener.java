/*
 * Handles the coupon selector's result. When the returned id differs from the one captured as the
 * dialog opened, it writes the new id into the order, marks the choice as manual on the shared
 * presenter, reports it to the presenter's callback with false for a manual pick, and redraws the
 * pay view.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class CouponSelectedListener implements AlListener<String> {
    final CouponSelectorClickListener parent;
    final String couponId;
    final OrderModel order;

    CouponSelectedListener(CouponSelectorClickListener parent, String couponId, OrderModel order) {
        this.parent = parent;
        this.couponId = couponId;
        this.order = order;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        final String selected = result.data();
        // Update order info and coupon selection info if coupon selection changed.
        if (!TextUtils.equals(selected, couponId)) {
            ClickEventReporter.reportEvent(53);

            order.setCouponId(selected);

            // Mark as selected manually.
            parent.presenter.manualSelected = true;
            // Callback to the parent.
            parent.presenter.resultCallback.onComplete(false, selected);

            parent.presenter.refreshPayView(parent.activity, parent.view);
            // couponListEnabled is false unless showCouponEntry last set up the tip row. A manual
            // pick therefore hides only the auto-selected tip, while a receivable-coupon entry
            // stays visible.
            if (!parent.presenter.couponListEnabled) {
                parent.presenter.setCouponEntryVisibility(parent.view, View.GONE);
            }
        }
    }
}
