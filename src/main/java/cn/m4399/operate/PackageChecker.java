/*
 * Inspects a package's manifest data through PackageManager and the app's assets. It checks a
 * resize condition, whether the SDK's file provider is declared with the expected authority, the
 * requested permissions, and which expected services, activities and assets are absent. Each check
 * catches failures and falls back to a fixed answer, either true or an empty list. Two checks read
 * the hidden fields privateFlags and resizeMode by reflection.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Process;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PackageChecker {
    /**
     * This value is compared with the launcher activity's resizeMode. It is public and not final,
     * so any caller can change what hasResizeMode matches.
     */
    public static int resizeModeValue = 0;
    /**
     * This is bit 11 (0x800), tested against the application's privateFlags.
     */
    public static final int privateFlagMask = 2048;
    private static final String fileProviderClass = "cn.m4399.operate.OpeFileProvider";

    static boolean isResizeable(PackageManager pm, String packageName) {
        // Starting at true means a failed package lookup makes the method return true.
        boolean appResizeableActivityFalse = true;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            appResizeableActivityFalse = hasPrivateFlag(packageInfo.applicationInfo);
            AlLog.v("*************** appResizeableActivityFalse : %s", appResizeableActivityFalse);
        } catch (Exception ignore) {
        }

        // Without the application flag, decide by the launcher activity's resize mode and config changes
        if (!appResizeableActivityFalse) {
            final Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(packageName);
            final List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);
            // An empty list, when no launcher activity matches, gives a null ri. The null check
            // also guards a null element.
            ResolveInfo ri = ris.isEmpty() ? null : ris.iterator().next();
            if (null != ri) {
                ActivityInfo activityInfo = ri.activityInfo;
                boolean launcherResizeableActivityFalse = hasResizeMode(activityInfo);
                AlLog.v("*************** launcherResizeableActivityFalse: %s", launcherResizeableActivityFalse);

                if (!launcherResizeableActivityFalse) {
                    // This is the only path that can return false: the flag bit is clear, a
                    // launcher activity exists, and its resizeMode differs from resizeModeValue or
                    // could not be read.
                    return hasAllConfigChanges(activityInfo);
                }
            }
        }
        return true;
    }

    static boolean isFileProviderSafe(PackageManager pm, String packageName) {
        // For example, a package named com.example.game is expected to use the authority
        // com.example.game.operate.FileProvider.
        final String authority = packageName + ".operate.FileProvider";
        List<ProviderInfo> providers = pm.queryContentProviders(
                packageName, Process.myUid(), 0);
        // If no providers are declared for this process name and uid, the check passes.
        if (providers == null || providers.size() <= 0) {
            return true;
        }
        try {
            for (ProviderInfo info : providers) {
                // The method returns false only when the SDK provider class is declared under
                // another authority; providers of other classes are ignored.
                if (fileProviderClass.equals(info.name)
                        && !authority.equals(info.authority)) {
                    return false;
                }
            }
        } catch (Exception e) {
            // Any failure while scanning counts as passing.
            return true;
        }
        return true;
    }

    static List<String> getRequestedPermissions(PackageManager pm, String packageName) {
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
            // A package that requests no permissions has a null array, so asList throws and the
            // method returns the empty list below. That empty list cannot be told apart from a
            // failed lookup.
            return Arrays.asList(packageInfo.requestedPermissions);
        } catch (Throwable ignore) {
        }
        return new ArrayList<String>();
    }

    private static boolean hasResizeMode(ActivityInfo info) {
        try {
            Field f = info.getClass().getDeclaredField("resizeMode");
            f.setAccessible(true);
            int resizeModeTmp = f.getInt(info);
            // A failed reflective read returns false here, which sends isResizeable on to the
            // config-changes check.
            return resizeModeTmp == resizeModeValue;

        } catch (Exception e) {
            return false;
        }
    }

    private static boolean hasPrivateFlag(Object info) {
        try {
            Field f = info.getClass().getDeclaredField("privateFlags");
            f.setAccessible(true);

            int privateFlags = f.getInt(info);
            // For example, privateFlags 0x801 gives 0x800, so the result is true, while 0x400
            // gives false.
            return (privateFlags & privateFlagMask) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The activity must declare all seven config changes. One missing flag is enough to return
     * false.
     */
    private static boolean hasAllConfigChanges(ActivityInfo info) {
        final int[] flags = new int[]{
                ActivityInfo.CONFIG_ORIENTATION,
                ActivityInfo.CONFIG_SCREEN_SIZE,
                ActivityInfo.CONFIG_KEYBOARD_HIDDEN,
                ActivityInfo.CONFIG_SCREEN_LAYOUT,
                ActivityInfo.CONFIG_NAVIGATION,
                ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE,
                ActivityInfo.CONFIG_FONT_SCALE
        };

        for (Integer flag : flags) {
            // OR-ing leaves configChanges unchanged only when every bit of flag is already set.
            // For example, configChanges holding only the orientation bit fails on the screen-size
            // flag.
            if ((flag | info.configChanges) != info.configChanges) {
                return false;
            }
        }
        return true;
    }

    static List<String> getMissingServices(PackageManager pm, String packageName,
                                           String[] services) {
        try {
            PackageInfo packageInfo = pm.getPackageInfo(
                    packageName, PackageManager.GET_SERVICES);
            // A null services array, meaning none are declared, makes getMissingNames report every
            // expected name.
            return getMissingNames(packageInfo.services, services);
        } catch (Throwable ignore) {
        }
        // A failed lookup reports nothing missing, the opposite of the no-services case.
        return new ArrayList<String>();
    }

    static List<String> getMissingActivities(PackageManager pm, String packageName,
                                             String[] activities) {
        try {
            PackageInfo packageInfo = pm.getPackageInfo(
                    packageName, PackageManager.GET_ACTIVITIES);
            return getMissingNames(packageInfo.activities, activities);
        } catch (Throwable ignore) {
        }
        return new ArrayList<String>();
    }

    static List<String> getMissingAssets(String[] assets) {
        List<String> missings = new ArrayList<String>();
        for (String asset : assets) {
            try {
                Context context = AlContext.appContext();
                // With no app context the asset is skipped and not counted as missing.
                if (context == null) continue;
                AssetManager mgr = context.getResources().getAssets();
                // Opening and closing the asset is the existence test. Only an IOException marks
                // it missing.
                mgr.open(asset).close();
            } catch (IOException e) {
                missings.add(asset);
            }
        }
        return missings;
    }

    private static List<String> getMissingNames(PackageItemInfo[] itemInfos, String[] names) {
        List<String> lacks = new ArrayList<String>();
        // Null or empty item info means none is declared, so every expected name is missing.
        if (itemInfos != null && itemInfos.length > 0) {
            for (String name : names) {
                boolean contains = false;
                for (PackageItemInfo info : itemInfos) {
                    // Names must match exactly, so they have to be written in the same form as the
                    // name the package info reports.
                    if (name.equals(info.name)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    lacks.add(name);
                }
            }
        } else {
            lacks.addAll(Arrays.asList(names));
        }
        return lacks;
    }
}
