/*
 * Global switch for log output: logDebug and logError write under a "CMCC-SDK:" tag prefix only
 * after setEnabled(true), and the switch starts off.
 */
package cn.m4399.operate;

import android.util.Log;

public class CmccLogger {

    private static final CmccLogger INSTANCE = new CmccLogger();

    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        CmccLogger.enabled = enabled;
    }

    public static void logDebug(String tag, String message) {
        if (enabled) {
            // Prefixing "" turns a null message into the text "null" rather than passing null to
            // Log.
            Log.d("CMCC-SDK:" + tag, "" + message);
        }
    }

    public static void logError(String tag, String message) {
        if (enabled) {
            Log.e("CMCC-SDK:" + tag, "" + message);
        }
    }
}
