package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

/**
 * Resources looked up by name on the app context that {@link AlContext.Options} captured. Some
 * lookups run while classes load, before any context exists: they give 0 or null then.
 */
public final class Res {
    /**
     * Metrics of the last activity handed to {@link #displayMetrics(Activity)}; the app's own
     * metrics are used until then.
     */
    private static DisplayMetrics metrics;

    private Res() {
    }

    /**
     * getIdentifier also gives 0 when no such resource exists, so callers get 0 rather than an
     * exception.
     */
    private static int identifier(String name, String type) {
        final Context context = AlContext.appContext;
        if (context == null || TextUtils.isEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int color(String name) {
        return identifier(name, "color");
    }

    public static int dimen(String name) {
        return identifier(name, "dimen");
    }

    /**
     * Style names keep their dots, such as "m4399.Theme.Dialog.Base".
     */
    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int anim(String name) {
        return identifier(name, "anim");
    }

    public static int array(String name) {
        return identifier(name, "array");
    }

    public static Resources resource() {
        final Context context = AlContext.appContext;
        return context == null ? null : context.getResources();
    }

    /**
     * Formats only when arguments are given, so a plain text may hold a '%'.
     */
    public static String getString(int id, Object... args) {
        final Resources resources = resource();
        if (resources == null) {
            return null;
        }
        return args == null || args.length == 0 ? resources.getString(id) : resources.getString(id, args);
    }

    public static int getColor(int id) {
        final Resources resources = resource();
        //noinspection deprecation
        return resources == null ? 0 : resources.getColor(id);
    }

    public static Drawable getDrawable(int id) {
        final Resources resources = resource();
        //noinspection deprecation
        return resources == null ? null : resources.getDrawable(id);
    }

    public static int getDimen(int id) {
        final Resources resources = resource();
        // getDimensionPixelOffset truncates to whole pixels, for example 10.5 px gives 10.
        return resources == null ? 0 : resources.getDimensionPixelOffset(id);
    }

    public static int dip2px(float dp) {
        // Adding 0.5 before the cast rounds to nearest for positive values, for example 10 dp at
        // density 2.75 gives 27.5 + 0.5, so 28 px.
        return (int) (dp * displayMetrics().density + 0.5f);
    }

    public static int px2dip(float px) {
        // The same rounding the other way, for example 28 px at density 2.75 gives 10.18 + 0.5, so
        // 10 dp.
        return (int) (px / displayMetrics().density + 0.5f);
    }

    public static int screenWidth() {
        return displayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return displayMetrics().heightPixels;
    }

    public static DisplayMetrics displayMetrics() {
        if (metrics != null) {
            return metrics;
        }
        final Resources resources = resource();
        // Without an app context the system-wide metrics are used.
        return resources == null ? Resources.getSystem().getDisplayMetrics() : resources.getDisplayMetrics();
    }

    /**
     * Refreshes the metrics from the activity's display, which knows the real window size.
     */
    public static DisplayMetrics displayMetrics(Activity activity) {
        final DisplayMetrics dm = new DisplayMetrics();
        //noinspection deprecation
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Kept for later calls; a rotation or resize shows up only after this is called again.
        metrics = dm;
        return dm;
    }
}
