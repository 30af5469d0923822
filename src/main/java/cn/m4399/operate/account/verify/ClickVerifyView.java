/*
 * An image view that takes up to three taps and keeps each one in two forms: the view-pixel spot
 * where it draws a numbered circle, and the same spot scaled to 544x306. The listener receives the
 * scaled list once the third tap lands. reset clears both lists so the taps can start over.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.List;

/**
 * Click captcha image: records the taps, marks them with their order, and hands them on once the
 * third one is made. Taps are scaled to the 544x306 image the server measures in.
 */
public class ClickVerifyView extends ImageView {
    private static final int POINT_COUNT = 3;
    private static final int REF_WIDTH = 544;
    private static final int REF_HEIGHT = 306;

    /**
     * Scaled coordinates in tap order; this list always has the same length as marks.
     */
    private final List<Pair<Integer, Integer>> points = new ArrayList<>();
    /**
     * View-pixel tap spots, used only for drawing; the entry at index i is drawn with the number
     * i+1.
     */
    private final List<float[]> marks = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewListener listener;

    public ClickVerifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Res.dip2px(12));
    }

    public void setListener(ViewListener listener) {
        this.listener = listener;
    }

    public void reset() {
        points.clear();
        marks.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only finger-up counts as a tap. Taps after the third are ignored until reset. The size
        // check keeps the scaling from dividing by zero before layout.
        if (event.getAction() == MotionEvent.ACTION_UP && points.size() < POINT_COUNT
                && getWidth() > 0 && getHeight() > 0) {
            marks.add(new float[]{event.getX(), event.getY()});
            // The result is truncated toward zero. For example, a tap at x=272 on a view 1088
            // pixels wide gives 272*544/1088 = 136.
            points.add(new Pair<>((int) (event.getX() * REF_WIDTH / getWidth()),
                    (int) (event.getY() * REF_HEIGHT / getHeight())));
            invalidate();
            performClick();
            if (points.size() == POINT_COUNT && listener != null) {
                // The listener gets a copy, so a later reset does not empty the list it holds.
                listener.onVerify(new ArrayList<>(points));
            }
        }
        // Every event is consumed, so the view keeps receiving the gesture's events up to
        // ACTION_UP.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Res.dip2px(10);
        for (int i = 0; i < marks.size(); i++) {
            float[] mark = marks.get(i);
            paint.setColor(Color.parseColor("#FF54BA3D"));
            canvas.drawCircle(mark[0], mark[1], radius, paint);
            paint.setColor(Color.WHITE);
            // Shifting the baseline by half of ascent plus descent centres the digit vertically in
            // its circle.
            canvas.drawText(String.valueOf(i + 1), mark[0], mark[1] - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    public interface ViewListener {
        void onVerify(List<Pair<Integer, Integer>> coordinates);
    }
}
