/*
 * Dispatches anti-addiction events from the AntiEventSink callbacks to AntiPopupController dialogs
 * and bubbles, and keeps the play-time counters that drive heartbeats through AntiHeartbeat.
 * init() must run first because it creates dialogHost, antiSession and watchdog, and most other
 * methods use them without a null check. start(), reached only through setChecked, schedules the
 * Watchdog and sets watchState and tick to 1. Each setFrozen(false) then adds interval seconds to
 * both counters and to the stored per-user count, and posts checkTask when tick reaches a multiple
 * of the heartbeat interval. stop2, restart and pause set both counters to -1 and reset the
 * session.
 */
package cn.m4399.operate.addiction.anti;

import android.text.TextUtils;

import cn.m4399.operate.ActionItem;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.LoginPageConfig;
import cn.m4399.operate.Notice;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupModel;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.account.OauthResults;
import cn.m4399.operate.fv.AlertInfo;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.persist.SdkPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 防沉迷管理器，防沉迷的各个事件均由此类分发
 */
public class AntiManager implements AntiEventSink {
    static JULLogger LOG = JUL.getLogger("Aga");
    private static final int CHECK_INTERVAL_MS = 1000;
    private static final int STEP_SECONDS = 5;
    private final AppLog handler = new AppLog();

    /**
     * Total counted seconds: 1 after start(), -1 after stop2, restart or pause, and returned by
     * getState().
     */
    private int watchState = 1;

    // Accumulated seconds since the last check reset.
    private int tick = 1;

