package cn.m4399.operate.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;

import cn.m4399.operate.support.security.Hex;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

/**
 * Facts about this app and the game box, read from the package manager of the app context.
 */
public class App {
    private static String gameBoxVersionName;
    private static long foregroundTickMs;
    private static long foregroundCheckedAt = -1;
    private static boolean foreground;

    /**
     * Finishes the activity's task and ends the process.
     */
    public static void forceQuit(Activity activity) {
        if (activity != null) {
            activity.finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }

    public static String packageName() {
        return AlContext.appContext().getPackageName();
    }

    /**
     * Returns null when the package is not installed.
     */
    public static PackageInfo packageInfo(String packageName) {
        try {
            return AlContext.appContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static ApplicationInfo applicationInfo() {
        return AlContext.appContext().getApplicationInfo();
    }

    /**
     * Returns null when the package is not installed.
     */
    public static ApplicationInfo applicationInfo(String packageName) {
        try {
            return AlContext.appContext().getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String versionName() {
        final PackageInfo info = packageInfo(packageName());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int versionCode() {
        final PackageInfo info = packageInfo(packageName());
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Gives "" when the game box is not installed, so callers may compare it at once.
     */
    public static String gameBoxVersionName() {
        final PackageInfo info = packageInfo(AlChecker.PKG_GAME_BOX);
        gameBoxVersionName = info == null || info.versionName == null ? "" : info.versionName;
        return gameBoxVersionName;
    }

    /**
     * Compares versions part by part as numbers: "6.10" is above "6.7". A part's text after its
     * digits is left out, and a missing or empty part counts as 0.
     */
    public static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].replaceAll("\\D.*", "") : "";
            String q = i < y.length ? y[i].replaceAll("\\D.*", "") : "";
            long m = p.isEmpty() ? 0 : Long.parseLong(p);
            long n = q.isEmpty() ? 0 : Long.parseLong(q);
            if (m != n) {
                return m < n ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * The version name found by the last {@link #gameBoxVersionName()}, read once if none yet.
     */
    public static String gameBoxVersionNameCache() {
        return gameBoxVersionName == null ? gameBoxVersionName() : gameBoxVersionName;
    }

    public static int gameBoxVersionCode() {
        final PackageInfo info = packageInfo(AlChecker.PKG_GAME_BOX);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The virtual machine the app runs on: ART from version 2 on, Dalvik before.
     */
    public static String runtime() {
        final String vm = System.getProperty("java.vm.version");
        return vm != null && vm.compareTo("2") >= 0 ? "ART" : "Dalvik";
    }

    /**
     * Lowercase hex SHA-256 of the app's first signing certificate, or "" when it can't be read.
     */
    public static String signCertSha256() {
        try {
            //noinspection deprecation
            final PackageInfo info = AlContext.appContext().getPackageManager()
                    .getPackageInfo(packageName(), PackageManager.GET_SIGNATURES);
            final byte[] cert = info.signatures[0].toByteArray();
            return new String(Hex.encodeHex(MessageDigest.getInstance("SHA-256").digest(cert)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean install(String path) {
        return install(new File(path));
    }

    /**
     * Opens the system installer; from Android N the file goes through the app's FileProvider.
     *
     * @return false if the file is missing or the installer could not be started.
     */
    public static boolean install(File apk) {
        if (!apk.exists()) {
            return false;
        }
        try {
            final Context context = AlContext.appContext();
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            final Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + "."
                        + AlContext.options().authority + ".FileProvider", apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            return ActivityExt.start(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets how long, in seconds, {@link #isForeground()} reuses its last check.
     */
    public static void foregroundTick(long seconds) {
        foregroundTickMs = seconds * 1000;
    }

    /**
     * Whether the app was in the foreground at its last check, checking again once the tick has
     * passed.
     */
    public static boolean isForeground() {
        final long now = SystemClock.elapsedRealtime();
        if (foregroundCheckedAt < 0 || now - foregroundCheckedAt >= foregroundTickMs) {
            foreground = isForegroundCheck();
            foregroundCheckedAt = now;
        }
        return foreground;
    }

    /**
     * Asks the system now whether this process is the one the user sees.
     */
    public static boolean isForegroundCheck() {
        final ActivityManager manager = (ActivityManager) AlContext.appContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes =
                manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
