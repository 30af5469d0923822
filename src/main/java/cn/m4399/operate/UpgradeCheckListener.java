/*
 * Decides the next startup step from an upgrade query. Code 200 with a successful request shows
 * the upgrade dialog, whose dismissal resumes the notice step. Code 200 without a successful
 * request, 10501 and 610 go straight to the notice step.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.main.upgrade.UpgradeModel;
import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;

class UpgradeCheckListener implements AlListener<UpgradeModel> {
    final Activity activity;
    final AccountInfo account;

    UpgradeCheckListener(Activity activity, AccountInfo account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public void onFinished(AlResult<UpgradeModel> result) {
        switch (result.code()) {
        case 200:
            if (result.data().isRequestOk()) {
                UpgradeManager.showUpgradeDialog(result.data(),
                        new UpgradeDismissListener(this));
            } else {
                SdkInitializer.showNoticeIfNeeded(activity, account);
            }
            break;

        case 10501:
        case 610:
            SdkInitializer.showNoticeIfNeeded(activity, account);
            break;

        // Any other code is only logged, so the notice, pad check and login steps do not run.
        default:
            JUL.sLog.v("Quick check upgrade failed: %s", result.message());
            break;
        }
    }
}
