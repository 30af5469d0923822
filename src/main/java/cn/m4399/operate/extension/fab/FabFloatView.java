/*
 * Hosts the floating ball in its own window added through WindowManager, and moves it by rewriting
 * the window layout parameters. Touch events go to a FabTouchHandler, which calls back into this
 * view as its FabHost: moveBy shifts the ball, and the notify methods pass gestures on to an
 * optional ScrollListener. posX/posY hold the logical position, which may sit up to half a ball
 * off screen, while layoutParams holds the window position clamped into the screen. savePosition
 * and restorePosition keep the window position as fractions of the screen size, and moveBy does
 * nothing until show has attached the window.
 */
package cn.m4399.operate.extension.fab;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.List;

/**
 * 可拖动的悬浮球窗口。
 */
class FabFloatView extends BallView implements ActivityLayoutWatcher.LayoutChangeCallback, FabHost {
    /**
     * Window position shared by show, moveBy, setPosition and savePosition; setPosition clamps its
     * x and y so the whole ball stays on screen.
     */
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    /**
     * Built with this view as its host, so every move and edge calculation it makes reads and
     * moves this view.
     */
    private final FabTouchHandler gesture = new FabTouchHandler(this);
    /**
     * Current X, Y position of the widget container. used ONLY in movement and
     * animation
     */
    private int posX, posY;
    /**
     * Receives the gesture events passed on by the notify methods; while it is null each of them
     * does nothing, and hide(false) clears it.
     */
    private ScrollListener listener;
    /**
     * Window coordinates last pushed to WindowManager, so moveBy can skip updateViewLayout when
     * clamping left the window where it was.
     */
    private int lastLayoutX, lastLayoutY;
    /**
     * Screen size read at construction and replaced in onSizeChanged only when the top task's
     * activity is ProviderHub's current activity; used for clamping and for the saved fractions.
     */
    private int screenWidth, screenHeight;

    /**
     * True from show adding the window until hide removes it; stops addView or removeViewImmediate
     * from running twice.
     */
    private boolean attached;

    /**
     * Gesture callbacks for the controller; the host methods below map onto them in their own
     * pairing, e.g. notifyTap calls onDragStart, notifyRelease calls onTap and notifyDragEnd calls
     * onDoubleTap.
     */
    public interface ScrollListener {
        void onTap();

        void onDoubleTap();

        void onMove(int posX, int posY);

        void onDragStart();

        void onDragEnd();

        void onActivityTouch(Context context, boolean first);

    }

    FabFloatView(Context context, BallConfig config) {
        super(context, config);

        layoutParams = ScreenSizeHelper.createLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> screenSize = ScreenSizeHelper.getScreenSize(context);
        screenWidth = screenSize.first;
        screenHeight = screenSize.second;
    }

    @Override
    public boolean onTouchEvent(MotionEvent p1) {
        // All touch handling, including tap detection and dragging, is passed to the handler,
        // whose onTouch returns true on every path, so the view keeps receiving the whole gesture.
        return gesture.onTouch(p1);
    }

    @Override
    public void notifyTap() {
        if (null != listener) {
            listener.onDragStart();
        }
    }

    @Override
    public void notifyDragStop() {
        if (null != listener) {
            listener.onDragEnd();
        }
    }

    @Override
    public void notifyDrag(Context activity, boolean begin) {
        if (null != listener) {
            listener.onActivityTouch(activity, begin);
        }
    }

    @Override
    public void notifyRelease() {
        if (null != listener) {
            listener.onTap();
        }
    }

    @Override
    public void notifyDragEnd() {
        if (null != listener) {
            listener.onDoubleTap();
        }
    }

    @Override
    public void onFlingMove(int posX, int posY) {
        if (null != listener) {
            listener.onMove(posX, posY);
        }
    }

