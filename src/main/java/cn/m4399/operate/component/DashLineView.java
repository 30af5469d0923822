/*
 * Draws one dashed line across the view, configured from its tag string rather than from
 * attributes. The tag is split on commas after all whitespace is removed: an orientation flag, a
 * color, then dash and gap lengths in dp, so "h, #cccccc, 4, 2" gives a horizontal line of 4 dp
 * dashes and 2 dp gaps.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.support.Res;

/** @hide Dash line view, horizontal or vertical. */
public class DashLineView extends View {

    private static final String HORIZONTAL_FLAG = "h";

    private final Paint paint;
    private final Path path;
    private final boolean horizontal;

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The tag must be set and hold at least four parts, or construction throws.
        String[] params = ((String) getTag()).replaceAll("\\s*", "").split(",");

        horizontal = HORIZONTAL_FLAG.equalsIgnoreCase(params[0]);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(parseColor(params[1]));
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(
                new DashPathEffect(
                        new float[] {
                            Res.dip2px(Integer.parseInt(params[2])),
                            Res.dip2px(Integer.parseInt(params[3]))
                        },
                        0));
        path = new Path();
    }

    private int parseColor(String code) {
        try {
            return Color.parseColor(code);
        } catch (Exception e) {
            e.printStackTrace();
            // An unparsable color falls back to transparent, so the line draws invisibly instead
            // of failing.
            return getResources().getColor(android.R.color.transparent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        path.reset();
        if (horizontal) {
            // The stroke is as thick as the view is tall and the line sits at a quarter of the
            // height, e.g. height 8 gives y 2.
            paint.setStrokeWidth(height);
            path.moveTo(0, height >> 2);
            path.lineTo(width, height >> 2);

        } else {
            // A vertical line runs down the right edge with a stroke as wide as the view.
            paint.setStrokeWidth(width);
            path.moveTo(width, 0);
            path.lineTo(width, height);
        }
        canvas.drawPath(path, paint);
    }
}
