/*
 * Draws the floating ball as a square logo drawable sized from a BallConfig, with an optional red
 * badge dot, shifted and rotated toward one edge by a progress value so the ball can slide partly
 * off the screen. BallBuilder fills the config with density-scaled sizes and a pair of logos
 * (normal at index 0, hidden at index 1), lets callers pick a logo style and anchor, and passes
 * the config to FabFloatView. The setters store new state and call invalidate only when a value
 * changes, so onDraw picks up alpha, logo, badge and progress on the next frame.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.support.Res;

class BallView extends View {

    static final int DIRECTION_LEFT = 1;
    static final int DIRECTION_RIGHT = 2;
    static final int DIRECTION_UP = 3;
    static final int DIRECTION_DOWN = 4;
    static final float PROGRESS_START = 0;
    /**
     * The cosine of 45 degrees, used to place the badge on the diagonal of the ball.
     */
    private static final float SQRT_HALF = 0.70710677f;
    /**
     * Selects which edge the ball slides toward in onDraw; any value other than LEFT, RIGHT or UP
     * takes the downward branch.
     */
    int direction = DIRECTION_LEFT;
    private int rotationAngle;
    private int alpha = 255;
    private float progress;
    private Paint paint;
    private boolean flipped;
    private boolean logoHidden;
    private boolean badgeShown;
    final BallConfig config;

    BallView(Context context, BallConfig ball) {
        super(context);
        this.config = ball;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(config.layout.textSize);
    }

    static BallBuilder builder(Context context) {
        return new BallBuilder(context);
    }

    /**
     * Alpha is handed straight to Drawable.setAlpha, so callers pass 0 to 255; an unchanged value
     * skips the redraw.
     */
    void setIconAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidate();
        }
    }

    void setBadgeVisible(boolean visible) {
        if (badgeShown == visible) return;
        badgeShown = visible;
        invalidate();
    }

    public int getBallSize() {
        return config.layout.ballSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = config.layout.ballSize;
        final int center = size / 2;

        // rotation
        if (progress > PROGRESS_START) {
            if (direction == DIRECTION_UP) {
                // The pivot moves toward the top edge as progress grows, and the canvas shifts up
                // by center * progress; at progress 1 the ball is moved half its size, so with
                // size 180 it moves 90 pixels.
                canvas.rotate(rotationAngle, center, center * (1 - progress));
                canvas.translate(0, -center * progress);
            } else if (direction == DIRECTION_LEFT) {
                canvas.rotate(rotationAngle, center * (1 - progress), center);
                canvas.translate(-center * progress, 0);
            } else if (direction == DIRECTION_RIGHT) {
                canvas.rotate(rotationAngle, center * (1 + progress), center);
                canvas.translate(center * progress, 0);
            } else {
                // DOWN, and any unknown direction, only translates with no rotation.
                canvas.translate(0, center * progress);
            }
        }

        // Index 1 holds the hidden-state logo and index 0 the normal one, so the drawables array
        // must have two entries.
        Drawable icon = config.logos.drawables[logoHidden ? 1 : 0];
        icon.setBounds(0, 0, size, size);
        icon.setAlpha(alpha);
        icon.draw(canvas);

        // the circle to show new messages or else
        if (badgeShown) {
            int radius = config.layout.badgeRadius;
            paint.setColor(Color.RED);
            // center moved to top left
            float x = center - (center - radius) * SQRT_HALF;
            // The badge center sits (center - radius) from the ball center along the top-left
            // diagonal; with size 180 and radius 12 that gives x = y = 90 - 78 * 0.7071, about
            // 34.8.
            float y = x;
            if (flipped && direction == DIRECTION_LEFT) {
                // When flipped, x moves linearly with progress from the top-left spot at 0 to its
                // mirror on the right at 1, since the term (radius - center) + 2 * progress *
                // (center - radius) runs from -78 to +78 in the example above.
                x = center + ((radius - center) + (center - radius) * 2 * progress) * SQRT_HALF;
            } else if (flipped && direction == DIRECTION_UP) {
                y = center + ((radius - center) + (center - radius) * 2 * progress) * SQRT_HALF;
            }
            canvas.drawCircle(x, y, radius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = config.layout.ballSize;
        // The ball is always measured as a square of ballSize, ignoring the parent's measure
        // specs.
        setMeasuredDimension(size, size);
    }

    /**
     * An equal progress returns early, so a new angle alone is not applied; a negative progress is
     * stored but not redrawn, and onDraw treats any progress at or below zero as no offset.
     */
    void updateProgress(int newRotationAngle, float newProgress) {
        if (newProgress == progress) return;
        flipped = false;
        this.progress = newProgress;
        if (newRotationAngle != rotationAngle) rotationAngle = newRotationAngle;
        if (newProgress < PROGRESS_START) return;
        invalidate();
    }

    void setLogoHidden(boolean hidden) {
        if (hidden != this.logoHidden) {
            this.logoHidden = hidden;
            invalidate();
        }
    }

    // Config start

    static class BallConfig {

        final Layout layout = new Layout();
        final Logos logos = new Logos();
        /**
         * Pixel sizes derived in BallBuilder.apply; anchorSide stays -1 until setAnchor is called.
         */
        class Layout {
            int ballSize;
            int textSize;
            int anchorSide;
            int badgeRadius;
        }
        class Logos {
            Drawable[] drawables;
        }
    }

    static class BallBuilder {

        private final BallConfig config;
        private final Context context;

        private BallBuilder(Context context) {
            this.context = context;
            config = new BallConfig();
            apply();
        }

        private void apply() {
            // px1 is the pixel size of one dp and px2 of one sp, so a 60 dp ball at density 3
            // becomes 180 pixels.
            float px1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());

            BallConfig.Layout layout = this.config.layout;
            layout.ballSize = (int) (60 * px1);
            layout.textSize = (int) (9 * px2);
            layout.badgeRadius = (int) (4 * px1);
            layout.anchorSide = -1;

            Drawable a = Res.getDrawable(Res.drawable("m4399_ope_pop_logo_one_normal"));
            Drawable b = Res.getDrawable(Res.drawable("m4399_ope_pop_logo_one_normal"));
            this.config.logos.drawables = new Drawable[]{a, b};
        }

        /**
         * Styles 1 to 3 replace both logos with a normal and hidden pair; any other value keeps
         * the drawables already set by apply.
         */
        BallBuilder setLogoStyle(int logoStyle) {
            Drawable[] drawables;
            if (logoStyle == 1) {
                drawables = new Drawable[]{Res.getDrawable(Res.drawable("m4399_ope_pop_logo_two_normal")), Res.getDrawable(Res.drawable("m4399_ope_pop_logo_two_hide"))};
            } else if (logoStyle == 2) {
                drawables = new Drawable[]{Res.getDrawable(Res.drawable("m4399_ope_pop_logo_three_normal")), Res.getDrawable(Res.drawable("m4399_ope_pop_logo_two_hide"))};
            } else if (logoStyle == 3) {
                drawables = new Drawable[]{Res.getDrawable(Res.drawable("m4399_ope_pop_logo_four_normal")), Res.getDrawable(Res.drawable("m4399_ope_pop_logo_one_hide"))};
            } else {
                drawables = this.config.logos.drawables;
            }
            this.config.logos.drawables = drawables;
            return this;
        }

        BallBuilder setAnchor(int anchor) {
            this.config.layout.anchorSide = anchor;
            return this;
        }

        /**
         * Returns a FabFloatView built from the shared config, so later builder calls would change
         * the same config object.
         */
        public FabFloatView build() {
            return new FabFloatView(context, this.config);
        }
    }
}
