/*
 * Passed to the coupon selector dialog as its second listener. When called, it re-queries pay info
 * through the shared presenter, using the stored activity and view.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class CouponSelectorCancelListener implements AlListener<Void> {
    final CouponSelectorClickListener parent;

    CouponSelectorCancelListener(CouponSelectorClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        // Refresh the pay view after the selector closed.
        parent.presenter.queryPayInfo(parent.activity, parent.view);
    }
}