    // Seconds added on every watchdog round.
    private int interval = STEP_SECONDS;
    private Watchdog watchdog;
    /**
     * Posted to handler to request a heartbeat from antiSession; start(true) posts it, and
     * setFrozen posts it when tick reaches the heartbeat interval.
     */
    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            antiSession.startHeartbeat();
        }
    };
    /**
     * Only one pending countdown is kept, because onAlertResult cancels the previous one before
     * replacing it.
     */
    private CountDown countDown;
    /**
     * Set by setFrozen; while it is true, CountDown.run neither decrements nor shows anything.
     */
    private boolean paused;
    private AntiPopupController dialogHost;
    private AntiHeartbeat antiSession;

    public void init() {
        String today = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
        // A count of 0 under today's year_month_day key means init has not run today, so counts
        // from earlier days are cleared and today's count starts at 1.
        long days = AntiPrefs.getCount(today);
        if (days == 0) {
            AntiPrefs.clearCounts();
            AntiPrefs.setCount(today, 1); // For today
        }

        // Creating the three collaborators here is why init must precede every other call.
        dialogHost = new AntiPopupController(this);
        antiSession = new AntiHeartbeat(this);
        watchdog = new Watchdog(this);
    }

    public boolean isEnabled() {
        return antiSession.useToken;
    }

    @Override
    public void setEnabled(boolean loginMode) {
        dialogHost.setLoginMode(loginMode);
    }

    /***********************************************************************************
     * Manage
     ***********************************************************************************/

    /**
     * 停止防沉迷计时，但不关闭已显示的弹框
     */
    public void stop2() {
        // Guards against calls made before init.
        if (watchdog == null) {
            return;
        }
        // Order: stop the watchdog so no further setFrozen rounds add time, cancel any countdown,
        // then mark the counters -1 and reset the heartbeat session.
        watchdog.cancel();

        reset();
        watchState = -1;
        tick = -1;

        antiSession.reset();
    }

    /**
     * 停止防沉迷计时，并关闭所有弹框
     */
    public void restart() {
        LOG.d("anti destroy");
        if (watchdog == null) {
            return;
        }
        watchdog.cancel();
        // Unlike stop2, this also dismisses all dialogs and clears the watching flag.
        refresh();

        reset();
        watchState = -1;
        tick = -1;

        antiSession.reset();
    }

    public void refresh() {
        if (dialogHost != null) {
            dialogHost.dismissAll();
        }
        setWatching(false);
    }

    @Override
    public void pause() {
        // Same counter reset as stop2, but the watchdog is not cancelled, so a later
        // setFrozen(false) continues from -1: with interval 5, tick becomes 4.
        reset();
        watchState = -1;
        tick = -1;

        antiSession.reset();
    }

    public void setChecked(boolean doHeartbeat) {
        // restart runs first so the previous session, its dialogs and its countdown are cleared
        // before start schedules again; if start cannot refresh the user id, everything stays
        // stopped.
        restart();
        start(doHeartbeat);
    }

    @Override
    public void reset() {
        // Only the countdown is cancelled; the counters and the watchdog are untouched.
        if (countDown != null) {
            countDown.cancel();
        }
    }

    /**
     * 暂停或恢复计时，恢复时累计时长并在需要时立即检查。
     *
     * @param b true 暂停，false 恢复
     */
    @Override
    public void setFrozen(boolean b) {
        paused = b;
        if (b) {
            return;
        }

        // Reached only on resume, so paused rounds add nothing to watchState, tick or the stored
        // per-user total.
        watchState += interval;
        tick += interval;
        AntiPrefs.addCount(antiSession.getUserId(), interval);

        // 累计时长到达心跳间隔时立即检查。
        if (tick % antiSession.heartbeatInterval < interval) {
            // With interval 5 and heartbeatInterval 60, tick 56 gives 56, so there is no check;
            // the next round gives tick 61, and 61 % 60 = 1 < 5, so one check is posted for each
            // 60-second span.
            handler.post(checkTask);
        }
    }

    /**
     * @param watch true 正在防沉迷中，false 未在防沉迷中
     */
    public void setWatching(boolean watch) {
        // refresh() clears this flag, and CountDown sets it when its final dialog appears.
        antiSession.hasPendingAction = watch;
    }

    /**
     * 是否正在防沉迷中？
     *
     * @return true 正在防沉迷中，false 未在防沉迷中
     */
    public boolean isWatching() {
        return antiSession.hasPendingAction;
    }

    public void setInterval(int newInterval) {
        // Takes effect on the next setFrozen(false), changing both the seconds added and the width
        // of the window used in its heartbeat test.
        interval = newInterval;
    }

    @Override
    public int getState() {
        return watchState;
    }

    public int getStatusCode() {
        return antiSession.responseCode;
    }

    @Override
    public boolean isActive() {
        // Reports whether dialogHost is showing a dialog, not whether counting is running.
        return dialogHost.isDialogShowing();
    }

    /***********************************************************************************
     * Actions.
     ***********************************************************************************/

    /**
     * Starts the watchdog and resets the counters.
     */
    private void start(boolean doHeartbeat) {
        // Without a refreshed user id nothing is scheduled and the counters keep their previous
        // values.
        if (!antiSession.refreshUserId()) {
            return;
        }
        LOG.d("start watch");
        watchdog.schedule();
        // Watchdog owns a separate AppLog instance, so this cancelAll on the manager's handler
        // leaves the round just scheduled in place.
        handler.cancelAll();
        watchState = 1;
        tick = 1;

        // true sends a heartbeat at once instead of waiting for tick to reach the interval.
        if (doHeartbeat) {
            handler.post(checkTask);
        }
    }

    /**
     * @param user     渠道用户信息
     * @param listener 接收请求结果的监听器
     */
    public void check(final UserModel user, boolean force, boolean checker,
                      final AlListener<PopupConfig> listener) {

        antiSession.sendHeartbeat(user, force, checker, new AlListener<PopupConfig>() {
            @Override
            public void onFinished(AlResult<PopupConfig> result) {
                // On login success the SDK's init is finished with this user before the caller's
                // listener runs; the listener is called for every result.
                if (OauthResults.isLoginSuccess(result)) {
                    SdkInitializer.finishInit(user.isValid(), user.toUser());
                }
                listener.onFinished(result);
            }
        });
    }

    /**
     * @param user     需要上报防沉迷的用户信息
     * @param listener 接收请求结果的监听器
     */
    public void sendHeartbeatNow(UserModel user, AlListener<PopupConfig> listener) {
        antiSession.sendHeartbeatNow(user, listener);
    }

    /**
     * Popup showing immediately.
     *
     * @param action        which popup to show
     * @param contentConfig 自定义文本内容
     */
    @Override
    public void onAlertEvent(final ActionItem action, Map<String, Object> contentConfig) {
        // Show dialog once while first install
        boolean canShow = true;
        // onlyFirst popups are keyed by uid: the flag is read and then written true to
        // SdkPreference, so only the first event for that uid shows the dialog and later events
        // are suppressed.
        if (action.onlyFirst) {
            String uid = ProviderHub.getInstance().getUserModel().uid;
            String key = uid + "_ON_DIALOG_SHOW_FIRST_INSTALL";
            canShow = !SdkPreference.get(key, false);
            SdkPreference.set(key, true);
        }
        LOG.d("onDialogShow->show={0},dialog={1}", canShow, action);

        if (canShow) {
            dialogHost.showAgaDialog(action, contentConfig);
        }
    }

    /**
     * Popup after some moments.
     *
     * @param action  which popup to show
     * @param countCB 倒计时配置
     */
    @Override
    public void onAlertResult(final ActionItem action, Map<String, Object> contentConfig,
                              final PopupConfig.CountdownConfig countCB, final int timeSafe) {
        // Cancelling first keeps a single countdown alive, so a newer result replaces the older
        // timer and its bubbles.
        if (countDown != null) {
            countDown.cancel();
        }

        // timeSafe becomes the countdown's starting seconds, and the 5000 ms delay matches the 5
        // seconds each run subtracts.
        countDown = new CountDown(action, contentConfig, countCB, timeSafe);
        handler.schedule(countDown, 5000);
    }

    /**
     * @param statCB 数据统计参数
     */
    @Override
    public void onParams(Map<String, Object> statCB) {
        // Forwards the statistics to the heartbeat session so it can complete its pending action.
        antiSession.finishPendingAction(statCB);
    }

    /**
     * Bubble is shown immediately.
     *
     * @param bubble 气泡配置
     */
    @Override
    public void onUpdateEvent(Notice bubble, Map<String, Object> paramsCB) {
        LOG.d("onBubbleShow->={0}", bubble);
        // TextUtils.isEmpty treats null and empty text alike, so a bubble without content is
        // dropped.
        if (TextUtils.isEmpty(bubble.content)) {
            return;
        }
        dialogHost.showBubbleDialog(bubble, paramsCB);
    }

    /**
     * @param dialog 实名认证弹框配置
     */
    @Override
    public void onLoginEvent(PageConfig dialog, Map<String, Object> paramsCB) {
        // Show dialog once while first install.
        boolean canShow = true;
        // Same first-show rule as onAlertEvent, with its own key so each popup kind is tracked
        // separately.
        if (dialog.onlyFirst) {
            String uid = ProviderHub.getInstance().getUserModel().uid;
            String key = uid + "_ON_AUTH_DIALOG_FIRST_INSTALL";
            canShow = !SdkPreference.get(key, false);
            SdkPreference.set(key, true);
        }
        LOG.d("onAntiAuthDialogShow->show={0},dialog={1}", canShow, dialog);

        if (canShow) {
            dialogHost.showButtonDialog(dialog, paramsCB, null);
        }
    }

    /**
     * @param dialog 气泡配置
     */
    @Override
    public void onFloatViewEvent(AlertInfo dialog, Map<String, Object> paramsCB) {
        LOG.d("onBubbleShow->={0}", dialog);
        // An alert without content is dropped here as well.
        if (TextUtils.isEmpty(dialog.content)) {
            return;
        }
        dialogHost.showFvBubble(dialog, paramsCB);
    }

    /**
     * @param dialog 审核弹框内容
     */
    @Override
    public void onReportEvent(LoginPageConfig dialog, Map<String, Object> paramsCB) {
        // Show dialog once while first install.
        boolean canShow = true;
        // Same per-uid first-show rule, with a key of its own.
        if (dialog.onlyFirst) {
            String uid = ProviderHub.getInstance().getUserModel().uid;
            String key = uid + "_ON_REVIEW_DIALOG_FIRST_INSTALL";
            canShow = !SdkPreference.get(key, false);
            SdkPreference.set(key, true);
        }
        LOG.d("onManualCheckDialogShow->show={0},dialog={1}", canShow, dialog);

        if (canShow) {
            dialogHost.showPopupDialog(dialog, paramsCB, null);
        }
    }

    /**
     * FVStatus 弹框
     *
     * @param dialog 弹框参数
     */
    @Override
    public void onFloatWindowEvent(FaceVerifyInfo dialog, Map<String, Object> paramsCB) {
        // Show dialog once while first install.
        boolean canShow = true;
        // Same per-uid first-show rule, with a key of its own.
        if (dialog.onlyFirst) {
            String uid = ProviderHub.getInstance().getUserModel().uid;
            String key = uid + "_ON_FV_STATUS_DIALOG_FIRST_INSTALL";
            canShow = !SdkPreference.get(key, false);
            SdkPreference.set(key, true);
        }
        LOG.d("onFVStatusDialogShow->show={0},dialog={1}", canShow, dialog);

        if (canShow) {
            dialogHost.showFvDialog(dialog, paramsCB);
        }
    }

    // 显示文字弹框
    @Override
    public void onConfigEvent(final PopupModel tip, Map<String, Object> config) {
        dialogHost.showTipDialog(tip, config);
    }

    // 隐藏文字弹框
    @Override
    public void stop() {
        dialogHost.hideTipDialog();
    }

    @Override
    public void resume() {
        // watchState keeps its total; only the interval phase restarts.
        tick = 1; // Restart the tick counting from now.
    }

    /**
     * Delayed popup: each run subtracts STEP_SECONDS from remaining, shows the bubble configured
     * for a moment when remaining falls in that moment's window, and shows the action dialog once
     * remaining reaches 0.
     */
    private class CountDown implements Runnable {
        private final ActionItem action;
        private final PopupConfig.CountdownConfig config;
        private final Map<String, Object> map;
        private int remaining;
        /**
         * Set after the final dialog or by cancel, after which runs do nothing.
         */
        private boolean done;

        private CountDown(ActionItem action, Map<String, Object> map,
                          PopupConfig.CountdownConfig config, int start) {
            this.config = config;
            this.action = action;
            this.remaining = start;
            this.map = map;
        }

        @Override
        public void run() {
            // Count down with the interval
            if (!done && !paused) {
                int remain = remaining -= STEP_SECONDS;
                LOG.d("count down remain ={0}", remain);

                // Example with moments [30, 10] and a start of 35: remain 30 matches 30, 25 and 20
                // match nothing, 10 matches 10, 5 matches nothing, and 0 returns 0.
                int step = findStep(remain, config.moments);
                if (step > 0) {
                    // A moment with no configured bubble shows nothing.
                    Notice bubble = config.popupsByMoment.get(step);
                    if (bubble != null) {
                        dialogHost.showBubbleDialog(bubble, map);
                    }
                } else if (step == 0) { // The count was down, so show the dialog
                    // Marked before showing, so isWatching() is already true while the dialog is
                    // up.
                    setWatching(true);
                    dialogHost.showAgaDialog(action, map);
                    done = true;
                }
            }
        }

        // Returns 0 when finished, the moment whose step contains remain, or -1.
        private int findStep(int remain, List<Integer> moments) {
            // Tested before the moments, so a count that reaches or passes zero always finishes.
            if (remain <= 0) {
                return 0;
            }

            for (int point : moments) {
                // The window is (point - 5, point], so with 5-second steps each moment below the
                // starting value matches exactly one run.
                if (remain <= point && remain > point - STEP_SECONDS) {
                    return point;
                }
            }

            return -1;
        }

        private void cancel() {
            // Marks the countdown done and zeroes remaining so any later run does nothing, then
            // removes it from handler.
            done = true;
            remaining = 0;
            handler.cancel(this);
        }
    }
}
