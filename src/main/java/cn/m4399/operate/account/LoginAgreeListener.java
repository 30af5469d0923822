/*
 * Receives the user's choice from the agreement dialog shown before login and then logs in,
 * force-quits the game, or fails the login.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;

class LoginAgreeListener implements AlListener<Void> {
    final LoginProtocolListener owner;

    LoginAgreeListener(LoginProtocolListener owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished(AlResult<Void> r) {
        if (r.success()) {
            LoginManager.getInstance().login(owner.activity, owner.code, owner.listener);
        } else if (r.code() == 5) {
            // The agreement asked to quit the game.
            App.forceQuit(ProviderHub.getInstance().getActivity());
        } else {
            // Any other refusal, such as cancel with code 1, is reported as code 24, the value of
            // AccountFacade.CODE_FAILED, keeping the dialog's message.
            owner.listener.onFinished(
                    new AlResult<Void>(24, false, r.message()));
        }
    }
}
