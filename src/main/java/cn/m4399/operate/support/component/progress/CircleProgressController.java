/*
 * Puts a self-animating arc drawable into an image view. apply builds a new CircleDrawable on each
 * call, sets it as the view's image and starts it. The drawable then reschedules its own run every
 * 16 ms and turns the arc 10 degrees per frame, so a full turn takes 36 frames, about 576 ms. stop
 * only swaps the image for null and does not call the drawable's own stop.
 */
package cn.m4399.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import cn.m4399.operate.support.Res;

/**
 * Shows a spinning arc in an image view. Clearing the view's drawable stops it.
 */
public class CircleProgressController {

    /**
     * A thick arc in the progress colour.
     */
    public static void apply(ImageView view) {
        // The colour is looked up by resource name; without an app context both lookups give 0,
        // which paints a fully transparent arc.
        apply(view, Res.getColor(Res.color("m4399_color_progress")), 0);
    }

    /**
     * @param style 0 draws a thick arc, 1 a thin one.
     */
    public static void apply(ImageView view, int color, int style) {
        if (view != null) {
            final CircleDrawable drawable = new CircleDrawable(color, style);
            view.setImageDrawable(drawable);
            drawable.start();
        }
    }

    public static void stop(ImageView view) {
        if (view != null) {
            view.setImageDrawable(null);
        }
    }

    private static class CircleDrawable extends Drawable implements Animatable, Runnable {
        private static final long FRAME_MS = 16;
        private static final float DEGREES_PER_FRAME = 10;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private final int style;
        /**
         * 24 dp in pixels, fixed when the drawable is made and reported as its intrinsic size, for
         * example 48 px at density 2.0.
         */
        private final int size = Res.dip2px(24);
        private float angle;
        private boolean running;

        CircleDrawable(int color, int style) {
            this.style = style;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            final Rect bounds = getBounds();
            final float side = Math.min(bounds.width(), bounds.height());
            // Any style other than 1 draws the thick arc.
            final float stroke = side / (style == 1 ? 16 : 8);
            // Taking off the stroke keeps its outer edge inside the bounds: a 48 px square with
            // the thick style gives stroke 6 and radius 21, so the edge reaches 21 + 3 = 24 px
            // from the centre.
            final float radius = (side - stroke) / 2;
            paint.setStrokeWidth(stroke);
            oval.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
                    bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
            canvas.drawArc(oval, angle, 270, false, paint);
        }

        @Override
        public void run() {
            angle = (angle + DEGREES_PER_FRAME) % 360;
            invalidateSelf();
            // Reschedules only while running, so stop() ends the chain; scheduling goes through
            // the drawable's callback, normally the view that shows it.
            if (running) {
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
            }
        }

        @Override
        public void start() {
            // The guard keeps a second start from scheduling a second chain that would double the
            // speed.
            if (!running) {
                running = true;
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
            }
        }

        @Override
        public void stop() {
            running = false;
            unscheduleSelf(this);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
