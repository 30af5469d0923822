package cn.m4399.operate;

import android.content.DialogInterface;

/**
 * When the coupon list closes, pay info is queried again so that any newly received coupon shows
 * up.
 */
class CouponListDismissListener implements DialogInterface.OnDismissListener {
    final CouponListClickListener parent;

    CouponListDismissListener(CouponListClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Refresh the pay view for the coupon got from the coupon list.
        parent.presenter.queryPayInfo(parent.activity, parent.view);
    }
}
