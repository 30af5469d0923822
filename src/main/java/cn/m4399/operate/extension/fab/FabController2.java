/*
 * Coordinates the floating ball for one activity: it builds the ball, the dock popup, the close
 * area and a watcher for the activity layout, then receives drag, move, tap and layout callbacks
 * and routes them to those views. Moving the ball shows the close area and tracks hover; the next
 * activity touch hides it and, if the ball was over it, opens the hide settings dialog and blocks
 * taps for 500 ms. Show and hide timings add up into a duration that is reported when the ball is
 * hidden, with pauses marked by markPaused carried over into the total. If the activity is invalid
 * at construction, all views stay null and only the methods that check for null are usable.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Device;

import org.json.JSONObject;

class FabController2 implements FabListener, ActivityLayoutWatcher.WatcherCallback, FabFloatView.ScrollListener {

    private ActivityLayoutWatcher floatWindow;
    private FabFloatView ballView;
    private FabPopView dockHelper;
    private DeviceSupport tipView;
    private CloseAreaView closeArea;
    private FabBuilders.FabCallback listener;
    /**
     * Cleared while the hide dialog is opened from a drop on the close area; taps are ignored
     * until a delayed task sets it back.
     */
    private boolean ready = true;
    private long startTime;
    private long totalDuration;
    private boolean pending;
    private boolean timing;
    private int activityHash;

    /**
     * The ball is built first, then the close area and dock from the same activity; its hash is
     * kept so callers can match the controller to an activity.
     */
    FabController2(FabBuilders.WindowBuilder config) {
        Activity activity = config.activity;
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        this.floatWindow = new ActivityLayoutWatcher(activity);
        ballView = BallView.builder(activity)
                .setLogoStyle(config.logoStyle)
                .setAnchor(config.position)
                .build();
        this.activityHash = activity.hashCode();
        this.closeArea = new CloseAreaView(activity);
        this.dockHelper = new FabPopView(activity);
    }

    @Override
    public void onStarted(Activity activity) {
    }

    @Override
    public void onDestroyed(Activity activity) {
        hide();
    }

    @Override
    public void onHidden(Activity activity) {
    }

    /**
     * Passes the new screen size to the dock, the ball and the close area so each can re-place
     * itself.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        dockHelper.onSizeChanged(width, height);
        ballView.onSizeChanged(width, height);
        closeArea.updateScreenSize(width, height);
    }

    /**
     * Ends any timing run before the views are torn down, then saves the ball position, ends any
     * drag, removes the close area, closes the dock and detaches the layout watcher.
     */
    @Override
    public void hide() {
        onVisibilityChanged(false, false);
        if (ballView != null) {
            ballView.hide(false);
            if (ballView.isShowing()) ballView.savePosition(false);
            ballView.notifyDragStop();
            closeArea.remove();
            dockHelper.dismiss();

            floatWindow.detach();
        }
        if (tipView != null) {
            tipView.hide();
        }

        ClickEventReporter.reportEvent(130);
    }

    @Override
    public void show() {
        // restorePosition runs before the ball is shown so it appears at its stored place, and the
        // listener is set before show so the first gestures reach this controller.
        if (ballView.isShowing()) return;
        ballView.restorePosition(); // recover ball to the last stored position

        floatWindow.attach(this);
        ballView.setListener(this); // set move, tap listener
        ballView.show();
    }

    @Override
    public boolean isShowing() {
        return ballView.isShowing();
    }

    /**
     * The dock is filled with the prompt and action, then placed next to the ball through the
     * no-argument onDragStart.
     */
    @Override
    public void onDragStart(FabBuilders.FabPrompt fabPrompt, FabBuilders.PromptAction promptAction) {
        if (!isShowing()) return;
        dockHelper.show(fabPrompt, promptAction);
        onDragStart();
    }

    @Override
    public void resetDock() {
        dockHelper.clearAll();
    }

    @Override
    public void setListener(FabBuilders.FabCallback listener) {
        this.listener = listener;
    }

    /**
     * Showing only restarts the clock. Hiding while timing either folds the elapsed time into
     * totalDuration when a pause was marked, or reports the total; for example shown at 1000,
     * paused at 4000 and hidden at 9000 reports 8000.
     */
    @Override
    public void onVisibilityChanged(boolean show, boolean hasPendingPaused) {
        if (show) {
            startTime = System.currentTimeMillis();
        } else if (timing) {
            long now = System.currentTimeMillis();
            hasPendingPaused = hasPendingPaused && pending;
            if (hasPendingPaused) {
                totalDuration += now - startTime;
                startTime = System.currentTimeMillis();

                // reset pending
                pending = false;
            } else {
                JSONObject extend = new JSONObject();
                try {
                    extend.put("duration", String.valueOf(totalDuration + now - startTime));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ClickEventReporter.reportEventWithExtend(73, extend.toString());
                // The extra event is sent only when no pause was pending and nothing had been
                // accumulated.
                if (!pending && totalDuration <= 0) ClickEventReporter.reportEvent(72);
                totalDuration = 0;
                timing = false;
            }
        }
    }

    @Override
    public void onDragStart(FabBuilders.FabPrompt fabPrompt) {
        onDragStart(fabPrompt, null);
    }

    @Override
    public void onTap() {
        // Taps are dropped when no callback is set or while ready is false after a drop on the
        // close area.
        if (listener == null || !ready) return;

        onVisibilityChanged(true, false);
        listener.onFabAction();
    }

    @Override
    public void onDoubleTap() {
        ProviderHub.getInstance().getFabController().updateProxy(false);
        ballView.savePosition(false);
    }

    /**
     * While the ball moves, the dock is closed and the close area is shown and checked against the
     * new position.
     */
    @Override
    public void onMove(int x, int y) {
        dockHelper.dismiss();
        closeArea.show();
        closeArea.updateHover(x, y);
    }

    /**
     * Any touch on the activity ends a drag: the close area hides, and if the ball was over it and
     * no dialog is open, the hide dialog opens with taps blocked.
     */
    @Override
    public void onActivityTouch(Context c, boolean hasDialog) {
        closeArea.hide();
        if (closeArea.isHovered() && !hasDialog) {
            ready = false;

            // show dialog setting
            HideSettingsDialog.showHideDialog(c);
        }
        ClickEventReporter.reportEvent(1);
        // ready is set back after 500 ms on the main thread for every touch, not only after the
        // dialog.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        }, 500);
    }

    @Override
    public void onDragStart() {
        int x = ballView.getPosX();
        int y = ballView.getPosY();
        int size = ballView.getBallSize();

        dockHelper.showAt(x, y, size);
    }

    @Override
    public void onDragEnd() {

    }

    public void markPaused() {
        pending = true;
    }

    void markTimingStart() {
        timing = true;
    }

    int getActivityHash() {
        return activityHash;
    }

    Pair<Integer, Integer> getBallPosition() {
        return new Pair<>(ballView.getPosX(), ballView.getPosY());
    }

    /**
     * Makes the ball visible again and refreshes its position; the tip view is hidden while the
     * ball is up.
     */
    void showBall() {
        if (ballView != null) {
            ballView.setVisibility(View.VISIBLE);
            ballView.show();
            ballView.refreshPosition();
            if (tipView != null) tipView.hide();
        }

        // dock view
        if (dockHelper != null) {
            dockHelper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With updatePosition true the current position is saved before the ball is hidden.
     */
    void hideBall(boolean updatePosition) {
        if (ballView != null) {
            ballView.setVisibility(View.GONE);
            if (updatePosition) ballView.savePosition(true);
            ballView.hide(true);
        }

        if (dockHelper != null) dockHelper.setVisibility(View.GONE);
        if (closeArea != null) closeArea.hide();
    }

    /**
     * Saves the position, hides without saving again, then restores and shows, so the ball is
     * redrawn at the saved place.
     */
    void resetBall() {
        if (ballView != null) {
            ballView.savePosition(true);
            hideBall(false);
            ballView.restorePosition();
            showBall();
        }
    }

    @Override
    public void setBallHighlight(boolean entering) {
        if (!isShowing()) return;
        ballView.setBadgeVisible(entering);
    }

    void setBallLocked(boolean locked) {
        if (ballView != null) ballView.setGestureLocked(locked);
    }

    boolean isDockShown() {
        return HideSettingsDialog.isStartGameHidden();
    }

    /**
     * True only when the ball was dropped over the close area and the ball is now gone.
     */
    boolean isCloseAreaShown() {
        return closeArea != null && closeArea.isHovered() && ballView.getVisibility() == View.GONE;
    }

    boolean isSidebarShown() {
        return HideSettingsDialog.isSensorSet();
    }

    boolean isBallVisible() {
        return isShowing() && ballView.getVisibility() == View.VISIBLE;
    }

    /**
     * Only ACTION_DOWN is checked, using raw screen coordinates; a ball at (0, 0) is treated as
     * having no position and ignored.
     */
    void handleBallClick(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) return;

        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        // check if in ball
        Pair<Integer, Integer> ball = getBallPosition();
        int ballX = ball.first == null ? 0 : ball.first;
        int ballY = ball.second == null ? 0 : ball.second;
        if (ballX == 0 && ballY == 0) return;

        int ballSize = ballView.getBallSize();
        AlLog.i("assist click ballX: %s, ballY: %s, ballSize: %s", ballX, ballY, ballSize);
        int widthSize = ballSize / 2;
        boolean notNotch = !OperateCenter.getInstance().getConfig().compatNotch();
        String model = Device.Model;
        // For these device models, when notch compatibility is off, the right-hand extra width
        // becomes the absolute ball x and the ball y is made positive.
        if (notNotch && (model.equals("SM-G9730") || model.equals("ANE-TL00") || model.equals("V2199A") || model.contains("YAL-AL") || model.equals("V2196A"))) {
            widthSize = Math.abs(ballX);
            ballY = Math.abs(ballY);
        }
        AlLog.i("assist click x: %s, y: %s", x, y);
        // The hit box extends a third of the ball size left and up and extends right by ballSize
        // plus widthSize; with ball at (100, 200) and size 180, x must be in (40, 370) and y in
        // (140, 380).
        if (x > ballX - ballSize / 3 && x < ballX + ballSize + widthSize && y > ballY - ballSize / 3 && y < ballY + ballSize) {
            ProviderHub.getInstance().getFabController().onFabClicked();
        }
    }

    /**
     * The hide setting is stored first; the tip view is created once and attached only when it is
     * first created with hide false.
     */
    void showHint(boolean hide, String click_hide, String click_show) {
        // update dialog setting status
        HideSettingsDialog.applyHide(hide);

        if (tipView == null) {
            tipView = new DeviceSupport();
            if (!hide) {
                Activity activity = ProviderHub.getInstance().getActivity();
                tipView.attach(activity);
            }
        }
        if (hide) {
            tipView.hide();
            ActivityExt.toast(click_hide);
        } else {
            tipView.show();
            // Pad devices always get the hide text, other devices get the show text.
            ActivityExt.toast(!DeviceSupport.isPadDevice() ? click_show : click_hide);
        }
    }
}
