/*
 * Draws a rounded slider track with a bitmap thumb that the user drags sideways, and reports the
 * position through SeekListener in the units set by setMax. Callers call setMax first and then
 * setProgress; the first nonzero position fixes blockLeft, which is the start of the filled region
 * and the spot where the hint text shows. Touch handling moves progressX and invalidates. onDraw
 * paints fill, border, track, hint and thumb from progressX and state. animateTo moves progressX
 * with a 300 ms ValueAnimator, and while it runs the alternate colors and the fail thumb are
 * drawn.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.Res;

/**
 * 滑块
 */
public class BlockSeekBar extends View {
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    // 进度球X坐标
    private int progressX = 0;
    // 首次设置的进度，作为进度条左侧起点
    private int blockLeft;
    // 进度条颜色
    private final int colorProgress;
    // 白色部分颜色
    private final int colorTrack;
    // 白色部分 - 文字颜色
    private final int colorTipText;
    // 进度条描边颜色
    private final int colorBorder;
    private final int thumbRadius;
    // 提示信息
    private final String tipText;
    private final int strokeWidth;
    private final int cornerRadius;
    /**
     * Fill and border colors used while state is STATE_ANIMATING, in place of colorProgress and
     * colorBorder.
     */
    private final int colorProgressAlt;
    private final int colorBorderAlt;
    // 拖拽的最左边
    private final int sidePadding;
    private final Bitmap thumbSuccessBitmap;
    private final Bitmap thumbFailBitmap;
    private final Bitmap thumbBitmap;
    private SeekListener listener;

    private boolean touchable = true;
    /**
     * STATE_PRESSED is set on a thumb press, but onDraw renders it the same as STATE_IDLE; the
     * animator listeners switch between ANIMATING and IDLE, and showSuccess sets SUCCESS.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PRESSED = 1;
    private static final int STATE_ANIMATING = 2;
    private static final int STATE_SUCCESS = 3;
    private int state = STATE_IDLE;
    private final ValueAnimator animator = ValueAnimator.ofInt();
    private final int thumbWidth;
    private final int layoutHeight;
    /**
     * Pixel width read from the layout_width attribute; onDraw uses it for the track end and for
     * centering the hint, not getWidth().
     */
    private int layoutWidth;
    // 数值转化为像素
    private float unitsPerPixel = 1;
    // 是否滑动
    private boolean dragging = false;

