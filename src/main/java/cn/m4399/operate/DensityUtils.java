/*
 * Converts between dp, sp and pixels with the display metrics from Res.resource().
 */
package cn.m4399.operate;

import android.util.TypedValue;

import cn.m4399.operate.support.Res;

public class DensityUtils {
    public static int dpToPx(float dp) {
        final float scale = Res.resource().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest integer: 10 dp at
        // density 2.75 gives 28.0, so 28.
        return (int) (dp * scale + 0.5f);
    }

    public static int pxToDp(float px) {
        final float scale = Res.resource().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    public static int pxToSp(float px) {
        //适配字体大小的
        final float fontScale = Res.resource().getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font size setting, so sp results differ from dp
        // results when fonts are enlarged.
        return (int) (px / fontScale + 0.5f);
    }

    public static int spToPx(float sp) {
        final float fontScale = Res.resource().getDisplayMetrics().scaledDensity;
        return (int) (sp * fontScale + 0.5f);
    }

    static int dpResToPx(int dpResId) {
        // The int argument is used directly as a dp count, and the cast truncates instead of
        // rounding.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpResId,
                Res.resource().getDisplayMetrics());
    }

    static int spResToPx(int spResId) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spResId,
                Res.resource().getDisplayMetrics());
    }
}
