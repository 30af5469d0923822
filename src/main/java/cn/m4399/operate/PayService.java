package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;

/**
 * Gifts of the exclusive edition (ExclusiveAgent's gift calls land here): they are shown in the
 * game box, and a gift code is checked by the back end.
 */
class PayService {
    private static final PayService instance = new PayService();

    static PayService getInstance() {
        return instance;
    }

    /**
     * Gifts are reachable only while the game box entry is switched on.
     */
    boolean isShowing() {
        return GameBoxEntry.getInstance().isEnabled();
    }

    /**
     * A gift can be opened now: the entry is on and the game box is installed.
     */
    boolean isReady() {
        return isShowing() && AlChecker.isGameBoxInstalled();
    }

    /**
     * giftId must be a decimal int. A null or non-numeric id makes Integer.parseInt throw
     * NumberFormatException.
     */
    void show(Activity activity, String giftId) {
        new GameBoxLauncher().setTraceRes(Res.string("m4399_ope_game_box_from_ea"))
                .forGift(Integer.parseInt(giftId))
                .launchOn(activity);
    }

    void send(String code, String roleId, OpeResultListener listener) {
        // The role id goes with the code to the exclusive-edition gift check url.
        LoginService.checkCode(UrlConstants.DUJIA_GIFT_CODE_CHECK_URL, code, roleId, listener);
    }
}
