package cn.m4399.operate.extension.fab;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.m4399.operate.provider.ProviderHub;

class FabTouchHandler implements Flinger.Listener {
    private final FabHost host;
    private final GestureDetector gestureDetector;
    private final Flinger flinger;
    /**
     * The edge the ball currently leans to.
     */
    int edge = 1;
    int edgeOffset;
    /**
     * Edge ratio of the ball when it is over the edge.
     */
    float edgeRatio;
    /**
     * Records the down coordinate to compare the moved distance with the touch slop.
     */
    int downRawX, downRawY;

    /**
     * Record the point last raw coordinate to compute the moving direction.
     */
    private int lastRawX, lastRawY;
    /**
     * Touch slop
     */
    private static int touchSlop;
    /**
     * Mark the state of whether the ball has been tapped
     */
    private boolean tapped;
    /**
     * Ignore follow action after down action.
     */
    private boolean ignoreTouch;
    /**
     * Marks that the ball has been released
     */
    private boolean released;

    FabTouchHandler(FabHost host) {
        this.host = host;

        flinger = new Flinger(host, this);
        touchSlop = ViewConfiguration.get(host.getContext())
            .getScaledTouchSlop();

        gestureDetector = new GestureDetector(host.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent p1) {
                // Returning false from onDown is tolerated because onTouch always returns true, so
                // later events still arrive.
                return false;
            }

            @Override
            public void onShowPress(MotionEvent p1) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent p1) {
                host.notifyRelease();
                // Read by onTouch right after this detector call to end handling of the gesture.
                tapped = true;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent p1, MotionEvent p2,
                                    float p3, float p4) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent p1) {
                host.notifyTap();
                stopFling();
            }

            @Override
            public boolean onFling(MotionEvent p1, MotionEvent p2,
                                   float p3, float p4) {
                return false;
            }
        });
    }

    /**
     * Check if the ball's brightness area is outside half of the outside rect.
     *
     * @return brightness area is outside
     */
    private boolean isOutsideHalf() {
        int left = host.getPosX();
        int top = host.getPosY();

        int marge = host.getBallSize() / 2;
        // True once the position leaves the screen by more than half a ball on any side; moves are
        // then refused.
        return left < -marge || left > host.getScreenWidth() + marge ||
            top < -marge || top > host.getScreenHeight() + marge;
    }

    @Override
    public void onAnimationDone() {
        // Only a drag that ended with ACTION_UP reports drag end, once per release.
        if (released) {
            if (ProviderHub.getInstance().getFabController().isFabVisible()) {
                host.notifyDragEnd();
            }
            released = false;
        }
    }

    void stopFling() {
        flinger.stop();
    }

    void startFling() {
        flinger.start();
    }

    /**
     * Updates the edge offset(effect to the state of edge panel)
     */
    void updateEdge(int posX, int posY) {
        int ballSize = host.getBallSize();
        // Half a ball is the full-depth unit: at posY = -anchor the top offset reaches -180 and
        // edgeRatio 1.
        float anchor = ballSize >> 1;

        edgeOffset = 0;
        edgeRatio = 0;

        // Top and bottom take priority; the left edge only counts above five sixths of the screen
        // height, so the lower-left corner falls through to the right-edge check or none.
        if (posY <= 0) {
            this.edge = 3;
            edgeOffset = (int) (posY * 180f / anchor);
            edgeRatio = Math.abs(edgeOffset / 180f);
        } else if (posY >= host.getScreenHeight() - ballSize) {
            this.edge = 4;
            edgeRatio = (posY - host.getScreenHeight() + ballSize) / anchor;
        } else if (posX <= 0 && posY < host.getScreenHeight() * 5 / 6) {
            this.edge = 1;
            edgeOffset = (int) (-posX * 90f / anchor);
            edgeRatio = Math.abs(edgeOffset / 90f);
        } else if (posX >= host.getScreenWidth() - ballSize) {
            this.edge = 2;
            edgeOffset = (int) ((posX - host.getScreenWidth() + ballSize) * -90f / anchor);
            edgeRatio = (posX - host.getScreenWidth() + ballSize) / anchor;
        }
    }

    boolean onTouch(MotionEvent event) {
        // On touch down
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The down event resets fling state, shows the logo and restores full icon alpha
            // (255).
            flinger.reset();
            host.lockGesture(false);

            // Records the position of the start
            lastRawX = downRawX = (int) event.getRawX();
            lastRawY = downRawY = (int) event.getRawY();

            tapped = false;

            host.setEdgeState(255);
        }

        // Sets 'tapped' state if it's a tap.
        gestureDetector.onTouchEvent(event);

        // It's a tap event, do nothing and return.
        if (tapped) {
            return true;
        }

        // While locked, moves never reposition the ball; exceeding the slop only reports a drag
        // start.
        if (ignoreTouch) {
            float distance = Math.max(Math.abs(event.getRawX() - downRawX),
                Math.abs(event.getRawY() - downRawY));
            if (distance > touchSlop) {
                stopFling();
                host.notifyDrag(host.getContext(), true);
            }
            return true;
        }

        // On touch move
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            boolean shouldFling = false;

            // Compute the deltas between the last touch point and the present one.
            int currentRawX = (int) event.getRawX();
            int currentRawY = (int) event.getRawY();

            // Deltas come from the previous event, but the slop test uses the down point, so small
            // jitter before the slop is dropped rather than accumulated.
            int deltaX = currentRawX - lastRawX;
            int deltaY = currentRawY - lastRawY;

            lastRawX = currentRawX;
            lastRawY = currentRawY;

            // Move only after the touch slop is exceeded and while the ball stays within the outer rect.
            int distance = Math.max(Math.abs(currentRawX - downRawX),
                Math.abs(currentRawY - downRawY));
            if (distance > touchSlop) {
                shouldFling = true;
            }

            if (shouldFling && !isOutsideHalf()) {
                host.moveBy(deltaX, deltaY);

                // Move the dashboard synchronously
                int posX = host.getPosX();
                int posY = host.getPosY();
                host.onFlingMove(posX, posY);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            released = true;
            host.notifyDrag(host.getContext(), false);
            stopFling();
        }

        return true;
    }

    void setTouchLocked(boolean lock) {
        this.ignoreTouch = lock;
    }

    /**
     * Check if the brightness area is outside quarter of the outer rect.
     *
     * @return brightness area is outside
     */
    private boolean isOutsideQuarter() {
        int left = host.getPosX();
        int top = host.getPosY();

        int marge = host.getBallSize() / 4;
        // Allows a quarter ball past the top-left but keeps three quarters inside on the right and
        // bottom.
        return left < -marge || left > host.getScreenWidth() - marge * 3 ||
            top < -marge || top > host.getScreenHeight() - marge * 3;
    }
}
