/*
 * Handles the server's precheck reply for a recharge and picks the next step from the response
 * code. Cloud builds skip the code checks and go straight to verifyState. Code 200 either forwards
 * a cloud-game order to CloudPayHandler or continues to verifyState. Codes 11320 and 11321 show a
 * dialog whose RetryListener resumes or fails the recharge. Code 11323 shows a confirm dialog
 * handled by FailureListener, and any other code ends the recharge.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.toolbox.JSONModel;

class PrecheckListener implements AlListener<JSONModel> {

    final PayManager owner;
    final Activity activity;
    final ProgressDialog dialog;
    final OperateCenter.OnRechargeFinishedListener listener;
    final Order order;

    PrecheckListener(PayManager owner, Activity activity, ProgressDialog dialog, OperateCenter.OnRechargeFinishedListener listener, Order order) {
        this.owner = owner;
        this.activity = activity;
        this.dialog = dialog;
        this.listener = listener;
        this.order = order;
    }

    @Override
    public void onFinished(final AlResult<JSONModel> result) {
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            owner.verifyState(activity, dialog);
            return;
        }
        int code = result.code();
        if (code == 200) {
            if (owner.isYunGame(result.data().json())) {
                // The dialog is closed before the hand-off because this SDK's flow stops here;
                // CloudPayHandler reports to the game's listener directly.
                dialog.dismiss();
                new CloudPayHandler(listener).forwardToBox(order);
            } else {
                owner.verifyState(activity, dialog);
            }
        } else if (code == 11320 || code == 11321) {
            dialog.dismiss();
            new FvDialogController().showFvDialog(
                    activity, result.data().json(), new RetryListener(this, code));
        } else if (code == 11323) {
            dialog.dismiss();
            new FvDialogController().showConfirmDialog(
                    activity, result.data().json(), new FailureListener(this, code, result));
        } else {
            dialog.dismiss();
            // AccountFacade gets the code and message before the recharge is ended.
            AccountFacade.handleLoginError(activity, code, result.message());

            // Code 58 is reported to the game as a success. Every other code is a failure and is
            // also sent as a pay.precheck event with the order's pay parameters.
            owner.finishWith(new AlResult<Void>(code, code == 58,
                    result.message()));

            if (code != 58) {
                new EventReport().event("pay.precheck").params(
                        PayRequest.buildPayParams(order)).message(String.valueOf(result)).
                        code(result.code()).report();
            }
        }
    }
}