    /**
     * Cancel the animator so its update listener stops writing progressX and invalidating once the
     * view is detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @SuppressLint("NewApi")
    public BlockSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (density * 3);
        sidePadding = padding;

        TypedArray resAttrs = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width, //
                android.R.attr.layout_height,//
        });
        // Width and height come from the XML attributes, with -1 when an attribute is absent;
        // thumbRadius, the thumb bitmaps and setMax's scale are all derived from them.
        layoutWidth = resAttrs.getDimensionPixelSize(0, -0x1);
        layoutHeight = resAttrs.getDimensionPixelSize(1, -0x1);
        resAttrs.recycle();
        colorProgress = Color.parseColor("#DFF6ED");
        colorProgressAlt = Color.parseColor("#FFDEDA");
        colorTrack = Color.parseColor("#F5F5F5");
        colorTipText = Color.parseColor("#42000000");
        colorBorder = Color.parseColor("#27c089");
        colorBorderAlt = Color.parseColor("#FF5B45");
        thumbWidth = (int) (9 * density);

        tipText = context.getString(Res.string("m4399_ope_verify_seek_tip"));

        // 圆角效果
        strokeWidth = Res.dip2px(1);
        cornerRadius = Res.dip2px(4);

        // 获取滑块图片
        Drawable thumbDrawable = ContextCompat.getDrawable(context,
                Res.drawable("m4399_ope_block_captcha_bar_start"));
        Drawable thumbDrawableSuccess = ContextCompat.getDrawable(context,
                Res.drawable("m4399_ope_block_captcha_bar_success"));
        Drawable thumbDrawableFail = ContextCompat.getDrawable(context,
                Res.drawable("m4399_ope_block_captcha_bar_fail"));

        // Example: a layout_height of 40 px gives thumbRadius 20 and 40 × 40 thumb bitmaps.
        thumbRadius = layoutHeight / 0x2;
        int imageWidth = thumbRadius * 0x2;
        int imageHeight = thumbRadius * 0x2;
        thumbBitmap = createThumb(thumbDrawable, imageWidth, imageHeight);

        // When a success or fail drawable lookup yields null, the default thumb is reused, so
        // every state still has a bitmap to draw.
        if (thumbDrawableSuccess == null) {
            thumbSuccessBitmap = thumbBitmap;
        } else {
            thumbSuccessBitmap = createThumb(thumbDrawableSuccess, imageWidth, imageHeight);
        }
        if (thumbDrawableFail == null) {
            thumbFailBitmap = thumbBitmap;
        } else {
            thumbFailBitmap = createThumb(thumbDrawableFail, imageWidth, imageHeight);
        }
        float spSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 1, this.getResources().getDisplayMetrics());
        bgPaint.setStrokeWidth(thumbWidth * 4);
        bgPaint.setTextSize(spSize * 12);
        bgPaint.setTextAlign(Paint.Align.CENTER);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Each frame copies the animated int straight into progressX as a pixel position; state is
        // forced to ANIMATING here as well as in onAnimationStart.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                state = STATE_ANIMATING;
                progressX = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                state = STATE_IDLE;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                state = STATE_ANIMATING;
            }
        });
        animator.setDuration(300);
    }

    @SuppressWarnings("unused")
    public BlockSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0x0);
    }

    /**
     * Renders the drawable at the given size into a new ARGB_8888 bitmap, so onDraw can draw it
     * each frame without rescaling.
     */
    private static Bitmap createThumb(Drawable drawable, int imageWidth, int imageHeight) {
        Bitmap thumb = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0x0, 0x0, imageWidth, imageHeight);
        Canvas canvas = new Canvas(thumb);
        drawable.draw(canvas);
        return thumb;
    }

    /**
     * Painting order matters: the fill and border go first, then the track over the part right of
     * the thumb, then the hint, and the thumb on top. All x values are relative to the canvas
     * shifted by sidePadding.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int padding = getHeight() / 2;
        canvas.save();
        canvas.translate(sidePadding, 0);

        // fill center
        if (state == STATE_ANIMATING) {
            bgPaint.setColor(colorProgressAlt);
        } else {
            bgPaint.setColor(colorProgress);
        }
        bgPaint.setStyle(Paint.Style.FILL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The filled region runs from blockLeft to progressX + 2 × blockLeft; with blockLeft
            // 12 and progressX 100 it covers x 12 to 124 in the shifted canvas.
            canvas.drawRoundRect(blockLeft, 0,
                    progressX + blockLeft * 2, getHeight(), cornerRadius, cornerRadius, bgPaint);
        } else {
            canvas.drawRect(blockLeft, 0,
                    progressX + blockLeft * 2, getHeight(), bgPaint);
        }
        // draw border
        bgPaint.setStyle(Paint.Style.STROKE);
        if (state == STATE_ANIMATING) {
            bgPaint.setColor(colorBorderAlt);
        } else {
            bgPaint.setColor(colorBorder);
        }
        bgPaint.setStrokeWidth(strokeWidth);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(
                    blockLeft, // left
                    strokeWidth, // top
                    progressX + blockLeft * 2, // right
                    getHeight() - strokeWidth, // bottom
                    cornerRadius, cornerRadius, bgPaint);
        } else {
            canvas.drawRect(blockLeft, 0,
                    progressX + blockLeft * 2, getHeight(), bgPaint);
        }

        // draw track
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(colorTrack);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(progressX + blockLeft, 0, layoutWidth - thumbWidth,
                    getHeight(), cornerRadius, cornerRadius, bgPaint);
        } else {
            canvas.drawRect(progressX + blockLeft, 0, layoutWidth - thumbWidth, getHeight(), bgPaint);
        }

        // draw hint text center, when thumb on the most left.
        if (progressX == blockLeft) {
            bgPaint.setColor(colorTipText);
            Paint.FontMetrics fm = bgPaint.getFontMetrics();
            // Baseline = half height − (top + bottom) / 2 centers the glyph box vertically; with
            // height 40, top −12 and bottom 3 it is 20 + 6 − 1.5, truncated to 24.
            int baseline = (int) ((getHeight() >> 1) - fm.top / 2 - fm.bottom / 2);
            canvas.drawText(tipText, layoutWidth >> 1, baseline, bgPaint);
        }

        // draw progress thumb.
        Bitmap bm = thumbBitmap;
        if (state == STATE_ANIMATING) {
            bm = thumbFailBitmap;
        } else if (state == STATE_SUCCESS) {
            bm = thumbSuccessBitmap;
        }
        canvas.drawBitmap(bm, progressX, padding - thumbRadius, null);
        canvas.restore();
    }

    @SuppressWarnings("DuplicateBranchesInSwitch")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            return false;
        }
        // 获取当前点XY坐标
        int xDown = (int) event.getX();
        int yDown = (int) event.getY();
        int mWidth = getWidth();
        int mHeight = getHeight() / 0x2;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A drag starts only if the press lands strictly inside the thumb's square: x
                // between progressX + sidePadding and that plus 2 × thumbRadius, and y within
                // thumbRadius of mid-height.
                if (xDown > progressX + sidePadding
                        && xDown < progressX + thumbRadius * 2 + sidePadding) {
                    if (yDown > mHeight - thumbRadius && yDown < mHeight + thumbRadius) {
                        dragging = true;
                        state = STATE_PRESSED;
                        if (listener != null) {
                            listener.onPress();
                        }
                    }
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    // Moves that would put the thumb center closer than thumbRadius + sidePadding
                    // to either edge are ignored, not clamped, so the thumb stays where the last
                    // in-range move left it.
                    if (xDown >= thumbRadius + sidePadding
                            && xDown <= mWidth - thumbRadius - sidePadding) {
                        // The finger marks the thumb center: with thumbRadius 20 and sidePadding
                        // 3, x = 123 gives progressX 100.
                        progressX = xDown - thumbRadius - sidePadding;
                        if (listener != null) {
                            // Listeners get progressX converted back to setMax units; with
                            // unitsPerPixel 2, progressX 100 reports 200.
                            listener.onProgressChanged((int) (progressX * unitsPerPixel));
                        }
                        invalidate();
                    }
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    if (listener != null) {
                        listener.onRelease();
                    }
                }
                // dragging is cleared on every up, and onRelease fires only when a drag had
                // started on the thumb.
                dragging = false;
                performClick();
            }
            break;
        }

        // Consuming every event while touchable keeps the MOVE and UP events of the gesture coming
        // to this view; when not touchable the whole gesture is declined.
        return true;
    }

    @SuppressWarnings("RedundantOverride")
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setListener(SeekListener listener) {
        this.listener = listener;
    }

    /**
     * unitsPerPixel = max / (layoutWidth − layoutHeight); for max 520 on a bar 300 px wide and 40
     * px tall it is 520 / 260 = 2. Call it before setProgress, which divides by this value.
     */
    public void setMax(int max) {
        unitsPerPixel = max / (float) (layoutWidth - layoutHeight);
    }

    public void setProgress(int progress) {
        progressX = (int) (progress / unitsPerPixel);
        // blockLeft is taken from the first call that yields a nonzero progressX and does not
        // change after that; later calls, including jumpTo(0), leave it alone.
        if (blockLeft == 0) {
            blockLeft = progressX;
        }
        invalidate();
    }

    /**
     * The argument is the end pixel position: it goes to the animator as is, without the
     * unitsPerPixel division that setProgress applies. Cancelling first makes the new animation
     * start from the current progressX.
     */
    public void animateTo(int from) {
        animator.cancel();
        animator.setIntValues(progressX, from);
        animator.start();
    }

    public void jumpTo(int from) {
        animator.cancel();
        setProgress(from);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * Only swaps the thumb bitmap; a later press or animation overwrites STATE_SUCCESS.
     */
    public void showSuccess() {
        state = STATE_SUCCESS;
        invalidate();
    }

    /**
     * Callbacks from onTouchEvent: onPress when a drag begins on the thumb, onProgressChanged on
     * each accepted move, and onRelease when a drag ends.
     */
    public interface SeekListener {
        void onProgressChanged(int progress);

        void onRelease();

        void onPress();
    }
}
