/*
 * Draws a prompt bubble: a white rounded rectangle with a triangular arrow on one edge, an
 * optional title, wrapped body text, a close icon and a next counter. The prompt must be laid out
 * before it is drawn. layoutText splits the content into lines stored in buttons and fills scale
 * and offsetX; layoutTitle fills offsetY. measureHeight and onMeasure read these values to size
 * the view. onDraw moves a shared textTop cursor down through the title and the body, and the draw
 * steps record touch rectangles that onTouchEvent hit-tests to send a tap to the close, look or
 * next handler. Builder converts dip and sp sizes into pixels for a Theme.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.extension.fab.FabBuilders.FabPrompt;
import cn.m4399.operate.extension.fab.FabBuilders.PromptAction;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能提示的基础 `View`。
 **/
class FabView extends View {
    /**
     * Static, so every instance and the static split helpers share the strings loaded by the most
     * recent constructor; laying out a prompt that has an action depends on a FabView having been
     * constructed first.
     */
    private static String nextText;
    private static String clickLookText;
    private final Path arrowPath = new Path();
    /**
     * One paint reused by every draw step; each set*Paint method overwrites its color, alpha and
     * text size, so a step must set it before drawing.
     */
    final Paint paint;
    final Theme style;
    final Bounds layout;
    /**
     * While null, nothing is measured, drawn or hit-tested: onMeasure sizes to zero and
     * onTouchEvent returns false.
     */
    FabPrompt text;
    private final RectF roundRect = new RectF();
    private PromptAction listener;
    private final Rect iconRect = new Rect(), lookRect = new Rect(), nextRect = new Rect();
    /**
     * Vertical cursor that onDraw rebuilds each frame; each drawn line moves it down, and
     * lookRect, nextRect and the next counter's baseline use the position it has reached.
     */
    private int textTop;

    FabView(Context context, Theme themeTemp) {
        super(context);
        this.style = themeTemp;
        this.layout = new Bounds();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        nextText = Res.getString(Res.string("m4399_ope_fab_next"));
        clickLookText = Res.getString(Res.string("m4399_ope_fab_click_look"));
    }

    static Builder builder(Context context) {
        return new Builder(context);
    }

    /**
     * Height is textHeight plus padding above and below. Below minHeight it becomes minHeight when
     * there is a title, or else gains one more padding. Example at density 2 and sp 2, with one
     * body line and no title: textHeight 24+40=64, so h=64+64=128, which is under 170 and becomes
     * 160; an arrow on the top or bottom adds 16, giving 176.
     */
    int measureHeight() {
        if (text == null)
            return 0;
        int h = (int) (textHeight() + style.dimens.padding * 2);
        if (h < style.dimens.minHeight)
            h = AlText.nonEmpty(text.title) ? style.dimens.minHeight : h + style.dimens.padding;
        // For up and down arrow
        if (layout.side == 3 || layout.side == 4)
            h += style.dimens.arrowSize;
        return h;
    }

    /**
     * Alpha 66 dims the counter relative to the body at 128 and the title at 255.
     */
    void setNextPaint() {
        paint.setColor(style.colors.hintColor);
        paint.setAlpha(66);
        paint.setTextSize(style.dimens.textSize);
    }

    void setBodyPaint() {
        paint.setColor(style.colors.textColor);
        paint.setAlpha(128);
        paint.setTextSize(style.dimens.textSize);
    }

    /**
     * Base defaults: with isSingle false, drawNext still draws a counter, but since hasNext is
     * false, taps on it are not routed.
     */
    int getNextCount() {
        return 0;
    }

    boolean hasNext() {
        return false;
    }

    boolean isSingle() {
        return false;
    }

    void setTitlePaint() {
        paint.setTextSize(style.dimens.titleSize);
        paint.setColor(style.colors.accent);
        paint.setAlpha(255);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text == null)
            return;

        // Prepare canvas at first
        FabView.this.drawBackground(canvas);

        // Update baseline for text next to the Icon when everything is ready
        textTop = style.dimens.padding + layout.top;

        // Draw Title and body text
        FabView.this.drawTitle(canvas);
        FabView.this.drawBody(canvas);

