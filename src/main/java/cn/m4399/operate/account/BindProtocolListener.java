/*
 * Handles the agreement lookup started by AccountFacade.bindAccount: it shows the agreement dialog
 * when one came back, otherwise it switches the account directly or reports the failure.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class BindProtocolListener implements AlListener<AgreementModel> {
    final Activity activity;
    final int code;
    final AlListener listener;

    BindProtocolListener(Activity activity, int code, AlListener listener) {
        this.activity = activity;
        this.code = code;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<AgreementModel> r) {
        if (r.success()) {
            // The dialog's outcome goes to BindAgreeListener, which reads this object's activity,
            // code and listener.
            new AgreementDialog(activity, r.data(), new BindAgreeListener(this)).show();
        } else if (r.code() == 200) {
            // No agreement to show, go on switching the account.
            LoginManager.getInstance().switchAccount(activity, code, listener);
        } else {
            // Lookup errors use code 24, which matches AccountFacade.CODE_FAILED, along with the
            // lookup's message.
            listener.onFinished(
                    new AlResult<Void>(24, false, r.message()));
        }
    }
}
