/*
 * LinearLayout that rounds its top corners, with a larger radius in portrait than in landscape. On
 * Lollipop and later it clips through a rounded outline whose unwanted corners lie outside the
 * view. Older versions clip the canvas to a path built from the per-corner radii and the size
 * recorded in onMeasure. setOutlineDisabled turns the clipping off.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.Res;

public class CornerLinearLayout extends LinearLayout {
    private int viewWidth;
    private int viewHeight;
    /**
     * Eight values, an x/y radius pair for each corner in the order top-left, top-right,
     * bottom-right, bottom-left, as Path.addRoundRect expects.
     */
    private final float[] cornerRadii = {0, 0, 0, 0, 0, 0, 0, 0};
    private final boolean isPortrait;
    private final int cornerRadius;
    private boolean outlineDisabled;


    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        // Example: at a density of 2.0, portrait gives 12dp, which is 24px, and landscape gives
        // 4dp, which is 8px.
        cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                isPortrait ? 12 : 4,
                Res.resource().getDisplayMetrics());
        // Portrait rounds both top corners; landscape rounds only the top-right one.
        setRadii(isPortrait ? cornerRadius : 0, cornerRadius, 0, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!outlineDisabled) {
            // The outline provider is installed on each draw while clipping is enabled; once
            // setOutlineDisabled(true) is called it is no longer installed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // In landscape the outline starts cornerRadius pixels left of the view, so
                        // its top-left curve falls outside the view. The extra cornerRadius at the
                        // bottom pushes both bottom curves out, leaving only the top corners
                        // rounded.
                        int scrollX = isPortrait ? 0 : -cornerRadius;
                        outline.setRoundRect(scrollX, 0, view.getWidth(), view.getHeight() + cornerRadius, cornerRadius);
                    }
                });
                setClipToOutline(true);
            } else {
                // The clip rectangle's top and bottom are shifted by the scroll offset so the
                // rounded corners follow the visible area.
                int scrollX = getScrollX();
                int scrollY = getScrollY();
                Path path = new Path();
                path.addRoundRect(new RectF(0, scrollY, viewWidth + scrollX, viewHeight + scrollY), cornerRadii, Path.Direction.CW);
                canvas.clipPath(path);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stored for the pre-Lollipop path clip, which needs the measured size during onDraw.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    public void setOutlineDisabled(boolean outlineDisabled) {
        this.outlineDisabled = outlineDisabled;
    }

    /**
     * The left value fills the bottom-left pair.
     */
    private void setRadii(float top, float right, float bottom, float left) {
        cornerRadii[0] = top;
        cornerRadii[1] = top;
        cornerRadii[2] = right;
        cornerRadii[3] = right;

        // The bottom-right pair is always written as zero.
        cornerRadii[4] = 0;
        cornerRadii[5] = 0;
        cornerRadii[6] = left;
        cornerRadii[7] = left;
    }
}
