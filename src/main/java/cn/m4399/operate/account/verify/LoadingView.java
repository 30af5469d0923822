/*
 * An image view that spins about its centre, one turn every 800 ms without end, from startLoading
 * until stopLoading clears the animation.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Refresh button of the captcha layouts; it spins while a captcha loads.
 */
public class LoadingView extends ImageView {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
        Animation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(800);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        // Each call sets a new animation in place of the running one. The linear interpolator
        // keeps the spin at an even speed.
        startAnimation(rotate);
    }

    public void stopLoading() {
        clearAnimation();
    }
}
