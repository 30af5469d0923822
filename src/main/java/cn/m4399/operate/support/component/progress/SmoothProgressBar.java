/*
 * Draws a filled bar whose width follows a progress value from 0 to 100. changeProgress either
 * jumps to the new value or runs a 300 ms animator from the value last shown. Both paths end in
 * show, which stores the value, hides the view at 100 or more and asks for a redraw.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.support.Res;

/**
 * A thin horizontal page-load bar in the progress colour; it hides itself on reaching 100 and
 * shows again when a new load starts.
 */
public class SmoothProgressBar extends View {
    private static final int MAX = 100;
    private static final long ANIMATION_MS = 300;
    private final Paint paint = new Paint();
    private ValueAnimator animator;
    private float shown;

    public SmoothProgressBar(Context context) {
        this(context, null);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Res.getColor(Res.color("m4399_color_progress")));
    }

    /**
     * @param smooth animates from the progress shown to the new one instead of jumping there.
     */
    public void changeProgress(int progress, boolean smooth) {
        // A running animation is cancelled first so two animators never write shown at once.
        if (animator != null) {
            animator.cancel();
        }
        // A new load below 100 on a hidden bar starts again from an empty bar; a value of 100 or
        // more while hidden keeps the bar hidden.
        if (progress < MAX && getVisibility() != VISIBLE) {
            shown = 0;
            setVisibility(VISIBLE);
        }
        if (!smooth) {
            show(progress);
            return;
        }
        animator = ValueAnimator.ofFloat(shown, progress).setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                show((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void show(float progress) {
        shown = progress;
        if (progress >= MAX) {
            setVisibility(GONE);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a width of 1080 px with shown at 25 fills 270 px.
        canvas.drawRect(0, 0, getWidth() * shown / MAX, getHeight(), paint);
    }
}
