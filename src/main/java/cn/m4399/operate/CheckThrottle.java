/*
 * Throttles a repeated user action. The first check, and the first check after resetChecked, sends
 * a network GET and only then applies the local cooldown gate. Later checks go straight to the
 * gate. All state is static and shared by every caller in the process. Passing the gate reports OK
 * and starts a countdown, calls made during that countdown get BAD, and each finished countdown
 * makes the next one longer.
 */
package cn.m4399.operate;

import android.os.CountDownTimer;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

/**
 * 限流器
 */
public class CheckThrottle {
    private static final String CHECK_URL = "https://m.4399api.com/openapiv2/check.html";
    private static CountDownTimer retryTimer;
    private static int retryCountdown;
    /**
     * Count of finished cooldowns, capped at 3 in onFinish; it sets the next cooldown's length and
     * turns on the request-error toast.
     */
    private static int retryCount;
    private static boolean checked;
    /**
     * True while the check request is in flight; a check call made in that window is ignored.
     */
    private static boolean requesting;

    public static void resetChecked() {
        checked = false;
    }

    private static void startCountdown() {
        // The cooldown grows by 5 s per finished cooldown: retryCount 0 gives 15 s, 1 gives 20 s,
        // and the cap of 3 stops it at 30 s.
        retryCountdown = retryCount * 5 + 15;

        retryTimer = new CountDownTimer(retryCountdown * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                retryCountdown--;
            }

            @Override
            public void onFinish() {
                if (retryCount < 3) {
                    retryCount++;
                }

                retryTimer.cancel();
                // Clearing the countdown and the timer here is what lets the next runCheck pass.
                retryCountdown = 0;
                retryTimer = null;
            }
        }.start();
    }

    private static void runCheck(AlListener<Void> listener) {
        // Set here as well, so once any gate decision has run, later calls skip the network until
        // resetChecked.
        checked = true;

         // 处于倒计时或者正在倒计时定时器实例化时间内都禁止操作
        if (retryCountdown > 0 || retryTimer != null) {
            // 不能过于频繁进行操作
            listener.onFinished(AlResult.BAD);
            ActivityExt.toast(Res.string("m4399_ope_main_retry_request_frequent"));
        } else {
            if (retryCount > 0) {
                // “请求失败，请您重新请求”仅仅在倒计时结束后第一次采取弹出
                ActivityExt.toast(Res.string("m4399_ope_request_error"));
            }
            startCountdown();
            listener.onFinished(AlResult.OK);
        }
    }

    public static void check(final AlListener<Void> listener) {
        if (checked) {
            runCheck(listener);
        } else {
            if (!requesting) {
                requesting = true;
                Request.get().api(CHECK_URL)
                        .execute(new AlListener<Response>() {
                            @Override
                            public void onFinished(AlResult<Response> response) {
                                requesting = false;
                                if (response.success()) {
                                    checked = true;
                                    runCheck(listener);
                                } else {
                                    // A failed request still reports OK without starting a
                                    // cooldown, and the next call tries the network again.
                                    checked = false;
                                    listener.onFinished(AlResult.OK);
                                    ActivityExt.toast(Res.string("m4399_ope_network_error"));
                                }
                            }
                        });
            }
        }
    }
}
