/*
 * Handles the agreement lookup for AccountFacade.loginWithAgreement, carrying both the result
 * listener and an extra switch listener through the dialog or straight into the account switch.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class RegisterProtocolListener implements AlListener<AgreementModel> {
    final Activity activity;
    final int code;
    final AlListener listener;
    /**
     * Extra listener handed to switchAccountWithListener on every path that reaches the switch.
     */
    final AlListener switchListener;

    RegisterProtocolListener(Activity activity, int code, AlListener listener,
                             AlListener switchListener) {
        this.activity = activity;
        this.code = code;
        this.listener = listener;
        this.switchListener = switchListener;
    }

    @Override
    public void onFinished(AlResult<AgreementModel> r) {
        if (r.success()) {
            // The dialog's outcome goes to RegisterAgreeListener, which reads all four fields of
            // this object.
            new AgreementDialog(activity, r.data(), new RegisterAgreeListener(this)).show();
        } else if (r.code() == 200) {
            LoginManager.getInstance().switchAccountWithListener(activity, code, listener, switchListener);
        } else {
            // Lookup errors become code 24 and never reach the switch, so switchListener is not
            // used on this path.
            listener.onFinished(
                    new AlResult<Void>(24, false, r.message()));
        }
    }
}