        // Draw icon for close and the tag and number for next
        FabView.this.drawIcon(canvas);
        FabView.this.drawNext(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both new specs reuse the mode of the width spec; the width is fixed at minWidth and the
        // height comes from measureHeight.
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (null == text) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(0, mode),
                    MeasureSpec.makeMeasureSpec(0, mode));
            return;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(style.dimens.minWidth, mode),
                MeasureSpec.makeMeasureSpec(measureHeight(), mode));
    }

    /**
     * Must return true to consume this to make sure: the events tapping out of this view can not be
     * seen by the views under this cover.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a prompt, events are not consumed and reach the views below.
        if (null == text) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX(), y = event.getY();
                // Checked in the order close, look, next; the first rectangle containing the point
                // wins, using the rectangles recorded by the latest onDraw.
                if (contains(iconRect, x, y)) {
                    FabView.this.onCloseClick(true);
                } else if (text.hasAction && contains(lookRect, x, y)) {
                    FabView.this.onLookClick();
                } else if (FabView.this.hasNext() && contains(FabView.this.nextRect, x, y)) {
                    FabView.this.onIconClick(true);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * offsetX is the body block height and offsetY the title block height; when the view is not
     * single, one more line step (scale) is added for the row where drawNext draws the counter.
     */
    private float textHeight() {
        return isSingle() ? text.offsetX + text.offsetY :
                text.offsetX + text.offsetY + text.scale;
    }

    /**
     * Example: 3 lines with textSize 24 and lineGap 16 give scale 40 and offsetX 3*24+2*16=104;
     * with no lines, offsetX becomes -lineGap.
     */
    static void layoutText(FabPrompt prompt, Paint p, Theme.Dimens dimens) {
        String[] array = prompt.hasAction ?
                splitWithSuffix(prompt, p, dimens.textWidth) : splitLines(prompt, p, dimens.textWidth);

        prompt.buttons = array;
        final int length = array.length;
        prompt.scale = dimens.textSize + dimens.lineGap;
        prompt.offsetX = length * dimens.textSize + (length - 1) * dimens.lineGap;
    }

    /**
     * Title block height is titleGap + titleSize, which is what drawTitle advances the cursor by,
     * or zero for an empty title.
     */
    static void layoutTitle(FabPrompt prompt, Theme.Dimens dimens) {
        prompt.offsetY = !AlText.nonEmpty(prompt.title) ? 0 : dimens.titleGap + dimens.titleSize;
    }

    /**
     * The look text joins the last line when the combined width stays under width; otherwise it
     * becomes a line of its own.
     */
    private static String[] splitWithSuffix(FabPrompt prompt, Paint p, int width) {
        // Adjust the lines so the look text follows the main text.
        String[] lines = splitLines(prompt, p, width);
        // Empty content yields no lines, and no look text is appended.
        if (lines.length == 0) {
            return lines;
        }

        if (p.measureText(lines[lines.length - 1] + clickLookText) < width) {
            lines[lines.length - 1] += clickLookText;
        } else {
            String[] newLines = new String[lines.length + 1];
            System.arraycopy(lines, 0, newLines, 0, lines.length);
            newLines[lines.length] = clickLookText;
            lines = newLines;
        }
        return lines;
    }

    /**
     * Takes the longest prefix from sub that measures within maxWidth by shrinking end one
     * character at a time, then starts again from there with end reset to the full length.
     * Example: if 10 characters fit, a 25-character content gives lines of 10, 10 and 5. Empty
     * content gives an empty array.
     */
    private static String[] splitLines(FabPrompt prompt, Paint painter, int maxWidth) {
        // Greedily split into lines that fit the width
        final List<String> subs = new ArrayList<>();
        int sub = 0;
        int end = prompt.content.length();
        while (sub < end) {
            if (painter.measureText(prompt.content, sub, end) <= maxWidth) {
                subs.add(prompt.content.substring(sub, end));
                sub = end;
                end = prompt.content.length();
            } else {
                end--;
            }
        }

        String[] ret = new String[subs.size()];
        for (int i = 0; i < subs.size(); ++i) {
            ret[i] = subs.get(i);
        }
        subs.clear();
        return ret;
    }

    private void drawTitle(Canvas canvas) {
        if (!AlText.nonEmpty(text.title)) {
            return;
        }

        FabView.this.setTitlePaint();
        // The baseline sits titleSize below the cursor; the cursor then moves on by titleGap.
        int baseline = style.dimens.titleSize + textTop;
        canvas.drawText(text.title, style.dimens.padding + layout.left, baseline, paint);
        // Refresh the current baseline.
        textTop = baseline + style.dimens.titleGap;
    }

    private void drawBody(Canvas canvas) {
        // Without a title, the starting cursor is scaled by 1.5; for example, padding 32 and a top
        // inset of 0 start the body at 48 instead of 32.
        if (!AlText.nonEmpty(text.title))
            textTop = (int) (textTop * 1.5);

        setBodyPaint();
        int i = 0;
        for (String line : text.buttons) {
            // Every line except the last is drawn textSize below the cursor, and the cursor then
            // advances by textSize + lineGap.
            if (i < text.buttons.length - 1) {
                int baseline = textTop + style.dimens.textSize;
                canvas.drawText(line, style.dimens.padding + layout.left, baseline, paint);
                textTop = baseline + style.dimens.lineGap;
            } else {
                // Leave the last part which may be with an action.
                final int baseline = textTop + style.dimens.textSize;
                // For an action, the trimmed line's width positions the look text, which is drawn
                // in the accent color; lookRect spans it from the line's top and is widened by
                // touchSlop to the left, right and below.
                if (text.hasAction) {
                    line = line.substring(0, line.length() - 4);
                    float ww = paint.measureText(line);
                    setLookPaint();
                    canvas.drawText(clickLookText, style.dimens.padding + ww + layout.left, baseline, paint);
                    int x = (int) (style.dimens.padding + ww + layout.left);
                    int width = (int) paint.measureText(clickLookText) + x;

                    lookRect.set(
                            x - style.dimens.touchSlop,
                            textTop,
                            width + style.dimens.touchSlop,
                            baseline + style.dimens.touchSlop);
                }

                // Restores the body paint, because setLookPaint replaced the color.
                setBodyPaint();
                canvas.drawText(line, style.dimens.padding + layout.left, baseline, paint);
                // Refresh the current baseline.
                textTop = baseline + style.dimens.lineGap;
            }

            ++i;
        }
    }

    private void setWhitePaint() {
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
    }

    private void drawBackground(Canvas canvas) {
        setWhitePaint();
        // Insetting by the Bounds margins leaves the arrow side's margin free for the triangle;
        // the corner radius reuses arrowSize.
        roundRect.set(layout.left, layout.top, getWidth() - layout.right, getHeight() - layout.bottom);
        canvas.drawRoundRect(roundRect, style.dimens.arrowSize, style.dimens.arrowSize, paint);

        // Arrow position from the relative offsets
        float rx = layout.offsetX * getWidth(), ry = layout.offsetY * getHeight();
        float x0, y0, x1, y1, x2, y2;
        // The tip (x2,y2) lies on the view edge and the base lies arrowSize inward, arrowCorner
        // wide. Side 2 uses the right edge, 1 the left, 3 the top, and any other value the bottom.
        // Example: arrowSize 16, arrowCorner 22 and ry 88 give a base from y 77 to 99.
        if (layout.side == 2) {
            x2 = getWidth();
            y2 = ry;
            x0 = x2 - style.dimens.arrowSize;
            y0 = ry - (style.dimens.arrowCorner >> 1);
            x1 = x0;
            y1 = ry + (style.dimens.arrowCorner >> 1);
        } else if (layout.side == 1) {
            x2 = 0;
            y2 = ry;
            x0 = style.dimens.arrowSize;
            y0 = ry - (style.dimens.arrowCorner >> 1);
            x1 = x0;
            y1 = ry + (style.dimens.arrowCorner >> 1);
        } else if (layout.side == 3) {
            x2 = rx;
            y2 = 0;
            x0 = rx - (style.dimens.arrowCorner >> 1);
            y0 = style.dimens.arrowSize;
            x1 = rx + (style.dimens.arrowCorner >> 1);
            y1 = y0;
        } else {
            x2 = rx;
            y2 = getHeight();
            x0 = rx - (style.dimens.arrowCorner >> 1);
            y0 = y2 - style.dimens.arrowSize;
            x1 = rx + (style.dimens.arrowCorner >> 1);
            y1 = y0;
        }

        arrowPath.reset();
        arrowPath.moveTo(x2, y2);
        arrowPath.lineTo(x0, y0);
        arrowPath.lineTo(x1, y1);
        arrowPath.close();
        canvas.drawPath(arrowPath, paint);
    }

    private void setLookPaint() {
        paint.setTextSize(style.dimens.textSize);
        paint.setColor(style.colors.accent);
        paint.setAlpha(255);
    }

    private void drawIcon(Canvas canvas) {
        // The icon box is edge pixels square, set edge pixels in from the top-right corner of the
        // inset rectangle. Example: width 400, edge 16 and right inset 0 give left 368, right 384,
        // top 16, bottom 32.
        int iconLeft = getWidth() - (style.dimens.edge << 1) - layout.right;
        int iconTop = style.dimens.edge + layout.top;
        int iconBottom = (style.dimens.edge << 1) + layout.top;
        int iconRight = getWidth() - style.dimens.edge - layout.right;
        style.icon.drawable.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        // iconRect extends the drawn bounds by touchSlop on every side for hit tests.
        iconRect.set(iconLeft - style.dimens.touchSlop, iconTop - style.dimens.touchSlop,
                iconRight + style.dimens.touchSlop, iconBottom + style.dimens.touchSlop);
        style.icon.drawable.draw(canvas);
    }

    private void drawNext(Canvas canvas) {
        if (isSingle()) {
            return;
        }

        String text = String.format(nextText, getNextCount());
        setNextPaint();
        int clickX = (int) (getWidth() - layout.right - style.dimens.iconSize
                - paint.measureText(nextText));
        // One text line below the cursor left by drawBody; when the view is exactly minHeight, the
        // baseline is pinned to padding above the bottom edge.
        int baseline = textTop + style.dimens.textSize;
        if (getHeight() == style.dimens.minHeight) {
            baseline = getHeight() - style.dimens.padding;
        }
        canvas.drawText(text, clickX, baseline, paint);
        // The touch area runs from the cursor to touchSlop below the baseline and extends
        // touchSlop to each side.
        nextRect.set(clickX - style.dimens.touchSlop, textTop,
                (int) (clickX + paint.measureText(text)) + style.dimens.touchSlop,
                baseline + style.dimens.touchSlop);
    }

    /**
     * Only onLookClick uses this listener; when it is null, a look tap does nothing.
     */
    void setListener(PromptAction listener) {
        this.listener = listener;
    }

    // Events.
    void onIconClick(boolean fromClicking) {
    }

    void onCloseClick(boolean fromClicking) {
    }

    void onLookClick() {
        if (listener != null) {
            listener.onAction();
        }
    }

    /**
     * Uses strict comparisons, so points on the border do not count as inside.
     */
    private boolean contains(Rect r, float x, float y) {
        return x > r.left && x < r.right &&
                y > r.top && y < r.bottom;
    }

    /**
     * Holds pixel sizes, colors and the close icon, all filled by Builder.initStyle.
     */
    static class Theme {
        final Colors colors = new Colors();
        final Dimens dimens = new Dimens();
        final Icon icon = new Icon();

        // Internal properties. All the sizes refer to px.
        static class Colors {
            int textColor, hintColor, accent;
        }

        static class Dimens {
            int titleGap;
            int titleSize;
            int textSize;
            int arrowSize;
            int arrowCorner;
            int padding;
            int lineGap;
            int edge;
            int iconSize;
            int minWidth, minHeight, textWidth;
            int touchSlop;
        }

        static class Icon {
            Drawable drawable;
        }
    }

    /**
     * left/top/right/bottom are the insets kept free for the arrow; offsetX/offsetY place the
     * arrow tip as a fraction of the width and height.
     */
    static class Bounds {
        float offsetX, offsetY;
        int left, top, right, bottom, side;

        // Side 1 is left, 3 top, 4 bottom, any other right.
        void setSide(int side, int offset) {
            this.side = side;
            // All insets are reset first, so only the chosen side keeps a margin.
            top = left = right = bottom = 0;
            switch (side) {
                case 1:
                    left = offset;
                    break;
                case 3:
                    top = offset;
                    break;
                case 4:
                    bottom = offset;
                    break;
                default:
                    right = offset;
            }
        }

        void setOffset(float x, float y) {
            offsetX = x;
            offsetY = y;
        }
    }

    /**
     * Produces only a Theme, via getStyle.
     */
    static class Builder {
        private final Theme style;
        private final Context context;

        private Builder(Context context) {
            this.context = context;
            this.style = new Theme();
            initStyle();
        }

        private void initStyle() {
            // density and sp are the pixel sizes of 1 dip and 1 sp. Example at density 2 and sp 2:
            // padding 32, minWidth 400, arrowSize 16, so textWidth = 400-64-16 = 320.
            float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    this.context.getResources().getDisplayMetrics());
            float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                    this.context.getResources().getDisplayMetrics());

            Theme.Dimens dimens = style.dimens;
            dimens.padding = (int) (16 * density);
            dimens.titleGap = (int) (10 * sp);
            dimens.lineGap = (int) (8 * density);
            dimens.edge = (int) (8 * density);
            dimens.iconSize = (int) (22 * density);
            dimens.titleSize = (int) (14 * sp);
            dimens.textSize = (int) (12 * sp);
            dimens.arrowSize = (int) (8 * density);
            // arrowSize times the square root of two, truncated; 16 gives 22.
            dimens.arrowCorner = (int) (dimens.arrowSize * 1.4142135f);
            dimens.minHeight = (int) (85 * density);
            dimens.minWidth = (int) (200 * density);
            dimens.textWidth = dimens.minWidth - (dimens.padding << 1) - dimens.arrowSize;
            dimens.touchSlop = (int) (10 * density);

            style.colors.accent = Color.parseColor("#ff9515");
            style.colors.textColor = style.colors.hintColor = Color.BLACK;
            style.icon.drawable = Res.getDrawable(Res.drawable("m4399_ope_ball_pop_delete"));
        }

        Theme getStyle() {
            return style;
        }
    }
}
