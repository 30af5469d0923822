package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Pair;
import android.view.Gravity;
import android.view.WindowManager;

import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.UiHelper;

/**
 * Screen size and the layout of the small windows that float over the game.
 */
public class ScreenSizeHelper {
    /**
     * A wrap-content window placed from the top-left corner that takes no focus and lets touches
     * outside it through; it keeps the game's full-screen mode.
     */
    static WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // An application window type, which hangs on an activity's window token and needs no
        // overlay permission.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        // NOT_TOUCH_MODAL passes touches outside the ball on to the game. LAYOUT_NO_LIMITS lets
        // the window sit partly off screen, as the docked ball does.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // Copied only from an activity that is full screen, so showing this window does not bring
        // the status bar back.
        if (context instanceof Activity && (((Activity) context).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        // x and y of the params count from the top-left corner.
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Runs last, after the flags above are set.
        NotchAdapter.applyLayoutParams(params);
        return params;
    }

    /**
     * @return width and height of the screen in pixels
     */
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        return new Pair<>(UiHelper.getScreenWidth(context), UiHelper.getScreenHeight(context));
    }
}
