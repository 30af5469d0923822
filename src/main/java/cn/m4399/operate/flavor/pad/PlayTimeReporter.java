/*
 * Reports play time in fixed six-second slices by posting the user id, the duration and
 * PadHelper's game package name to a configurable endpoint.
 */
package cn.m4399.operate.flavor.pad;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class PlayTimeReporter {
    private static final int REPORT_INTERVAL_SECONDS = 6;
    private String reportApi;
    private String userId;

    /**
     * Does nothing unless setReportApi gave a non-empty endpoint; each call starts its own
     * single-thread scheduler that first fires after six seconds and then every six seconds, so
     * calling it twice doubles the reports.
     */
    public void startReporting(final Context context) {
        if (TextUtils.isEmpty(reportApi)) {
            return;
        }

        Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (shouldSkipReport(context)) return;

                Map<String, String> params = new HashMap<>();
                params.put("uid", userId);
                params.put("duration", String.valueOf(REPORT_INTERVAL_SECONDS));
                params.put("packag", PadHelper.gamePackageName);
                if (!TextUtils.isEmpty(reportApi)) {
                    Request.post().api(reportApi).body(params).execute();
                }
            }
        }, REPORT_INTERVAL_SECONDS,
                REPORT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    void setReportApi(String reportApi) {
        this.reportApi = reportApi;
    }

    /**
     * Skips a tick when there is no network, when the screen is locked and no user id is set, or
     * when the endpoint has been cleared; userId is read on every tick, so setUserId after start
     * still applies.
     */
    private boolean shouldSkipReport(Context context) {
        boolean isScreenLocked = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();

        return !AlChecker.isNetworkValid()
                || (isScreenLocked && TextUtils.isEmpty(userId))
                || TextUtils.isEmpty(reportApi);
    }

    void setUserId(String userId) {
        this.userId = userId;
    }
}
