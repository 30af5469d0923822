package cn.m4399.operate.video.record.sus;

import android.content.Context;

/**
 * A floating window that TouchHandler can drag, snap to a side edge and close with a tap.
 */
interface Draggable {
    Context getContext();

    /**
     * Along with getPosY, this is the window's position, which moveBy changes.
     */
    int getPosX();

    int getPosY();

    int getWidth();

    int getHeight();

    int getScreenWidth();

    int getScreenHeight();

    void moveBy(int dx, int dy);

    /**
     * @param x the tap position relative to the window's left edge
     */
    void close(int x);

    /**
     * Lets TouchHandler queue work for the window and cancel it with removeCallbacks.
     */
    boolean post(Runnable action);

    boolean removeCallbacks(Runnable action);
}
