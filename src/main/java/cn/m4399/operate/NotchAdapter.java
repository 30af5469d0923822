/*
 * Decides whether SDK windows should adapt to a display cutout, and applies the changes. The
 * static NotchDetector exists only on API 28 and above. Adaptation is on when it is forced and a
 * cutout was seen, or when a detector exists and the game config asks for notch compat.
 * checkAndApply runs detection on the current activity, storing the cutout size when compat is on
 * and only the cutout flag otherwise. The apply and support methods then set the cutout mode or
 * push SDK views below the status bar, and views handled before detection finishes get no margin.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.NotchScreenCompat;

public class NotchAdapter {
    /**
     * Null below API 28; created once when the class loads.
     */
    private static final NotchDetector notchHelper = createHelper();
    /**
     * Set by setForceNotch; together with a detected cutout, it turns adaptation on regardless of
     * the compat config.
     */
    private static boolean forceNotch;
    /**
     * Cutout size in pixels from the last successful compat measurement; 0 until one succeeds.
     * applyWindowMargins needs it nonzero unless the notch is forced.
     */
    private static int notchHeight = 0;
    /**
     * Cached by getStatusBarHeight after the first nonzero lookup, and shared by all contexts.
     */
    private static int statusBarHeight = 0;

    public static boolean hasCutout() {
        return NotchDetector.hasCutoutFlag;
    }

    public static void applyActivity(Activity activity) {
        if (isNotchEnabled()) {
            notchHelper.applyActivity(activity);
        }
    }

    private static NotchDetector createHelper() {
        return isSdkSupported() ? new NotchDetector() : null;
    }

    /**
     * && binds tighter than ||, so this reads as (forced and a cutout seen) or (detector present
     * and compat config on).
     */
    private static boolean isNotchEnabled() {
        return forceNotch && NotchDetector.hasCutoutFlag
                || notchHelper != null && isCompatNotch();
    }

    public static int getNotchHeight() {
        return notchHeight;
    }

    /**
     * False while no config has been set.
     */
    private static boolean isCompatNotch() {
        return OperateCenter.getInstance().getConfig() != null
                && OperateCenter.getInstance().getConfig().compatNotch();
    }

    public static void applyLayoutParams(WindowManager.LayoutParams params) {
        if (isNotchEnabled()) {
            notchHelper.applyLayoutParams(params);
        }
    }

    public static void applyDialog(Dialog dialog) {
        if (isNotchEnabled()) {
            notchHelper.applyDialog(dialog);
        }
    }

    /**
     * Does nothing unless ProviderHub supplies a valid activity. Detection runs in a posted
     * callback, so the navigation bar state is refreshed before notchHeight or the cutout flag are
     * updated.
     */
    public void checkAndApply() {
        final Activity activity = ProviderHub.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        if (isCompatNotch()) {
            measureNotch(activity, new AlListener<Integer>() {
                @Override
                public void onFinished(AlResult<Integer> result) {
                    // A failed measurement keeps the previous notchHeight.
                    if (result.success()) {
                        notchHeight = result.data();
                    }
                }
            });
        } else {
            detectNotch(activity);
        }
        NavigationBarHelper.updateNavBarState(activity);
    }

    public static void setForceNotch(boolean forceNotch) {
        NotchAdapter.forceNotch = forceNotch;
    }

    /**
     * No listener is passed, so only the cutout flag gets updated.
     */
    private void detectNotch(Activity activity) {
        if (notchHelper != null) {
            notchHelper.measureNotch(activity, null, false);
        }
    }

    /**
     * Only portrait activities get margins; landscape ones are left untouched.
     */
    public static void supportActivity(Activity activity) {
        if (NotchScreenCompat.isPort(activity)) {
            applyWindowMargins(activity.getWindow());
        }
    }

    public static void supportDialog(Dialog dialog) {
        if (NotchScreenCompat.isPort(dialog.getOwnerActivity())) {
            applyWindowMargins(dialog.getWindow());
        }
    }

    /**
     * Pushes the SDK's navigation bar or web view below the status bar.
     */
    private static void applyWindowMargins(Window window) {
        // Margins apply when a cutout is both forced and seen, or when adaptation is on and a
        // nonzero size was measured. The SDK navigation bar takes the offset if it exists;
        // otherwise the web view container and the error view each take it.
        if ((forceNotch && hasCutout()) || (isNotchEnabled() && notchHeight != 0)) {
            View contentView = window.findViewById(android.R.id.content);
            View m4399NavigationBar = contentView.findViewById(Res.id("m4399_navigation_bar"));
            if (m4399NavigationBar != null) {
                applyTopMargin(m4399NavigationBar, window);
            } else {
                final View webViewParent = contentView.findViewById(Res.id("m4399_webview_parent"));
                final View errorView = contentView.findViewById(Res.id("m4399_webview_stub_error_view"));
                if (webViewParent != null) {
                    applyTopMargin(webViewParent, window);
                }
                if (errorView != null) {
                    applyTopMargin(errorView, window);
                }
            }
        }
    }

    /**
     * Only LinearLayout, FrameLayout and RelativeLayout params are handled; views with other
     * params are left unchanged. setMargins also resets the left, right and bottom margins to 0.
     */
    private static void applyTopMargin(View v, Window window) {
        if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
            layoutParams.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            v.setLayoutParams(layoutParams);
        } else if (v.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
            if (v.getId() == Res.id("m4399_navigation_bar")) {
                // The frame navigation bar grows by the status bar height and pads its content down,
                // keeping the 56dp bar visible below the status bar.
                layoutParams.height = Res.dip2px(56.0F) + getStatusBarHeight(window.getContext());
                v.setLayoutParams(layoutParams);
                v.setPadding(0, getStatusBarHeight(window.getContext()), 0, 0);
            } else {
                layoutParams.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
                v.setLayoutParams(layoutParams);
            }
        } else if (v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
            layoutParams.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            v.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reads the platform status_bar_height dimension. A result of 0 is not cached, so the lookup
     * repeats on the next call.
     */
    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight != 0) {
            return statusBarHeight;
        }
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = resources.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

    /**
     * Without a detector, the listener gets BAD with 0 at once, so notchHeight keeps its value.
     */
    private void measureNotch(final Activity activity, final AlListener<Integer> listener) {
        if (notchHelper != null) {
            notchHelper.measureNotch(activity, listener, true);
        } else {
            listener.onFinished(new AlResult<>(AlResult.BAD, 0));
        }
    }

    /**
     * API 28 added DisplayCutout and layoutInDisplayCutoutMode, which NotchDetector uses.
     */
    private static boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= 28;
    }
}
