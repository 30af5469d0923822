/*
 * Resumes startup once the upgrade dialog closes, running the maintenance notice step with the
 * activity and account held by the check listener.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class UpgradeDismissListener implements DialogInterface.OnDismissListener {
    final UpgradeCheckListener outer;

    UpgradeDismissListener(UpgradeCheckListener outer) {
        this.outer = outer;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        SdkInitializer.showNoticeIfNeeded(outer.activity, outer.account);
    }
}
