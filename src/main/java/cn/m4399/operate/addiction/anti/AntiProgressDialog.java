/*
 * Shows a progress dialog for a PopupModel, dims the window by its transparency and shows the
 * floating button. When lastSeen is nonzero, it also runs a TimeMachine task that reports
 * AlResult.OK to the listener once. dismiss() defers closing by 800 ms and releases the timer
 * first.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.PopupModel;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;

class AntiProgressDialog extends ProgressDialog {
    private final PopupModel request;

    private ImageView iconView;
    private TimeMachine timer;
    private TimeMachine.TimeTask timerCallback;

    AntiProgressDialog(Activity activity, PopupModel request,
                       final AlListener<Void> listener) {
        super(activity, request.content);

        this.request = request;

        startTimer(listener);
    }

    private void releaseTimer() {
        // Acts only when both fields are set; nulling them makes later calls, from dismiss and
        // from the tick, do nothing.
        if (timer != null && timerCallback != null) {
            timer.stop();
            timer.removeTask(timerCallback);
            timer = null;
            timerCallback = null;
        }
    }

    @Override
    public void dismiss() {
        // new Handler() binds to the calling thread's Looper, so dismiss must be called on a
        // thread that has one; the 800 ms delay keeps the dialog on screen briefly before it
        // closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseTimer();
                AntiProgressDialog.super.dismiss();
            }
        }, 800);
    }

    @Override
    protected void bindExtras() {
        iconView = findViewById(Res.id("m4399_id_iv_cpb"));

        // request.transparency becomes the window's dimAmount.
        setDimAmount(request.transparency);
        ProviderHub.getInstance().getFabController().showFab(FabController.ShowSource.ANTI);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each touch goes to the floating button controller before default dialog handling.
        ProviderHub.getInstance().getFabController().onTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the progress color to the icon on every focus change.
        CircleProgressController.apply(iconView, Res.getColor(Res.color("m4399_color_progress")), 0);
    }

    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = amount;

        // setAttributes is what makes the window apply the new dim amount.
        window.setAttributes(params);
    }

    private void startTimer(final AlListener<Void> listener) {
        // With a lastSeen of 0 no timer starts and the listener is never called; an existing timer
        // is not replaced.
        if (timer != null || request.lastSeen == 0) {
            return;
        }

        timer = new TimeMachine(1);
        timerCallback = new TimeMachine.TimeTask(request.lastSeen) {
            @Override
            public void onTick(boolean finished, long rest, long passed, long total) {
                // The listener fires once, after elapsed time reaches threshold. releaseTimer()
                // runs first, so later ticks cannot notify it again.
                if (passed < threshold) {
                    return;
                }

                releaseTimer();
                listener.onFinished(AlResult.OK);
            }
        };

        timer.addTask(timerCallback);
        timer.start();
    }
}
