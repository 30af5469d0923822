package cn.m4399.operate.extension.fab;

import android.content.Context;

/**
 * The ball window as its touch handler and flinger see it. Positions are in screen pixels and may
 * lie up to half a ball beyond the screen edges.
 */
interface FabHost {
    Context getContext();

    int getPosX();

    int getPosY();

    /**
     * This is in pixels; a position may pass an edge by half of it.
     */
    int getBallSize();

    /**
     * The screen size is in pixels, the same bounds that positions are measured against.
     */
    int getScreenWidth();

    int getScreenHeight();

    /**
     * The deltas are in the same screen pixels as getPosX and getPosY.
     */
    void moveBy(int deltaX, int deltaY);

    void onFlingMove(int posX, int posY);

    /**
     * A long press on the ball.
     */
    void notifyTap();

    /**
     * A single tap on the ball.
     */
    void notifyRelease();

    /**
     * The ball came to rest after it was released.
     */
    void notifyDragEnd();

    void notifyDragStop();

    /**
     * A drag began (true) or the finger was lifted (false).
     */
    void notifyDrag(Context context, boolean begin);

    /**
     * Sets the alpha of the ball icon, 255 being opaque.
     */
    void setEdgeState(int alpha);

    /**
     * Shows the hidden-state logo (true) or the normal one.
     */
    void lockGesture(boolean lock);
}
