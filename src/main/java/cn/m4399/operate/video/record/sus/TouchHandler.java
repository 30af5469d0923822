/*
 * Turns raw touch events on a Draggable into drags, a tap-to-close, and an animated snap to the
 * nearest side edge. A gesture is tracked from ACTION_DOWN, which also stops any running snap.
 * Moves past the touch slop call moveBy with deltas in raw coordinates. An up after a drag, or
 * after a move seen more than 500 ms past the down, starts the snap; any other up counts as a tap
 * and calls close with the tap's offset inside the window. EdgeScroller drives the snap by
 * reposting itself on the window and feeding each frame's Scroller step into moveBy.
 */
package cn.m4399.operate.video.record.sus;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;

class TouchHandler {
    /**
     * The field is static but is set from each new handler's context, so the handler constructed
     * last decides it for all of them.
     */
    private static int touchSlop;
    private final Draggable window;
    private final EdgeScroller scroller;

    private int downX;
    private int downY;
    private int lastX;
    private int lastY;
    /**
     * Set once a tap has been handled; the rest of that gesture returns true without further work
     * until the next down.
     */
    private boolean dragged;
    private boolean dragging;
    private boolean longPressed;
    private long downTime;

    TouchHandler(Draggable window) {
        this.window = window;
        scroller = new EdgeScroller(window);
        touchSlop = ViewConfiguration.get(window.getContext()).getScaledTouchSlop();
    }

    boolean handleTouch(MotionEvent event) {
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            // Stops an in-flight snap so the finger takes over the position.
            scroller.stopSnap();

            downX = (int) event.getRawX();
            downY = (int) event.getRawY();
            lastX = downX;
            lastY = downY;
            dragged = false;
            downTime = System.currentTimeMillis();
            longPressed = false;
            dragging = false;
        }

        if (dragged) {
            return true;
        }

        if (MotionEvent.ACTION_MOVE == event.getAction()) {
            // longPressed is set only while moving, so a finger held still with no move events
            // still counts as a tap on up.
            if (System.currentTimeMillis() - downTime > 500) {
                longPressed = true;
            }

            int dx, dy;
            dx = (int) event.getRawX();
            dy = (int) event.getRawY();

            // dx and dy become the step since the previous event, and lastX and lastY advance to
            // the current raw point, so the slop test compares total travel from the down point.
            // Steps taken before the slop is crossed are dropped. For example, with a slop of 16,
            // a down at (100,100) and a current point of (110,120), max(10,20) is 20, which
            // exceeds 16, so the window moves by this step.
            dx = dx - lastX;
            dy = dy - lastY;
            lastX += dx;
            lastY += dy;

            boolean changed = Math.max(Math.abs(lastX - downX),
                    Math.abs(lastY - downY)) > touchSlop;
            // 窗口位于 Screen 边界外时，忽略该 move 事件
            if (changed && !isOutOfBounds()) {
                window.moveBy(dx, dy);
                dragging = true;
            }
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            if (longPressed || dragging) {
                snapToEdge();
            } else {
                // adjust shifts the tap's x offset by the status bar height in landscape when the
                // config does not compat the notch and the device has a cutout, and also on the
                // listed models.
                int adjust = 0;
                String deviceId = Device.Model;

                if (!OperateCenter.getInstance().getConfig().isPortrait()
                        && !OperateCenter.getInstance().getConfig().compatNotch()
                        && NotchAdapter.hasCutout()) {
                    adjust = NotchAdapter.getStatusBarHeight(window.getContext());
                }

                if ("vivo Y85A".equals(deviceId)) {
                    adjust = NotchAdapter.getStatusBarHeight(window.getContext());
                }

                if ("SM-G8870".equals(deviceId)) {
                    adjust *= 2;
                }
                // downX minus the window's left edge gives where the tap landed inside the
                // control; for example, a raw x of 530 with posX 500 and no adjust gives 30.
                window.close(downX - window.getPosX() - adjust);
                dragged = true;
            }
        }

        return true;
    }

    void snapToEdge() {
        scroller.startSnap();
    }

    void cancelSnap() {
        scroller.cancel();
    }

    private boolean isOutOfBounds() {
        int x = window.getPosX();
        int y = window.getPosY();

        // The horizontal limit lets the window extend half its width past the right edge; a screen
        // width of 1080 and a window width of 120 give a limit of 1020.
        return x < 0 || x > window.getScreenWidth() - window.getWidth() + window.getWidth() / 2
                || y < 0 || y > window.getScreenHeight() - window.getHeight();
    }

    private static class EdgeScroller implements Runnable {
        /**
         * Lower bound on the snap duration, in milliseconds.
         */
        private static final int MIN_DURATION = 100;
        private final Draggable owner;
        private final Scroller scroller;
        private int lastScrollX;
        private int lastScrollY;
        private boolean running;

        EdgeScroller(Draggable owner) {
            scroller = new Scroller(owner.getContext(), new AccelerateDecelerateInterpolator());
            this.owner = owner;
        }

        void startSnap() {
            final int x = this.owner.getPosX();

            if (!running) {
                running = true;
            }

            stopSnap();

            // These dp margins are converted to px and used only as the Scroller's start point;
            // because run() moves by differences, only the scroll distance affects the window.
            int marginX = Res.dip2px(OperateCenter.getInstance().getConfig().isPortrait() ? 12 : 46);
            int marginY = Res.dip2px(OperateCenter.getInstance().getConfig().isPortrait() ? 41 : 21);
            if (x < this.owner.getScreenWidth() / 2) {
                // In the left half the scroll covers -x, so posX reaches 0. Duration is |distance|
                // / 800 * 250 ms with a floor of 100: x = 400 gives 125 ms, while x = 200 gives 62
                // and is raised to 100.
                scroller.startScroll(marginX, marginY, -x, 0, Math.max((int) (1f * Math.abs(x) / 800 * 250), MIN_DURATION));
            } else {
                // In the right half the target x is the screen width minus the window width, so
                // the window ends flush with the right edge.
                int dx = this.owner.getScreenWidth() - this.owner.getWidth() - x;
                scroller.startScroll(0, marginY, dx, 0, Math.max((int) (1f * Math.abs(dx) / 800 * 250), MIN_DURATION));
            }

            owner.post(this);
            // Offsets are reset after posting, before the runnable runs on the UI thread, so the
            // first frame's delta is measured from the scroller's start coordinates.
            lastScrollX = scroller.getStartX();
            lastScrollY = scroller.getStartY();
        }

        void stopSnap() {
            // forceFinished stops the scroll where it is and removeCallbacks drops any pending
            // frame, so no further moveBy happens.
            scroller.forceFinished(true);
            owner.removeCallbacks(this);
        }

        void cancel() {
            stopSnap();
            running = false;
        }

        @Override
        public void run() {
            // computeScrollOffset returns false once the scroll has finished, which ends the
            // repost loop.
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();

                // Each scroll started here has a vertical distance of 0, so only x changes from
                // frame to frame.
                owner.moveBy(x - lastScrollX, y - lastScrollY);

                owner.post(this);

                lastScrollX = x;
                lastScrollY = y;
            } else {
                owner.removeCallbacks(this);
            }
        }
    }
}
