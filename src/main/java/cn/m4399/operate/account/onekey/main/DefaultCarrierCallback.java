package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.CarrierCallback;
import cn.m4399.operate.UserAccount;
import cn.m4399.operate.support.Res;

import java.util.List;

/**
 * Used when the caller gives no carrier callback: with no one to choose, the first (latest)
 * account of the number is taken.
 */
class DefaultCarrierCallback implements CarrierCallback {
    @Override
    public void showAccounts(String title, List<UserAccount> accounts) {
        // With no accounts to pick from, the id-name callback fails with code 4 and the
        // invalid-negotiation message.
        if (accounts == null || accounts.isEmpty()) {
            OneKeyMain.notifyFailure(OneKeyMain.getInstance().getIdNameCallback(), 4L,
                    Res.getString(Res.string("m4399_login_error_invalid_negotiation")));
        } else {
            OneKeyMain.getInstance().onNegotiation(accounts.get(0));
        }
    }
}
