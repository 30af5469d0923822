/*
 * Works out whether the activity shows a navigation bar and how tall it is in pixels. It combines
 * window UI flags, the navigation bar background view, a brand-specific system setting and a
 * comparison of real against usable display size. Both static flags are shared process-wide.
 * navBarHidden is only assigned while it is false, so once true it is never recomputed. The height
 * itself comes from the platform's navigation_bar_height dimension.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Device;

public class NavigationBarHelper {
    public static boolean hasNavigationBar = false;
    private static boolean navBarHidden = false;

    /**
     * The parameter shadows the static field. When the caller passes false, the display-size
     * comparison decides, and a false result there returns 0. The context must be an Activity
     * because it is cast for the height lookup.
     */
    public static int getNavigationBarHeight(boolean hasNavigationBar, Context context) {
        if (!hasNavigationBar) {
            hasNavigationBar = hasNavBarOverflow(context);
            if (!hasNavigationBar) {
                return 0;
            }
        }

        if (isNavBarHiddenInSettings(context)) { // 系统设置隐藏导航栏时返回 0
            return 0;
        }
        return getNavBarHeightPx((Activity) context);
    }

    public static void updateNavBarState(Activity activity) {
        if (!navBarHidden) {
            Window window = activity.getWindow();
            // Flags from the decor view and the window attributes are OR-ed, so a hide-navigation
            // request set in either place counts.
            int windowFlagsAndroid11 = window.getDecorView().getSystemUiVisibility() | window.getAttributes().systemUiVisibility;
            navBarHidden = (windowFlagsAndroid11 & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        }
        hasNavigationBar = getNavBarHeightPx(activity) > 0;
    }

    private static boolean hasNavBarView(Activity activity) {
        // A nonzero notch height counts as having a bar view, and no view lookup is done.
        if (NotchAdapter.getNotchHeight() != 0) {
            return true;
        }

        View v = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v = activity.findViewById(android.R.id.navigationBarBackground);
        }
        // Before Lollipop, or when the background view is absent, the cached hidden flag becomes
        // the answer.
        if (v == null) {
            return navBarHidden;
        }

        return v.getVisibility() != View.GONE && v.getVisibility() != View.INVISIBLE;
    }

    public static boolean isNavBarHidden() {
        if (!navBarHidden) {
            // Refreshes from the activity held by ProviderHub, which must be non-null at this
            // point.
            updateNavBarState(ProviderHub.getInstance().getActivity());
        }
        return navBarHidden;
    }

    private static int getNavBarHeightPx(Activity activity) {
        if (!hasNavBarView(activity)) {
            return 0;
        }

        int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension does not exist, and the height is then 0.
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * SDK int 小于 17 时，直接返回无隐藏
     *
     * @param context 调用 SDK 的 activity
     * @return 系统设置中是否隐藏了虚拟键
     */
    private static boolean isNavBarHiddenInSettings(Context context) {
        // Settings.Global is read with a default of 0, so a missing key counts as not hidden. The
        // key depends on the device brand.
        boolean navigationBarHidden = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Settings.Global.getInt(context.getContentResolver(), getNavBarSettingKey(), 0) != 0;
        return navigationBarHidden;
    }

    private static String getNavBarSettingKey() {
        // Empty and unrecognised brands fall back to the same key as the first named brand.
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else {
            return "navigationbar_is_min";
        }
    }

    private static boolean hasNavBarOverflow(Context context) {
        boolean realScreenExceedDefaultScreenHeight = false;
        if (Device.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait() || ((Activity) context).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            int statusBarHigh = NotchAdapter.getStatusBarHeight(context);
            Point realSize = new Point();
            windowManager.getDefaultDisplay().getRealSize(realSize);
            // In portrait, a real height of 2340 with a usable height of 2200 and a status bar of
            // 80 gives 2340 > 2280, so a bar is assumed. Landscape compares widths instead.
            realScreenExceedDefaultScreenHeight = isPortrait ? realSize.y > (screenHeight + statusBarHigh) : realSize.x > (screenWidth + statusBarHigh);
        }
        return realScreenExceedDefaultScreenHeight;
    }
}
