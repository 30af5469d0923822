/*
 * Custom-drawn floating pill with two modes fixed at construction. Record mode shows a
 * once-per-second elapsed-time label with a run icon. Clip mode shows a spinning icon that turns
 * into a progress ring and a save animation after a save. build fills a ViewState shared with the
 * SuspensionWindow it returns, and onMeasure and onDraw read that state, so build must run first.
 * save turns a tap's x coordinate into an action code for the listener, and ObjectAnimators drive
 * the setters whose values the draw methods read.
 */
package cn.m4399.operate.video.record.sus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class SuspensionView extends View {
    private final boolean isClip;

    /**
     * Single-thread scheduler ticking once per second; startTimer replaces it, and finishRecording
     * shuts it down and sets it to null.
     */
    private ScheduledExecutorService timer;

    /**
     * Written by the animator-driven setters: progress runs 0 to 101, scale 0 to runBounds.bottom,
     * expand 0 up to padding and then -1, and rotation 0 to 360. lastRotation is the last angle
     * that caused a redraw.
     */
    private int progress;
    private float expand;
    private float scale;
    private float rotation;
    private float lastRotation;

    // Seconds elapsed since the timer was started.
    private int elapsedSeconds = 0;

    /**
     * finished swaps record mode to the stop icon and narrower width, and switches clip mode to
     * the save animation. submitted blocks repeated clip submits until startRotation clears it.
     */
    private boolean finished;
    private boolean submitted;

    private final Paint paint;

    private ObjectAnimator rotateAnimator;

    private ViewState state;

    SuspensionView(Context context, ViewState viewState, boolean isClip) {
        super(context);
        this.isClip = isClip;

        this.state = viewState;

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setColor(Color.WHITE);
    }

    /**
     * Three 1 s animators run one after another through setProgress, setScale and setExpand. The
     * ring fills to 101, a value drawProgress skips. The shape then grows left by
     * runBounds.bottom, from 36dp to 4dp (the padding). Finally the label swells by up to padding
     * and ends at -1.
     */
    private void playCloseAnimation() {
        state.assets.animators.playSequentially(
                ObjectAnimator.ofInt(this, "progress", 0, 101).setDuration(1000),
                ObjectAnimator.ofFloat(this, "scale", 0, state.dimens.runBounds.bottom)
                        .setDuration(1000),
                ObjectAnimator.ofFloat(this, "expand", 0, state.dimens.padding, -1)
                        .setDuration(1000)
        );
        state.assets.animators.start();
    }

    private void finishRecording() {
        // Setting finished and requesting layout lets onMeasure shrink the width from 74dp to
        // 68dp.
        finished = true;
        requestLayout();
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }

        JSONObject json = new JSONObject();
        try {
            // The duration is reported in milliseconds, so 30 ticks give 30000; the counter equals
            // the number of ticks run because it is incremented after each label update.
            json.put("duration", elapsedSeconds * 1000L);
            ClickEventReporter.reportEventWithExtend(76, String.valueOf(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears finished and the counter before a fresh timer starts, so the label restarts from zero
     * and the width returns to 74dp.
     */
    public void resetRecording() {
        finished = false;
        elapsedSeconds = 0;
        requestLayout();
        startTimer();
    }

    public void startRotation() {
        submitted = false;

        // The rotate property maps to setRotate and goes from 0 to 360 every 2 s at constant
        // speed. It repeats until setExpand(-1) or a clip-mode stop in save cancels it.
        rotateAnimator = ObjectAnimator.ofFloat(this, "rotate", 0, 360)
                .setDuration(2000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.start();
    }

    public void startTimer() {
        // Any previous timer is shut down first, so only one executor advances elapsedSeconds.
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }

        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // This runs on the executor thread, hence postInvalidate. The label is formatted
                // before the increment, so the first tick, at time 0, shows zero.
                state.assets.label = RecordContainer.getInstance().storage.formatDuration(
                        elapsedSeconds * 1000L);

                if (!finished) {
                    postInvalidate();
                }

                // True on the tick where the counter reads 900. The interrupt and finishRecording
                // are handed to RecordContainer.postDelayed with no delay instead of running on
                // the timer thread.
                if (elapsedSeconds == 15 * 60) {
                    RecordContainer.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SuspensionManager.getInstance().onFailed(SuspensionManager.ACTION_INTERRUPT, "");
                            finishRecording();
                        }
                    }, 0);
                }

                elapsedSeconds++;
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Background
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(Res.color("m4399_ope_record_rect_bg")));
        // Rounded rects with two corner radii need API 21, so no background is drawn below that.
        // The rect spans padding to width and height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(state.dimens.padding, state.dimens.padding,
                    state.dimens.width, state.dimens.height,
                    state.dimens.cornerRadius, state.dimens.cornerRadius, paint);
        }

        if (isClip) {
            state.assets.icons[2].draw(canvas);
            drawContent(canvas);
        } else {
            // Timer label
            int index = 0;
            if (finished) {
                state.assets.icons[2].draw(canvas);
                index = 1;
            } else {
                // Subtracting half of descent plus ascent (ascent is negative) centres the text on
                // (height + padding) / 2, the middle of the background.
                paint.getFontMetrics(state.assets.metrics);

                paint.setColor(Color.WHITE);
                paint.setTextSize(state.dimens.textSize);
                float offsetY = (state.assets.metrics.descent + state.assets.metrics.ascent) / 2;

                if (elapsedSeconds == 1) {
                    // Refresh display.
                    invalidate();
                }

                canvas.drawText(state.assets.label, Res.dip2px(26),
                        (state.dimens.height + state.dimens.padding >> 1) - offsetY, paint);

                // The run icon gets its bounds on every draw, from width - iconSize to width -
                // padding; icons[1] keeps the stopBounds that build set.
                state.assets.icons[0].setBounds(state.dimens.width - state
                                .dimens.iconSize,
                        ((state.dimens.height - state.dimens.iconSize) / 2) + state.dimens
                                .padding,
                        state.dimens.width - state.dimens.padding,
                        (state.dimens.height + state.dimens.iconSize) / 2);
            }
            // Icon
            state.assets.icons[index].draw(canvas);
        }
    }

    /**
     * The measured size is width plus padding by height plus padding: 78dp by 40dp while
     * recording, and 72dp by 40dp when finished or in clip mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Adjust size
        if (finished || isClip) {
            state.dimens.width = Res.dip2px(68);
        } else {
            state.dimens.width = Res.dip2px(74);
        }

        setMeasuredDimension(state.dimens.width + state.dimens.padding, state.dimens.height +
                state.dimens.padding);
    }

    public void setExpand(float expand) {
        this.expand = expand;
        // -1 is playCloseAnimation's final expand value; reaching it clears finished, so clip mode
        // returns to the spinning icon, and stops the rotation.
        if (expand == -1) {
            finished = false;
            rotateAnimator.cancel();
        }
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setRotate(float rotate) {
        rotation = rotate;
        // rotation always takes the new angle. A redraw happens only at angle 0, when the last
        // drawn angle is at or below 0 or at or above 335, or when the new angle is more than 20
        // degrees past it. With lastRotation 100, 115 does not redraw and 121 does.
        if (rotate == 0
                || lastRotation <= 0
                || lastRotation >= 335
                || lastRotation + 20 < rotate
                ) {
            lastRotation = rotate;
            invalidate();
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    private void drawSaveText(Canvas c) {
        // Nothing is drawn outside the expand phase, when expand is exactly 0 or the end value -1.
        if (this.expand == 0 || this.expand == -1) {
            return;
        }

        // Once expand is animating, a scale left at its end value is reset to 0, so
        // drawExpandCircle stops drawing the grown shape.
        if (scale == state.dimens.runBounds.bottom) {
            scale = 0;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Background
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(Res.color("m4399_color_primary")));
            // The primary-coloured rect grows outward by expand on every side, and the text size
            // grows by the same amount.
            c.drawRoundRect(
                    state.dimens.padding - expand,
                    state.dimens.padding - expand,
                    state.dimens.width + expand,
                    state.dimens.height + expand,
                    // Corner radius
                    state.dimens.cornerRadius, state.dimens.cornerRadius, paint
            );
        }

        // Content
        paint.setColor(Color.WHITE);
        paint.setTextSize(state.dimens.textSize + expand);
        paint.getFontMetrics(state.assets.metrics);
        float offsetY = (state.assets.metrics.descent + state.assets.metrics.ascent) / 2;
        String text = Res.getString(Res.string("m4399_record_suspension_dialog_anim_save"));
        // The x value is (width + padding) / 2, because + binds tighter than >>; with CENTER
        // alignment this centres the label.
        c.drawText(text, state.dimens.width + state.dimens.padding >> 1,
                (state.dimens.height + state.dimens.padding >> 1) - offsetY, paint);
    }

    private void drawRotateIcon(Canvas canvas) {
        // Rotates the bitmap about (centerX, centerX), half its width on both axes, then moves it
        // to the top-left of stopBounds.
        state.assets.matrix.setRotate(this.rotation, state.dimens.centerX, state.dimens.centerX);
        state.assets.matrix.postTranslate(state.dimens.stopBounds.left, state.dimens.stopBounds
                .top);
        canvas.drawBitmap(state.assets.bitmap, state.assets.matrix, null);
    }

    private void drawExpandCircle(Canvas c) {
        if (scale == 0) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(Res.color("m4399_color_primary")));
        // Draw expanding shape
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only the left edge moves: as scale rises, the shape widens leftward from
            // circleBounds.left.
            c.drawRoundRect(state.dimens.circleBounds.left - scale,
                    state.dimens.circleBounds.top,
                    state.dimens.circleBounds.right,
                    state.dimens.circleBounds.bottom,
                    state.dimens.cornerRadius, state.dimens.cornerRadius, paint
            );
        }
    }

    public void save(int x, AlListener<Void> listener) {
        if (submitted) {
            return;
        }

        RecordContainer recorder = RecordContainer.getInstance();
        // && binds tighter than ||. A record-mode tap before finishing always takes this branch;
        // otherwise only taps at or right of width / 2 do. All other taps report ACTION_STOP with
        // String.valueOf(isClip).
        if (!finished && !isClip || x >= state.dimens.width / 2) {
            if (isClip) {
                // A clip is submitted at most once, and only while not finished and while the
                // recorder state is 4.
                if (!finished && recorder.getState() == 4) {
                    listener.onFinished(new AlResult<>(SuspensionManager.ACTION_SHOW_CLIP, true,
                            recorder.storage.createVideoFile(false)));
                    finished = true;
                    submitted = true;
                    playCloseAnimation();
                }
            } else {
                // In record mode, state 4 stops the timer and reports the current label for the
                // save dialog; any other state reports ACTION_CANCEL.
                if (recorder.getState() == 4) {
                    finishRecording();
                    listener.onFinished(new AlResult<>(SuspensionManager.ACTION_CONFIRM_SAVE,
                            true, state.assets.label));
                } else {
                    listener.onFinished(new AlResult<>(SuspensionManager.ACTION_CANCEL, true, ""));
                }
            }
        } else {
            listener.onFinished(new AlResult<>(SuspensionManager.ACTION_STOP, true,
                    String.valueOf(isClip)));
            if (isClip) {
                rotateAnimator.cancel();
            }
        }
    }

    public SuspensionWindow build() {
        Context context = ProviderHub.getInstance().getActivity();

        // A new ViewState replaces the constructor's one, and this same object goes to the
        // SuspensionWindow. density is one sp in pixels, so text is 12sp and the percentage text
        // 9sp.
        state = new ViewState();
        state.dimens.density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                context.getResources().getDisplayMetrics());
        state.dimens.textSize = state.dimens.density * 12;
        paint.setTextSize(state.dimens.textSize);
        state.dimens.width = Res.dip2px(74);
        state.dimens.height = Res.dip2px(36);
        state.dimens.cornerRadius = Res.dip2px(24);
        state.dimens.iconSize = Res.dip2px(28);
        state.dimens.padding = Res.dip2px(4);
        state.dimens.runBounds = new Rect(Res.dip2px(10), Res.dip2px(8), Res.dip2px(34), Res
                .dip2px(32));
        state.dimens.stopBounds = new Rect(Res.dip2px(40), Res.dip2px(8), Res.dip2px(64), Res
                .dip2px(32));
        state.dimens.circleBounds = new RectF(new Rect(Res.dip2px(36), Res.dip2px(4), Res
                .dip2px(68), Res.dip2px(36)));

        // Initialize assets for drawing.
        Drawable[] icons = new Drawable[]{
                Res.getDrawable(Res.drawable("m4399_record_sus_edit_run")),
                Res.getDrawable(Res.drawable("m4399_record_sus_edit_stop")),
                Res.getDrawable(Res.drawable("m4399_record_sus_menu_more"))
        };
        state.assets.icons = icons;
        state.assets.icons[1].setBounds(state.dimens.stopBounds);
        state.assets.icons[2].setBounds(state.dimens.runBounds);
        state.assets.bitmap = BitmapFactory.decodeResource(getResources(), Res.drawable
                ("m4399_record_sus_edit"));
        // Half the bitmap width, used as the rotation pivot in drawRotateIcon.
        state.dimens.centerX = state.assets.bitmap.getWidth() / 2;

        return new SuspensionWindow(context, state, isClip);
    }

    private void drawContent(Canvas c) {
        // Once finished, the ring, the growing shape and the label are drawn in that order; each
        // one skips itself outside its own animation phase.
        if (finished) {
            drawProgress(c);
            drawExpandCircle(c);
            drawSaveText(c);
        } else {
            drawRotateIcon(c);
        }
    }

    private void drawProgress(Canvas c) {
        // 0 and 101 are the animator's start and end values, so the ring shows only while it
        // fills.
        if (progress != 0 && progress != 101) {
            // Draw inner solid circle and outer ring in turn.
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth((float) Res.dip2px(2));
            paint.setColor(getResources().getColor(Res.color("m4399_color_primary")));

            // Draw inner circle.
            float radius = (int) ((state.dimens.circleBounds.right - state.dimens.circleBounds
                    .left) / 2.0f);
            c.drawCircle(state.dimens.circleBounds.left + radius,
                    state.dimens.height + state.dimens.padding >> 1, radius, paint);

            // Draw outer ring.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(Res.color("m4399_ope_color_ffffff")));
            // The arc starts at 90 degrees, the bottom, and sweeps 3.6 degrees per percent:
            // progress 50 draws 180 degrees.
            c.drawArc(state.dimens.circleBounds, 90.0f, 360.0f * progress / 100, false, paint);

            // Draw percentage text.
            String text = (progress * 100 / 100) + "%";
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0.0f);
            paint.setTextSize(9 * state.dimens.density);
            paint.getFontMetrics(state.assets.metrics);
            float offsetY = (state.assets.metrics.descent + state.assets.metrics.ascent) / 2;
            c.drawText(text, state.dimens.circleBounds.left + radius, state.dimens.circleBounds
                    .top + radius - offsetY, paint);
        }
    }

    /**
     * Sizes and drawing objects shared by this view and its SuspensionWindow. build fills them,
     * and metrics, matrix and animators are reused rather than recreated per draw.
     */
    static class ViewState {

        final Dimens dimens = new Dimens();
        final Assets assets = new Assets();

        static class Assets {
            String label;
            Drawable[] icons;
            Bitmap bitmap;
            Paint.FontMetrics metrics;
            Matrix matrix;
            AnimatorSet animators;

            Assets() {
                this.metrics = new Paint.FontMetrics();
                this.matrix = new Matrix();
                this.animators = new AnimatorSet();
            }
        }

        static class Dimens {
            float density;
            int width;
            int height;
            int cornerRadius;
            int iconSize;
            int padding;
            int centerX;
            Rect runBounds;
            Rect stopBounds;
            float textSize;
            RectF circleBounds;
        }
    }
}
