/*
 * Keeps per-key integer counts in the app-private "sdk_anti_module" shared preferences.
 * AntiHeartbeat keys them by user id and sends the value as a duration to report. Every method
 * reads 0 or does nothing when no application context is available. Writes use apply(), so they
 * are queued, not committed before returning.
 */
package cn.m4399.operate.addiction.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AlContext;

final class AntiPrefs {

    static int getCount(String token) {
        final SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return 0;
        }
        return preferences.getInt(token, 0);
    }

    private static SharedPreferences getPreferences() {
        final Context context = AlContext.appContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    /**
     * Adds value to the stored count, starting from 0 for a missing key; the read and the write
     * are separate steps.
     */
    static void addCount(String token, int value) {
        final SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        final int count = preferences.getInt(token, 0) + value;
        preferences.edit().putInt(token, count).apply();
    }

    static void setCount(String token, int value) {
        final SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        preferences.edit().putInt(token, value).apply();
    }

    static void clearCounts() {
        final SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        preferences.edit().clear().apply();
    }
}
