/*
 * Reads this app's display name and a package-and-version string from the PackageManager,
 * returning null or an empty string instead of throwing when lookups fail.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

    /**
     * Tries the application label first and falls back to the labelRes string only when the label
     * is null. Any exception is printed and whatever appName held is returned. With no package
     * info, getPackageId gives "", so the lookup throws and the result is null.
     */
    public static String getAppName(Context context) {
        String appName = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(getPackageId(context), 0);
            appName = (String) pm.getApplicationLabel(ai);
            if (appName != null) {
                return appName;
            }

            PackageInfo packageInfo = getPackageInfo2(context);
            if (packageInfo == null) {
                return null;
            }
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }

    public static String getPackageVersion(Context context) {
        try {
            PackageInfo packageInfo = getPackageInfo2(context);
            if (packageInfo == null) {
                return "";
            }
            String pkgName = getPackageId(context);
            // The format is package&version, for example com.example.game&1.2.0.
            return pkgName + "&" + packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null, after printing the trace, when the package is not found.
     */
    private static PackageInfo getPackageInfo2(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getPackageId(Context context) {
        PackageInfo packageInfo = getPackageInfo2(context);
        if (packageInfo == null) {
            return "";
        }
        return packageInfo.packageName;
    }
}
