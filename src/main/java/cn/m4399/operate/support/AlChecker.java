/*
 * Answers yes/no questions about the device: whether intents resolve, apps are installed,
 * activities are alive, a network is available and permissions are granted. Most checks read
 * AlContext.appContext(), so a context must have been captured through AlContext.Options first;
 * package lookups go through App.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

public class AlChecker {
    public static final String PKG_MOBILE_QQ = "com.tencent.mobileqq";
    public static final String PKG_WECHAT = "com.tencent.mm";
    public static final String PKG_GAME_BOX = "com.m4399.gamecenter";

    private static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isActionSupported(String action) {
        return !TextUtils.isEmpty(action)
                && isIntentSupported(new Intent(action));
    }

    /**
     * Restricting the intent to packageName asks whether that one app can handle the action; an
     * empty action returns false without a lookup.
     */
    public static boolean isActionSupported(String action, String packageName) {
        if (!TextUtils.isEmpty(action)) {
            final Intent intent = new Intent(action);
            intent.setPackage(packageName);
            return isIntentSupported(intent);
        }

        return false;
    }

    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * A null context, or one that is not an Activity, counts as invalid.
     */
    public static boolean isActivityValid(Context context) {
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing();
        }

        return false;
    }

    public static boolean isAppInstalled(String packageName) {
        return App.applicationInfo(packageName) != null;
    }

    /**
     * Compares versionCode inclusively: with version 100, an installed versionCode of 100 passes
     * and 99 fails; an app that is not installed fails.
     */
    public static boolean isAppInstalled(String packageName, int version) {
        final PackageInfo packageInfo = App.packageInfo(packageName);
        return packageInfo != null && packageInfo.versionCode >= version;
    }

    public static boolean isGameBoxInstalled() {
        return isAppInstalled(AlChecker.PKG_GAME_BOX);
    }

    public static boolean isIntentSupported(Intent intent) {
        return intent.resolveActivity(AlContext.appContext().getPackageManager())
                != null;
    }

    public static boolean isNetworkValid() {
        final ConnectivityManager manager = (ConnectivityManager) AlContext.appContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == manager) {
            return false;
        }

        // No active network gives null, which counts as offline.
        final NetworkInfo info = manager.getActiveNetworkInfo();

        return null != info && info.isAvailable();
    }

    public static boolean isPermissionGranted(String... permissions) {
        // Below Android M permissions are granted at install time, so every check passes.
        if (!isRuntimePermissionSupported()) {
            return true;
        }

        // Stops at the first denied permission; an empty permission list returns true.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(AlContext.appContext(), permission)
                    == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    public static boolean isQQInstalled() {
        return isAppInstalled(AlChecker.PKG_MOBILE_QQ);
    }

    public static boolean isWechatInstalled() {
        return isAppInstalled(AlChecker.PKG_WECHAT);
    }

}
