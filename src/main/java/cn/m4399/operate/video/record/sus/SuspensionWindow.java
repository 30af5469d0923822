/*
 * Hosts the floating record control as a view added straight to the WindowManager, and moves it as
 * a Draggable driven by a TouchHandler. The constructor reads the screen size once and, depending
 * on autoHide, starts either the rotation or the timer inherited from SuspensionView. show() must
 * run before dragging has any effect, because moveBy returns early until the view is attached.
 * Each move clamps the vertical position and calls updateViewLayout only when the clamped position
 * has changed. A tap that ends in close() saves through the parent and passes the result's code
 * and message to the Listener's onFailed.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.RecordFloatParams;
import cn.m4399.operate.extension.fab.ScreenSizeHelper;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class SuspensionWindow extends SuspensionView implements Draggable {
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    /**
     * The handler keeps its own gesture and snap state, and hide() cancels its snap before
     * detaching the view.
     */
    private final TouchHandler touchHandler = new TouchHandler(this);

    /**
     * Guards addView and removeView so the view is added at most once and removed only while
     * added; it also gates moveBy.
     */
    private boolean attached;
    private int screenWidth;
    private int screenHeight;
    private int posX;
    private int posY;
    /**
     * lastX and lastY hold the last position sent to the window manager, so a move that lands on
     * the same spot skips the layout update.
     */
    private int lastX;
    private int lastY;

    private Listener listener;

    SuspensionWindow(Context context, ViewState viewState, boolean autoHide) {
        super(context, viewState, autoHide);

        layoutParams = RecordFloatParams.create();

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the screen size stays 0 and neither the rotation nor the timer
        // starts.
        if (windowManager == null) {
            return;
        }

        Pair<Integer, Integer> size = ScreenSizeHelper.getScreenSize(context);
        screenWidth = size.first;
        screenHeight = size.second;

        if (autoHide) {
            startRotation();
        } else {
            startTimer();
        }
    }

    @Override
    public int getPosX() {
        return posX;
    }

    @Override
    public int getPosY() {
        return posY;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void show() {
        if (!attached) {
            attached = true;

            windowManager.addView(this, layoutParams);
        }

        // Snapping runs on every show, even when the view is already attached, so the control
        // settles against a side edge.
        touchHandler.snapToEdge();
    }

    void hide() {
        if (attached) {
            touchHandler.cancelSnap();

            attached = false;

            try {
                // removeViewImmediate detaches synchronously; any failure is only printed, and the
                // view is still treated as detached.
                windowManager.removeViewImmediate(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    boolean isAttached() {
        return attached;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch on the control hides the bubble tip, once per gesture.
        if (listener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            listener.onClosed();
        }
        return touchHandler.handleTouch(event);
    }

    private void setPosition(int x, int y) {
        posX = layoutParams.x = x;
        posY = layoutParams.y = y;

        // posY and layoutParams.y are both clamped to the screen, so the window stays where posY
        // says.
        if (y < 0) {
            posY = layoutParams.y = 0;
        } else if (y > screenHeight - getHeight()) {
            posY = layoutParams.y = screenHeight - getHeight();
        }
    }

    @Override
    public void moveBy(int dx, int dy) {
        if (!attached) {
            return;
        }

        // The stored position advances by the raw delta before clamping. For example, with
        // screenHeight 1920, a view height of 120, posY 1790 and dy 20, the new y of 1810 is
        // clamped to 1800.
        posX += dx;
        posY += dy;
        setPosition(posX, posY);

        if (lastX == layoutParams.x && lastY == layoutParams.y) {
            return;
        }

        lastX = layoutParams.x;
        lastY = layoutParams.y;

        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close(int x) {
        // x is the tap's horizontal offset inside the control, computed by TouchHandler; the save
        // callback always reports through onFailed.
        save(x, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> aRet) {
                if (listener != null) {
                    listener.onFailed(aRet.code(), aRet.message());
                }
            }
        });
    }

    public interface Listener {
        void onClosed();

        void onFailed(int code, String msg);
    }
}
