/*
 * Finds out whether the screen has a display cutout. It shows a transparent full-screen dialog
 * over an activity and reads the dialog's window insets once the decor view has run its posted
 * task. The result goes into the shared static hasCutoutFlag, and on request the cutout size goes
 * to a listener. The dialog is dismissed after the check, or by a one-second timeout if the check
 * has not run. The apply methods mark windows to extend into the short-edge cutout area.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NotchScreenCompat;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Frame wrapper that helps device detect notch screen.
 */
class NotchDetector {
    /**
     * Set by measureNotch once the dialog's insets are read; stays false if they never are.
     */
    static boolean hasCutoutFlag;

    void applyActivity(Activity activity) {
        NotchScreenCompat.supportActivity(activity);
    }

    void applyLayoutParams(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = getCutoutMode();
    }

    void applyDialog(Dialog dialog) {
        NotchScreenCompat.supportDialog(dialog);
    }

    /**
     * The listener is called only when needsResult is true and the root insets are non-null; with
     * null insets, neither the flag nor the listener is touched. The dialog is dismissed in either
     * case.
     */
    void measureNotch(Activity activity, final AlListener<Integer> listener, final boolean needsResult) {
        final AbsDialog dialog = createHiddenDialog(activity);
        final View decorView = dialog.getWindow().getDecorView();
        // Lets the timeout skip dismissal when the posted check has already finished.
        final AtomicBoolean finished = new AtomicBoolean(false);
        if (decorView != null) {
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
                    if (rootWindowInsets != null) {
                        hasCutoutFlag = rootWindowInsets.getDisplayCutout() != null;
                        if (needsResult) {
                            reportCutoutHeight(rootWindowInsets.getDisplayCutout(), listener);
                        }
                    }
                    dialog.dismiss();
                    finished.set(true);
                }
            });
        }
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!finished.get()) {
                    dialog.dismiss();
                }
            }
        }, 1000);
    }

    /**
     * workaround for getting notch result
     */
    private AbsDialog createHiddenDialog(Activity activity) {
        AbsDialog.Builder b = new AbsDialog.Builder()
                .width(-1)
                .theme(Res.style("m4399.Operate.Theme.Dialog.Fullscreen"))
                .layout(Res.layout("m4399_ope_support_dialog_confirm_message"));
        final AbsDialog dialog = new AbsDialog(activity, b) {
            @Override
            protected void bindExtras() {
            }

            @Override
            protected void bindContent() {
            }
        };
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Alpha 0 keeps the probe dialog invisible while it is showing. Short-edge cutout mode
        // lets the window extend into the cutout, so its insets can report one.
        lp.alpha = 0;
        lp.layoutInDisplayCutoutMode = getCutoutMode();
        dialog.getWindow().setAttributes(lp);
        // Shown here, before measureNotch posts to the decor view, so the view is attached to a
        // window.
        dialog.show();
        return dialog;
    }

    /**
     * Only the first bounding rect counts. Portrait uses its horizontal extent and landscape its
     * vertical extent: a rect from (400,0) to (680,90) gives 280 in portrait and 90 in landscape.
     * An empty list reports OK with 0.
     */
    private void reportCutoutHeight(DisplayCutout displayCutout, AlListener<Integer> listener) {
        if (displayCutout != null) {
            List<Rect> rects = displayCutout.getBoundingRects();
            int width = 0;
            if (rects.size() > 0) {
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    width = rects.get(0).right - rects.get(0).left;
                } else {
                    width = rects.get(0).bottom - rects.get(0).top;
                }
            }
            listener.onFinished(new AlResult<>(AlResult.OK, width));
        } else {
            listener.onFinished(new AlResult<>(AlResult.BAD, 0));
        }
    }

    private int getCutoutMode() {
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