    @Override
    public void onSizeChanged(int w, int h) {
        // Returns early only when the view is both detached and without a listener; either one is
        // enough to go on.
        if (!attached && null == listener) {
            return;
        }

        // 忽略尺寸未变化的通知
        if (w == screenWidth && h == screenHeight) {
            return;
        }

        // 跳过栈内非目标的屏幕尺寸变化通知
        List<ActivityManager.RunningTaskInfo> list = ((ActivityManager) ProviderHub.getInstance().getActivity().getSystemService(Context.ACTIVITY_SERVICE))
            .getRunningTasks(1);
        // getRunningTasks(1) asks for at most the top task; a null or empty list leaves the stored
        // size unchanged.
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            // 当前 Activity 为栈顶，才处理其 orientation 的变化
            if (cpn != null && cpn.getClassName().equals(ProviderHub.getInstance().getActivity().getClass().getName())) {
                // The new size is stored only for the top activity, so changes reported while
                // another activity is on top are ignored.
                screenWidth = w;
                screenHeight = h;

                gesture.stopFling();
                // A second stopFling runs 100 ms later on the current thread's looper, so the
                // calling thread must have a Looper.
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gesture.stopFling();
                    }
                }, 100);
            }
        }
    }

    void show() {
        // Adds the window once, and only if ProviderHub's current activity passes
        // AlChecker.isActivityValid; stopFling runs in either case.
        if (!attached && AlChecker.isActivityValid(ProviderHub.getInstance().getActivity())) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }
        gesture.stopFling();
    }

    boolean isShowing() {
        return attached;
    }

    void refreshPosition() {
        gesture.stopFling();
    }

    void restorePosition() {
        // 读取保存的位置百分比
        float percentX = SdkPreference.instance(getClass().getName()).getFloat("pctX", -1.0f);
        float percentY = SdkPreference.instance(getClass().getName()).getFloat("pctY", -1.0f);
        int x = (int) (screenWidth * percentX);
        int y = (int) (screenHeight * percentY);
        // Falls back to the anchor side only when both fractions are -1; if only one is -1, that
        // axis becomes minus the screen size, which setPosition clamps to the edge.
        if (percentX == -1.0f && percentY == -1.0f) {
            // anchorSide 0 puts the ball on the left edge, centred vertically, with the notch
            // height added in landscape; e.g. height 1080 and ball 120 give y 480.
            if (this.config.layout.anchorSide == 0) {
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    setPosition(0, (screenHeight - getBallSize()) / 2);
                } else {
                    setPosition(0, (screenHeight - getBallSize()) / 2 + NotchAdapter.getNotchHeight());
                }
            } else if (this.config.layout.anchorSide == 1) {
                // Side 1 centres the ball on the bottom edge, side 2 centres it on the right edge,
                // and side 3 centres it on the top edge with the notch height added to x in
                // portrait.
                setPosition((screenWidth - getBallSize()) / 2, screenHeight - getBallSize());
            } else if (this.config.layout.anchorSide == 2) {
                setPosition(screenWidth - getBallSize(), (screenHeight - getBallSize()) / 2);
            } else if (this.config.layout.anchorSide == 3) {
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    setPosition((screenWidth - getBallSize()) / 2 + NotchAdapter.getNotchHeight(), 0);
                } else {
                    setPosition((screenWidth - getBallSize()) / 2, 0);
                }
            } else {
                // default fab location
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    // Any other anchorSide: in portrait the ball sits on the left at one seventh
                    // of the free height plus 6 dp, e.g. (1920 - 120) / 7 = 257 px; in landscape
                    // it sits on the top at one seventh across.
                    setPosition(0, (screenHeight - getBallSize()) / 7 + Res.dip2px(6.0f));
                } else {
                    setPosition((screenWidth - getBallSize()) / 7, 0);
                }
            }
        } else {
            setPosition(x, y);
        }
    }

    /**
     * Moves the ball by the given deltas.
     */
    @Override
    public void moveBy(int deltaX, int deltaY) {
        // Ignored while detached, so a drag arriving after hide cannot move a removed window.
        if (!attached) {
            return;
        }

        // Deltas build on the logical position, which setPosition holds to at most half a ball off
        // screen, so a drag past that limit stops there.
        posX += deltaX;
        posY += deltaY;
        setPosition(posX, posY);
        // The edge is worked out from the logical position after clamping, and the handler's side,
        // offset and ratio are then handed to the drawing state.
        gesture.updateEdge(posX, posY);
        // Updates the edge state
        direction = gesture.edge;
        updateProgress(gesture.edgeOffset, gesture.edgeRatio);

        // Updates the layout
        // If layout stay unchanged, bypass the refresh routine.
        if (lastLayoutX == layoutParams.x && lastLayoutY == layoutParams.y) {
            return;
        }

        lastLayoutX = layoutParams.x;
        lastLayoutY = layoutParams.y;
        try {
            // updateViewLayout throws if the view is no longer attached to WindowManager; the
            // error is printed and the new position stays in the fields.
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setGestureLocked(boolean locked) {
        gesture.setTouchLocked(locked);
    }

    void hide(boolean silent) {
        if (attached) {
            // The flinger starts before the window is removed. With silent true the listener is
            // kept, so a later show goes on reporting to it; otherwise the listener is dropped.
            gesture.startFling();
            attached = false;

            if (!silent) {
                listener = null;
            }

            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable e) {
                FabController.LOG.e("remove scroll view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    void savePosition(boolean clear) {
        // 保存当前位置的百分比
        float percentX = layoutParams.x * 1f / screenWidth;
        float percentY = layoutParams.y * 1f / screenHeight;
        SdkPreference.instance(getClass().getName()).putFloat("pctX", clear ? -1f : percentX).apply();
        SdkPreference.instance(getClass().getName()).putFloat("pctY", clear ? -1f : percentY).apply();
    }

    private void setPosition(int x, int y) {
        // layoutParams takes x/y clamped so the whole ball stays on screen, while posX/posY may go
        // up to half a ball past any edge; e.g. ball 120, x -100 gives window x 0 and logical x
        // -60.
        posX = layoutParams.x = x;
        posY = layoutParams.y = y;
        int hide = getBallSize() / 2;
        int icon = getBallSize();

        // Keep the window itself inside the screen
        if (x < 0) {
            layoutParams.x = 0;
        } else if (x > screenWidth - icon) {
            layoutParams.x = screenWidth - icon;
        }
        if (y < 0) {
            layoutParams.y = 0;
        } else if (y > screenHeight - icon) {
            layoutParams.y = screenHeight - icon;
        }

        // Limit the logical position to at most half a ball outside the screen
        if (x < -hide) {
            posX = -hide;
        } else if (x > (screenWidth - hide)) {
            posX = screenWidth - hide;
        } else {
            posX = x;
        }

        if (y < -hide) {
            posY = -hide;
        } else if (y > (screenHeight - hide)) {
            posY = screenHeight - hide;
        } else {
            posY = y;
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

    void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public void setEdgeState(int state) {
        // Alpha level chosen by the touch handler, which passes 255 on touch down.
        setIconAlpha(state);
    }

    @Override
    public void lockGesture(boolean lock) {
        // The lock flag from the touch handler sets whether the logo is hidden; touch down passes
        // false.
        setLogoHidden(lock);
    }

}
