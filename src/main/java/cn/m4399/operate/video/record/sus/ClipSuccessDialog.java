/*
 * A top-anchored dialog confirming a clip. It closes itself after 3 s unless the user scrolled it,
 * and any dismissal prepares the recorder again when its state is neither 2 nor 6. Counting from
 * the showDelayed call, it appears after 3 s and auto-closes about 3 s after its content is bound.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.video.record.container.RecordContainer;

class ClipSuccessDialog extends AbsDialog {
    private boolean scrolled;
    private GestureDetector gestureDetector;

    ClipSuccessDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity,
                // Size
                builder.layout(Res.layout("m4399_record_sus_bubble_clip_success"))
                        .width(Res.dimen("m4399_ope_record_dialog_width_big_elevation"))

                        // Position and animation
                        .transition(Res.style("m4399.Operate.Anim.Record.ClipSuccess"))
                        .theme(Res.style("m4399.Operate.Theme.Dialog.Translucent.ClipSuccess"))
        );
        setOwnerActivity(activity);
    }

    @Override
    public void dismiss() {
        // Restore the recorder unless its state is 2 or 6.
        int state = RecordContainer.getInstance().getState();
        if (state != 2 && state != 6) {
            RecordContainer.getInstance().prepareRecording(getOwnerActivity());
        }
        super.dismiss();
    }

    @Override
    protected void bindContent() {
        applyWidth();

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The y offset is 20dp from the top. In portrait on a notched screen the status bar height
        // is added, so with dip2px(20) = 60px and a 72px status bar, y becomes 132px.
        if (OperateCenter.getInstance().getConfig().isPortrait() && NotchAdapter.getNotchHeight() != 0) {
            params.y = Res.dip2px(20) + NotchAdapter.getStatusBarHeight((Context) getOwnerActivity());
        } else {
            params.y = Res.dip2px(20);
        }
        window.setAttributes(params);
        // With TOP gravity, params.y is the offset from the top edge of the screen.
        window.setGravity(Gravity.TOP);
    }

    @Override
    protected void bindExtras() {
        findViewById(Res.id("m4399_record_clip_success_ll")).setElevation(Res.dip2px(4));

        // Checking scrolled stops this callback from dismissing a dialog that a scroll already
        // closed, which would run prepareRecording a second time.
        RecordContainer.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Determine whether this dialog should be auto dismissed.
                if (!scrolled) {
                    dismiss();
                }
            }
        }, 3000);

        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                // Any scroll closes the dialog at once and sets scrolled, so the pending 3 s
                // callback does nothing.
                dismiss();
                scrolled = true;
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are forwarded so that scrolls reach the detector. Returning false reports the
        // event as not handled by this dialog.
        gestureDetector.onTouchEvent(ev);
        return false;
    }

    /**
     * The dialog is shown 3 s later, unless the activity is finishing or gone by then.
     */
    static void showDelayed(final Activity a) {
        RecordContainer.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!AlChecker.isActivityValid(a)) {
                    return;
                }
                ClipSuccessDialog clipSuccessDialog = new ClipSuccessDialog(a,
                        new AbsDialog.Builder());
                clipSuccessDialog.show();
            }
        }, 3000);
    }
}
