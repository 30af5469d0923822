/*
 * Shows a bar at the bottom of the screen, in its own window that passes touches through, where
 * the floating ball can be dropped to hide it. The controller calls show while the ball moves,
 * updateHover with each position to flip between normal and highlighted text and icon, and hide or
 * remove when the drag ends or the ball goes away. The attached, shown and firstTime flags decide
 * whether a call adds the window, updates its layout parameters or does nothing. Screen size is
 * read once in the constructor and replaced through updateScreenSize, which also moves an added
 * window to the new bottom.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.support.Res;

/**
 * Close area shown at the bottom of the screen; the window takes no touches
 * (WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE).
 */
class CloseAreaView extends View {

    private final RectF rect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Style style = new Style();
    private final WindowManager.LayoutParams params;
    private final WindowManager windowManager;

    private int screenWidth;
    private int screenHeight;
    private boolean inArea;
    private boolean attached;
    private boolean shown;
    /**
     * Lets the very first hide run even though shown starts false, so the area starts gone with
     * alpha 0.
     */
    private boolean firstTime;

    CloseAreaView(Context context) {
        super(context);
        loadStyle();

        this.firstTime = true;

        params = ScreenSizeHelper.createLayoutParams(context);
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> size = ScreenSizeHelper.getScreenSize(context);
        screenWidth = size.first;
        screenHeight = size.second;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.sizes.textSize);
    }

    /**
     * Sizes are converted from dp or sp to pixels once, so with density 3 the area is 840 by 180
     * pixels with a 69 pixel bottom margin.
     */
    private void loadStyle() {
        float px1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        style.colors.textColor = 0xffffffff;
        style.colors.accentColor = Res.getColor(Res.color("m4399_color_primary"));

        style.sizes.areaHeight = (int) (60 * px1);
        style.sizes.areaWidth = (int) (280 * px1);
        style.sizes.bottomMargin = (int) (23 * px1);
        style.sizes.textSize = (int) (14 * px2);
        style.sizes.padding = (int) (30 * px1);

        style.contents.text = Res.getString(Res.string("m4399_ope_fab_close_area_content"));
        style.contents.textInArea = Res.getString(Res.string("m4399_ope_fab_close_area_content_in"));
        style.contents.icon = Res.getDrawable(Res.drawable("m4399_ope_ball_rubbish"));
        style.contents.iconInArea = Res.getDrawable(Res.drawable("m4399_ope_ball_rubbish_in"));
    }

    /**
     * The first call only adds the window through attachToWindow and leaves shown false, so a
     * later call takes the first branch and sets it visible; once attached and shown, the call
     * does nothing.
     */
    void show() {
        if (attached && !shown) {
            shown = true;
            setVisibility(VISIBLE);
            params.alpha = 1.0f; // show
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                FabController.LOG.e("update visible gc view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        } else {
            attachToWindow(false);
        }
    }

    /**
     * Check if the ball is over the region.
     *
     * @param posX x position
     * @param posY y position
     */
    void updateHover(int posX, int posY) {
        // The position is shifted right and down by the padding before the test, so the tested
        // point is 30 dp inside the ball's top-left corner.
        posX = posX + style.sizes.padding;
        posY = posY + style.sizes.padding;

        // The horizontal range is centered on the screen: with screen width 1080 and area width
        // 840, x must lie strictly between 120 and 960.
        boolean inRegion = posX > (screenWidth - style.sizes.areaWidth) / 2
                && posX < (screenWidth + style.sizes.areaWidth) / 2;

        // The vertical range uses the laid-out height of this view, so before layout getHeight
        // returns 0 and the range is empty.
        inRegion = inRegion && posY > (screenHeight - getHeight() - style.sizes.bottomMargin)
                && posY < (screenHeight - style.sizes.bottomMargin);

        // Redraw only when the hover state flips, so repeated moves inside or outside the area
        // cost nothing.
        if (inRegion == inArea) return;

        inArea = inRegion;
        invalidate();
    }

    void updateScreenSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // An added area is moved to the new bottom, and the window stays added.
        if (attached) attachToWindow(true);
    }

    void hide() {
        // When the area is shown, or on the first call, it is made gone and transparent; the
        // window is updated only if it has been added.
        if (shown || firstTime) {
            firstTime = false;

            shown = false;
            setVisibility(GONE);
            params.alpha = 0.0f; // hide
            try {
                if (attached) windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                FabController.LOG.e("update invisible gc view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public boolean isHovered() {
        return inArea;
    }

    /**
     * Draws a 70 percent opaque rounded bar as wide as areaWidth with corner radius areaHeight /
     * 8, then the label and icon, both swapped to their in-area versions with the accent color
     * while hovered.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Res.getColor(Res.color("m4399_ope_color_fab_gc_black")));
        paint.setAlpha(0xb3);
        float radius = style.sizes.areaHeight >> 3;
        float left = (getWidth() - style.sizes.areaWidth) / 2.0f;
        float top = 0;
        float right = (getWidth() + style.sizes.areaWidth) / 2.0f;
        float bottom = getHeight();
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setAlpha(0xff);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int startY = getHeight() / 2;
        // startX is the text baseline, not an x value: the view's half height minus half of
        // (descent + ascent), which centers the glyphs vertically.
        int startX = (int) (startY - (fontMetrics.descent + fontMetrics.ascent) / 2);

        int textWidth = style.sizes.textSize;
        boolean isIn = inArea;
        int startShift = textWidth;
        Drawable icon = style.contents.icon;
        String content = style.contents.text;
        int color = style.colors.textColor;
        if (isIn) {
            icon = style.contents.iconInArea;
            content = style.contents.textInArea;
            color = style.colors.accentColor;
        }
        paint.setColor(color);
        // Text is centered at half the width plus half the text size, pushing it right to leave
        // room for the icon on its left.
        canvas.drawText(content, (getWidth() + startShift) >> 1, startX, paint);
        textWidth = (int) paint.measureText(content);

        // textWidth now holds the measured text width, so the 20 by 20 dp icon ends where the text
        // would start if it were centered without the shift.
        int startPointX = getWidth() / 2 - textWidth / 2;

        icon.setBounds(startPointX - Res.dip2px(20), startY - Res.dip2px(10), startPointX, startY + Res.dip2px(10));
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Resolve the width, which align the screen.
        int modeHorizontal = MeasureSpec.getMode(widthMeasureSpec);
        // The width spec is forced to the screen width and the height to areaHeight, so the bar
        // spans the screen whatever the window asks for.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(screenWidth, modeHorizontal);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(style.sizes.areaHeight, modeHorizontal);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * attached is cleared before removal, so a failed removal still leaves the view treated as
     * detached.
     */
    void remove() {
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                FabController.LOG.e("remove gc view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * With updateOnly false an added window is left alone; with true it is moved to the new
     * bottom.
     */
    private void attachToWindow(boolean updateOnly) {
        if (attached && !updateOnly) return;

        // Place the area at the bottom of the screen.
        params.x = 0;
        // The window's y is the top of the bar: screen height minus bar height minus bottom
        // margin.
        params.y = screenHeight - style.sizes.areaHeight - style.sizes.bottomMargin;

        if (!attached) {
            // attached is set before addView, so a failed add still counts as attached and later
            // calls update instead of adding again.
            attached = true;
            try {
                windowManager.addView(CloseAreaView.this, params);
            } catch (Exception e) {
                FabController.LOG.e("add gc view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        } else {

            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                FabController.LOG.e("update gc view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // region Inner class & style

    private static class Style {
        final Colors colors = new Colors();
        final Sizes sizes = new Sizes();
        final Contents contents = new Contents();
        class Contents {
            String text;
            String textInArea;
            Drawable icon;
            Drawable iconInArea;
        }
        class Sizes {
            int textSize;
            int areaHeight;
            int areaWidth;
            int bottomMargin;
            int padding;
        }
        class Colors {
            int textColor;
            int accentColor;
        }
    }

    // endregion
}
