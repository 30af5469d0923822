/*
 * Builds a banner with chained setters. show wraps the content in a vertical layout, optionally
 * adds a footer of two text buttons, and opens it in a PopupWindow over the decor view of the
 * activity ProviderHub returns. A main-looper Handler runs the delayed close and the countdown,
 * and dismiss cancels both, drops the banner from the static SHOWING list and closes the window.
 * Setters called after show rebind the buttons at once.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner floating over the current activity, with an optional footer: a negative button that
 * may count down to closing the banner, and a positive action.
 */
public class BannerNotification {
    /**
     * Every banner between show and dismiss; it is shared by all instances so that dismissAll can
     * close banners it did not create.
     */
    private static final List<BannerNotification> SHOWING = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View content;
    private int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private int windowAnimations;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int offsetX;

    private String negativeText;
    private long countdownMillis;
    private CharSequence positiveText;
    private View.OnClickListener positiveListener;

    private PopupWindow window;
    private TextView negativeView;
    private TextView positiveView;

    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    /**
     * Posted by show, then every second: each run relabels the button and takes 1000 ms off. With
     * 2500 ms the label reads 3s, then 2s (1500), then 1s (500), and the next run finds -500 and
     * closes the banner.
     */
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdownMillis <= 0) {
                dismiss();
                return;
            }
            bindNegative();
            countdownMillis -= 1000;
            handler.postDelayed(this, 1000);
        }
    };

    public static BannerNotification create() {
        return new BannerNotification();
    }

    public BannerNotification setView(View content) {
        this.content = content;
        return this;
    }

    public BannerNotification setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public BannerNotification setWindowAnimations(int windowAnimations) {
        this.windowAnimations = windowAnimations;
        return this;
    }

    public BannerNotification setWidth(int width) {
        this.width = width;
        return this;
    }

    public BannerNotification setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    /**
     * @param text   The negative button's label; it closes the banner.
     * @param millis Time after which the banner closes by itself, counted down on the button; 0
     *               for none.
     */
    public BannerNotification setNegativeCountdown(String text, long millis) {
        this.negativeText = text;
        this.countdownMillis = millis;
        bindNegative();
        return this;
    }

    public BannerNotification setPositiveAction(CharSequence text, View.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        bindPositive();
        return this;
    }

    /**
     * @param withFooter Whether the negative and positive buttons are shown under the content.
     */
    public BannerNotification show(boolean withFooter) {
        Activity activity = ProviderHub.getInstance().getActivity();
        // Without content or a valid activity nothing is shown, and the builder is returned so
        // chained calls still work.
        if (null == content || !AlChecker.isActivityValid(activity)) {
            return this;
        }

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // A view can have only one parent, so content still attached, for instance by an earlier
        // show, is detached first.
        if (null != content.getParent()) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        root.addView(content);
        // Without the footer the button views stay null unless an earlier show made them, so the
        // bind methods do nothing and a countdown only closes the banner.
        if (withFooter) {
            LinearLayout footer = new LinearLayout(activity);
            footer.setGravity(Gravity.END);
            negativeView = new TextView(activity);
            positiveView = new TextView(activity);
            // 8 dp in pixels: at density 2.0 this is 16.
            int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
            negativeView.setPadding(padding, padding, padding, padding);
            positiveView.setPadding(padding, padding, padding, padding);
            negativeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            footer.addView(negativeView);
            footer.addView(positiveView);
            root.addView(footer);
        }

        window = new PopupWindow(root, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (windowAnimations != 0) {
            window.setAnimationStyle(windowAnimations);
        }
        // The y offset is always 0; offsetX shifts the window from the chosen gravity.
        window.showAtLocation(activity.getWindow().getDecorView(), gravity, offsetX, 0);
        SHOWING.add(this);

        // Fills the buttons just created with text and listeners set before show.
        bindNegative();
        bindPositive();
        if (countdownMillis > 0) {
            handler.post(countdownTask);
        }
        return this;
    }

    /**
     * Shows the banner without buttons and closes it after the given time.
     */
    public BannerNotification dismissAfter(int millis) {
        show(false);
        dismissDelayed(millis);
        return this;
    }

    public void dismissDelayed(int millis) {
        // A new delay replaces any pending close instead of adding a second one.
        handler.removeCallbacks(dismissTask);
        handler.postDelayed(dismissTask, millis);
    }

    public void dismiss() {
        handler.removeCallbacks(dismissTask);
        handler.removeCallbacks(countdownTask);
        // A second call finds window null and only repeats these removals.
        SHOWING.remove(this);
        if (null != window && window.isShowing()) {
            try {
                window.dismiss();
            } catch (RuntimeException e) {
                // The activity's window is already gone.
            }
        }
        window = null;
    }

    /**
     * Closes every banner that is showing, this one included.
     */
    public void dismissAll() {
        // Iterates over a copy because each dismiss removes from SHOWING; the last call covers
        // this banner even if it was never shown.
        for (BannerNotification banner : new ArrayList<>(SHOWING)) {
            banner.dismiss();
        }
        dismiss();
    }

    private void bindNegative() {
        if (null == negativeView) {
            return;
        }
        negativeView.setVisibility(TextUtils.isEmpty(negativeText) ? View.GONE : View.VISIBLE);
        // Seconds are rounded up: 1001 ms shows 2s, exactly 1000 ms shows 1s.
        negativeView.setText(countdownMillis > 0
                ? negativeText + " (" + (countdownMillis + 999) / 1000 + "s)" : negativeText);
    }

    private void bindPositive() {
        if (null == positiveView) {
            return;
        }
        positiveView.setVisibility(TextUtils.isEmpty(positiveText) ? View.GONE : View.VISIBLE);
        positiveView.setText(positiveText);
        positiveView.setOnClickListener(positiveListener);
    }
}
