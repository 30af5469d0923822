package cn.m4399.operate.extension.fab;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Settles the ball: once it comes to rest it glides to the nearest screen edge, and after a pause
 * it docks there, half a ball past the edge, dimmed and with its hidden-state logo.
 */
class Flinger implements Runnable {
    /**
     * Glides never run shorter than this, in milliseconds.
     */
    private static final int MIN_DURATION = 100;
    private static final int DOCK_DELAY = 3000;
    private static final int DOCK_ALPHA = 128;
    /**
     * One frame at 60 frames a second.
     */
    private static final int FRAME = 16;

    interface Listener {
        /**
         * The glide to the edge has ended.
         */
        void onAnimationDone();
    }

    private final FabHost host;
    private final Listener listener;
    private final Scroller scroller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted DOCK_DELAY ms after a glide to the edge ends. It sets docking, so the end of its own
     * glide locks and dims the ball instead of reporting again.
     */
    private final Runnable dock = new Runnable() {
        @Override
        public void run() {
            int[] target = target(true);
            docking = true;
            glide(target[0] - host.getPosX(), target[1] - host.getPosY());
        }
    };
    private boolean docking;
    private int lastX, lastY;

    Flinger(FabHost host, Listener listener) {
        this.host = host;
        this.listener = listener;
        scroller = new Scroller(host.getContext(), new DecelerateInterpolator());
    }

    /**
     * The ball came to rest: it shows undocked and glides to the nearest edge; the listener hears
     * of the end of the glide, and the ball docks after a pause.
     */
    void stop() {
        reset();
        host.lockGesture(false);
        // 255 shows the ball undimmed, unlike DOCK_ALPHA when docked.
        host.setEdgeState(255);
        int[] target = target(false);
        glide(target[0] - host.getPosX(), target[1] - host.getPosY());
    }

    /**
     * The ball is being hidden: it docks at once, so it shows again from the edge.
     */
    void start() {
        reset();
        int[] target = target(true);
        // Jumps without animation. docking stays false, so no run step follows.
        host.moveBy(target[0] - host.getPosX(), target[1] - host.getPosY());
        host.lockGesture(true);
        host.setEdgeState(DOCK_ALPHA);
    }

    /**
     * Drops the glide and the pending dock; the ball stays where it is.
     */
    void reset() {
        scroller.forceFinished(true);
        // A frame still queued after forceFinished would find the scroller done, then report the
        // end or start the dock.
        handler.removeCallbacks(this);
        handler.removeCallbacks(dock);
        docking = false;
    }

    @Override
    public void run() {
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            // The scroller runs from 0, so only the change since the last frame moves the ball.
            host.moveBy(x - lastX, y - lastY);
            lastX = x;
            lastY = y;
            handler.postDelayed(this, FRAME);
        } else if (docking) {
            docking = false;
            host.lockGesture(true);
            host.setEdgeState(DOCK_ALPHA);
        } else {
            // End of the glide to the edge. The dock follows DOCK_DELAY ms later unless reset()
            // cancels it.
            listener.onAnimationDone();
            handler.postDelayed(dock, DOCK_DELAY);
        }
    }

    private void glide(int dx, int dy) {
        // startScroll begins at 0, so the first frame's change is measured from 0.
        lastX = 0;
        lastY = 0;
        // 250 ms per 800 px, never under MIN_DURATION.
        int duration = Math.max(Math.max(Math.abs(dx), Math.abs(dy)) * 250 / 800, MIN_DURATION);
        scroller.startScroll(0, 0, dx, dy, duration);
        handler.post(this);
    }

    /**
     * The place at the nearest edge, inside the screen or, when docked, half a ball beyond it.
     */
    private int[] target(boolean docked) {
        int size = host.getBallSize();
        int maxX = host.getScreenWidth() - size;
        int maxY = host.getScreenHeight() - size;
        // Clamped first, so a ball already past an edge, as when docked, counts as lying on that
        // edge.
        int x = Math.max(0, Math.min(host.getPosX(), maxX));
        int y = Math.max(0, Math.min(host.getPosY(), maxY));
        int beyond = docked ? size / 2 : 0;

        // Only the coordinate of the nearest edge changes. Ties go left, then right, then top,
        // then bottom. On a 1080 by 1920 screen with a 100 px ball, maxX is 980. A ball at (900,
        // 500) is 80 px from the right edge, so it goes to x 980, or 1030 when docked.
        int min = Math.min(Math.min(x, maxX - x), Math.min(y, maxY - y));
        if (min == x) {
            x = -beyond;
        } else if (min == maxX - x) {
            x = maxX + beyond;
        } else if (min == y) {
            y = -beyond;
        } else {
            y = maxY + beyond;
        }
        return new int[]{x, y};
    }
}
