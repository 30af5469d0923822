/*
 * On Android P and later, lets the full-screen window of an activity or dialog extend into the
 * display cutout along the short edges, then sets system UI flags by orientation. Portrait windows
 * get the stable and full-screen layout flags, while other windows have those two flags cleared.
 * Windows whose theme is not full screen are left unchanged. supportActivity and supportDialog
 * pick the orientation through isPort.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.support.AlChecker;

public class NotchScreenCompat {

    private static void applyNotchMode(Window window, boolean usePort) {
        // This feature is supported after Android P.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        if (window == null || !isWindowFullscreen(window)) {
            return;
        }

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // SHORT_EDGES lets content reach into the cutout on the short edges of the screen in
        // either orientation.
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(layoutParams);

        // Set customized fullscreen modes
        View decor = window.getDecorView();
        if (usePort) {
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            // Clears only the two layout flags and keeps any other system UI flags already set.
            int flags = decor.getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decor.setSystemUiVisibility(flags);
        }
    }

    private static boolean isWindowFullscreen(Window window) {
        TypedValue value = new TypedValue();
        Resources.Theme theme = window.getContext().getTheme();
        // Reads the theme's windowFullscreen attribute; a value that is not a boolean counts as
        // not full screen.
        theme.obtainStyledAttributes(new int[]{android.R.attr.windowFullscreen})
                .getValue(0, value);
        boolean isFullscreen = false;
        if (value.type == TypedValue.TYPE_INT_BOOLEAN) {
            isFullscreen = value.data != 0;
        }
        return isFullscreen;
    }

    public static boolean isPort(Activity activity) {
        boolean isPort = false;
        // An activity that fails the validity check counts as not portrait, so the landscape
        // branch of applyNotchMode runs.
        if (AlChecker.isActivityValid(activity)) {
            WindowManager wm = activity.getWindowManager();
            int rotation = wm.getDefaultDisplay().getRotation();
            // Rotation 0 or 180 counts as portrait, and so does a requested portrait orientation
            // even when the display is rotated by 90 degrees.
            isPort = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ||
                    activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return isPort;
    }

    public static void supportActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            applyNotchMode(activity.getWindow(), isPort(activity));
        }
    }

    public static void supportDialog(Dialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The owner activity is used only to decide the orientation; the flags are applied to
            // the dialog's own window.
            Activity activity = dialog.getOwnerActivity();
            applyNotchMode(dialog.getWindow(), isPort(activity));
        }
    }
}
