/*
 * Produces WindowManager layout params for a small floating window: wrap-content size, top-left
 * gravity, non-focusable, allowed past the screen edges, and told about touches outside it. The
 * window title is chosen by exact device brand in resolveTitle, which also ORs extra flags for
 * some brands and sets a reflective field for Meizu. NotchAdapter adjusts the params last.
 */
package cn.m4399.operate;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class RecordFloatParams {
    public static WindowManager.LayoutParams create() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // u can move window outside from the screen.
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        final String brand = Build.BRAND;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The brand check uses Build.BRAND, while the HUAWEI check uses Build.MANUFACTURER,
            // and both apply only from KitKat onwards.
            if ("blackshark".equals(brand) || "HUAWEI".equals(Build.MANUFACTURER)) {
                params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            }
        }

        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        // position
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // resolveTitle may also change flags or set the Meizu field as a side effect, so it must
        // run on the same params object.
        params.setTitle(resolveTitle(params, brand));

        NotchAdapter.applyLayoutParams(params);

        return params;
    }

    private static String resolveTitle(WindowManager.LayoutParams params, String brand) {
        // A null brand gets an empty title and no brand-specific flags.
        if (brand == null) {
            return "";
        }
        // Matching is exact and case-sensitive; only Xiaomi is listed in two spellings, so "honor"
        // in lower case falls to the default.
        switch (brand) {
            case "HONOR":
            case "HUAWEI":
                return "ScreenRecoderTimer";
            case "OPPO":
                return "com.coloros.screenrecorder.FloatView";
            case "Meizu":
                // Passes 8192 into the reflective Meizu flags field.
                setMeizuFlags(params, 8192);
                return "SysScreenRecorder";

            case "Xiaomi":
            case "xiaomi":
            case "blackshark":
                // ORs a fixed extra flag value into flags; for blackshark this adds to the
                // translucent-navigation flag set earlier.
                params.flags |= 0x1028;
                return "com.miui.screenrecorder";
            case "vivo":
                return "screen_record_menu";
            default:
                return "";
        }
    }

    // Sets the flags of Meizu's layout params via reflection.
    private static void setMeizuFlags(WindowManager.LayoutParams params, int flags) {
        // Any reflection failure, such as the class or field being absent, is printed and ignored,
        // leaving params without the field.
        try {
            Class<?> pcls = Class.forName("android.view.MeizuLayoutParams");
            Field field = pcls.getDeclaredField("flags");
            field.setAccessible(true);
            Object param = pcls.newInstance();
            field.setInt(param, flags);
            // getField finds only public fields, searched on the params' runtime class.
            Field originalParam = params.getClass().getField("meizuParams");
            originalParam.set(params, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
