package cn.com.chinatelecom.account.api.util;

import android.content.Context;

/**
 * Stand-in for the China Telecom one-key login SDK's settings store, on shared preferences.
 */
public final class PrefsHelper {
    private static final String NAME = "ct_account_prefs";

    private PrefsHelper() {
    }

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(key, defValue);
    }
}
