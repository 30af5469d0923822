package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.support.Res;

/**
 * Slider captcha image: the background, and the piece drawn at the slid offset. Its size comes from
 * the layout, so it is known before the first layout pass.
 */
public class BlockContainer extends View {
    private final int width;
    private final int height;
    private Bitmap background;
    private Bitmap piece;
    private int blockSize;
    private int offset;

    public BlockContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        // getLayoutDimension gives a negative value for match_parent or wrap_content and 0 when
        // unset, so only a fixed size passes w > 0.
        int w = a.getLayoutDimension(0, 0);
        int h = a.getLayoutDimension(1, 0);
        a.recycle();
        // Without fixed sizes the image spans the screen less 16dp each side, at 3:2.
        width = w > 0 ? w : Res.screenWidth() - Res.dip2px(32);
        // For example, a 984px width gives a 656px height.
        height = h > 0 ? h : width * 2 / 3;
    }

    public int getW() {
        return width;
    }

    public int getH() {
        return height;
    }

    /**
     * Set this before sliding. While it is 0, the offset may reach the full width.
     */
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    /**
     * Kept between 0 and the width less one block.
     */
    public void setOffset(int offset) {
        // For example, with width 600 and block 100, an offset of 650 becomes 500 and -10 becomes
        // 0.
        this.offset = Math.max(0, Math.min(offset, width - blockSize));
        invalidate();
    }

    public int getOffset() {
        return offset;
    }

    public void setBlocks(CaptchaModel captcha) {
        background = captcha.bgImage;
        piece = captcha.pieceImage;
        // The offset is set directly without clamping, so every new captcha starts at the left
        // edge.
        offset = 0;
        invalidate();
    }

    /**
     * Slides the piece back to the start, then tells the listener.
     */
    public void reset(final OnResetListener listener) {
        // This animates from the current offset to 0 over 300ms. onFinish also runs when the
        // animation is cancelled, since onAnimationEnd follows a cancel.
        ValueAnimator animator = ValueAnimator.ofInt(offset, 0).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored; the size is always the one worked out in the
        // constructor.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (background != null) {
            // Both bitmaps are drawn at their own size, unscaled, from the top edge.
            canvas.drawBitmap(background, 0, 0, null);
        }
        if (piece != null) {
            canvas.drawBitmap(piece, offset, 0, null);
        }
    }

    public interface OnResetListener {
        void onFinish();
    }
}
