/*
 * Opens the coupon list dialog when the coupon tip row is tapped. The dialog is stored on the
 * shared presenter so a tap while it is showing does nothing, and closing it re-queries pay info
 * through CouponListDismissListener.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.recharge.coupon.CouponListDialog;

class CouponListClickListener implements View.OnClickListener {
    final PaySuccessPresenter presenter;
    final Activity activity;
    final View view;

    CouponListClickListener(PaySuccessPresenter presenter, Activity activity, View view) {
        this.presenter = presenter;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // A new dialog is built only when none exists or the last one has closed, so repeated taps
        // cannot stack dialogs.
        if (presenter.listDialog == null || !presenter.listDialog.isShowing()) {
            presenter.listDialog = new CouponListDialog(activity,
                    ProviderHub.getInstance().getConfigData().couponConfig.listSource,
                    true,
                    PayManager.getInstance().getPayConfig().getCouponInfo().receivable.key,
                    false);
            presenter.listDialog.show();
            // The dismiss listener carries this listener's presenter, activity and view, and uses
            // them to reload pay info.
            presenter.listDialog.setOnDismissListener(new CouponListDismissListener(this));

            ClickEventReporter.reportEvent(107);
        }
    }
}
