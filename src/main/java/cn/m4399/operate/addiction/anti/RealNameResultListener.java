/*
 * Handles the label request made before an under-age submission and holds everything needed to
 * submit again later. On success it builds a ConfirmDialog2 with the returned title and tip, hides
 * the auth dialog while it is up, and shows it again if the confirmation is cancelled. On failure
 * it submits the identity without asking for confirmation.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.UnderAgeTipModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

class RealNameResultListener implements AlListener<UnderAgeTipModel> {
    /**
     * These fields are read by ConfirmClickListener when the user confirms.
     */
    final Activity activity;
    final String realName;
    final String idCard;
    final AuthDialog authDialog;
    final AlListener listener;

    RealNameResultListener(Activity activity, String realName, String idCard, AuthDialog authDialog,
            AlListener listener) {
        this.activity = activity;
        this.realName = realName;
        this.idCard = idCard;
        this.authDialog = authDialog;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<UnderAgeTipModel> result) {
        if (result.success()) {
            UnderAgeTipModel model = result.data();
            // The OK text goes on the negative button, wired to ConfirmClickListener, and the
            // cancel text on the positive button, which only cancels.
            AbsDialog.Builder builder = new AbsDialog.Builder()
                    .negativeButton(model.getOkButton().getName(), new ConfirmClickListener(this))
                    .positiveButton(model.getCancelButton().getName(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

            ConfirmDialog2 dialog2 = new ConfirmDialog2(this.activity, builder, model.getTitle(),
                    model.getUnderAgeTip());
            dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    RealNameResultListener.this.authDialog.show();
                }
            });
            dialog2.show();
            // The auth dialog is hidden rather than dismissed so the cancel listener can show it
            // again.
            this.authDialog.hide();
        } else {
            RealNameAuth.verifyRealName(this.activity, this.realName, this.idCard,
                    this.authDialog, null, this.listener);
        }
    }
}
