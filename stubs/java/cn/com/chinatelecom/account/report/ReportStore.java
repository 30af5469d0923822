package cn.com.chinatelecom.account.report;

import android.content.Context;

/**
 * Stand-in for the China Telecom one-key login SDK's cache of unsent event records, on shared
 * preferences.
 */
final class ReportStore {
    private static final String NAME = "ct_account_report";
    private static final String KEY = "records";

    private ReportStore() {
    }

    static void write(Context context, String records) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY, records).apply();
    }

    static String read(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY, "");
    }
}
