/*
 * Validates a payment request before it proceeds. check runs the activity, pay config, user, order
 * and context tests in that order, and && stops at the first failure. Each failure finishes the
 * pay flow through PayManager with a failed result: code 7 for an invalid user, code 5 otherwise.
 * So when check returns false, the caller has already been answered.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

class PayPrecheck {
    private static final int MIN_MONEY = 1;
    /**
     * Both bounds are inclusive: 1 and 50000 pass, while 0 and 50001 fail.
     */
    private static final int MAX_MONEY = 50000;

    private boolean isUserValid() {
        if (!ProviderHub.getInstance().getUserModel().isValid()) {
            PayManager.getInstance().finishWith(new AlResult<Void>(
                    7, false, Res.string("m4399_ope_user_invalid")
            ));

            return false;
        }

        return true;
    }

    boolean check(Order order, PayConfig cfg, Activity activity) {
        return checkActivity(activity) && checkPayConfig(cfg) && isUserValid()
                && checkOrder(order) && checkLogin();
    }

    private boolean checkActivity(Activity activity) {
        if (!AlChecker.isActivityValid(activity)) {
            reportError("Activity invalid, ignore recharge call this time");
            return false;
        }

        return true;
    }

    private boolean checkPayConfig(PayConfig cfg) {
        if (cfg == null || cfg.hasNoChannels()) {
            reportError(Res.string("m4399_ope_init_pay_config_error"));
            return false;
        }

        return true;
    }

    private boolean checkOrder(Order order) {
        String mark = order.mark();
        if (TextUtils.isEmpty(mark)) {
            reportError(Res.getString(Res.string("m4399_ope_pay_error_mark_empty")));
            return false;
        } else if (mark.length() > Order.MARK_MAX_LENGTH) {
            reportError(Res.getString(Res.string("m4399_ope_pay_error_mark_length_exceed")));
            return false;
        } else {
            // Every character must appear in Order.MARK_CHARSETS; the first character that does
            // not is placed into the error message.
            for (int i = 0; i < mark.length(); i++) {
                if (Order.MARK_CHARSETS.indexOf(mark.charAt(i)) == -1) {
                    reportError(Res.getString(
                            Res.string("m4399_ope_pay_error_mark_contains_illegal_char"), mark.charAt(i))
                    );
                    return false;
                }
            }
        }

        // Payment's money is S_32.
        int money = order.money();
        if (money < MIN_MONEY || money > MAX_MONEY) {
            reportError(Res.string("m4399_ope_pay_error_money_exceed_limit"));
            return false;
        }

        String commodity = order.commodity();
        // Doubling the length against 64 caps the commodity at 32 chars: 32 gives 64 and passes,
        // 33 gives 66 and fails. A null or empty commodity is allowed.
        if (!TextUtils.isEmpty(commodity) && commodity.length() * 2 > 64) {
            reportError(Res.string("m4399_ope_pay_error_commodity_length_exceed"));
            return false;
        }

        return true;
    }

    private boolean checkLogin() {
        if (!ProviderHub.getInstance().isContextReady()) {
            reportError(Res.string("m4399_login_error_not_init"));
            return false;
        }

        return true;
    }

    /**
     * One overload takes a resource id and the other ready text; both end the flow with code 5.
     */
    private void reportError(int message) {
        PayManager.getInstance().finishWith(new AlResult<Void>(5, false, message));
    }

    private void reportError(String message) {
        PayManager.getInstance().finishWith(new AlResult<Void>(5, false, message));
    }
}
