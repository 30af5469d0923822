/*
 * Receives the user's choice from the agreement dialog shown before binding and then switches the
 * account, force-quits the game, or fails the bind.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;

class BindAgreeListener implements AlListener<Void> {
    final BindProtocolListener owner;

    BindAgreeListener(BindProtocolListener owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished(AlResult<Void> r) {
        if (r.success()) {
            LoginManager.getInstance().switchAccount(owner.activity, owner.code, owner.listener);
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
