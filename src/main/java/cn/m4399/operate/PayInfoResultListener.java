/*
 * Decides what the coupon tip row shows once the chained pay-info query returns. Channels that
 * exclude coupons hide it. It shows the receivable-coupon entry when more coupons can be received,
 * the auto-selected tip when the coupon was not picked by hand, and otherwise hides the row. The
 * result itself is not read; the cached pay config is used instead.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class PayInfoResultListener implements AlListener<RechargeInfo> {
    final PayInfoRefreshListener parent;

    PayInfoResultListener(PayInfoRefreshListener parent) {
        this.parent = parent;
    }

    @Override
    public void onFinished(AlResult<RechargeInfo> result) {
        if (parent.presenter.getOrder() == null || parent.presenter.getOrder().getChannel() == null) {
            return;
        }
        if (parent.presenter.getOrder().getChannel().isCouponExcluded()) {
            parent.presenter.setCouponEntryVisibility(parent.view, View.GONE);
        } else {
            if (parent.payManager.getPayConfig().hasCoupon()) {
                // More coupons to receive.
                parent.presenter.showCouponEntry(parent.activity, parent.view);
            } else {
                // Show auto selected coupon tip.
                if (!parent.presenter.manualSelected) {
                    parent.presenter.showAutoSelectedCoupon(parent.view);
                } else {
                    parent.presenter.setCouponEntryVisibility(parent.view, View.GONE);
                }
            }
        }
    }
}
