/*
 * Keeps the floating ball and the user center dialog in step with login state, the current game
 * activity and several independent hide requests. It observes an Observable and reacts to
 * UserModel updates by showing or hiding the ball, preloading the user center and registering
 * network and lifecycle listeners. The visible ball lives in a FabController2 proxy that
 * createProxy builds for the activity held weakly in activityRef; after creation, chained network
 * calls (red dot, delay coupon, custom prompt, complaint notice) each push a prompt onto the
 * proxy. Five hiddenBy flags record who asked to hide the ball, and showFab refreshes it only when
 * the other relevant flags are clear.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.ComplaintApi;
import cn.m4399.operate.EventReport;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Show or hide the ball.
 */
public class FabController implements FabBuilders.FabCallback, Observer {
    public static final JULLogger LOG = JUL.getLogger("Fab");

    /**
     * Kept in a field so the anonymous callback can unregister itself from the application when
     * the game activity is destroyed.
     */
    private ActivityLifecycle lifecycle;

    // Prevent popping the discount prompt repeatedly.
    private boolean couponSent = false;
    // Prevent popping the new message prompt repeatedly.
    private boolean newTipShown = false;

    private String userId;
    private WeakReference<Activity> activityRef;
    private long lastHideTime;
    /**
     * Static, so it is shared by every controller instance; createProxy and
     * checkOrientationChanged both write it.
     */
    private static int lastOrientation = -1;

    private FabController2 proxy;
    private UserCenterDialog userCenterDialog;

    /**
     * True after onFabClicked opens the user center and false after onFabAction; while true,
     * updateProxy returns early.
     */
    private boolean manualShow = false;

    /**
     * Each flag records one hide source set by hideFab; showFab clears only its own flag and shows
     * the ball again only when the other flags it checks are clear.
     */
    private boolean hiddenByFv, hiddenByUserCenter, hiddenByAssist, hiddenByRecord, hiddenByAccountSwitch;

    public enum ShowSource {
        ANTI, FV, USER_CENTER, ASSIST_HIDE_DIALOG, RECORD, CENTER_SET_HIDE, ACCOUNT_SWITCH
    }

    /**
     * Registers at once, so update receives every notification from the target, acting only on
     * UserModel arguments.
     */
    public FabController(Observable target) {
        target.addObserver(this);
    }

    private ProviderHub provider() {
        return ProviderHub.getInstance();
    }

    /**
     * Besides dropping the dialog, resets the FV and user center hide flags so they no longer
     * block a later showFab from another source.
     */
    private void hideUserCenter() {
        if (userCenterDialog != null) {
            userCenterDialog.dismiss();
            userCenterDialog.clearPage();
            userCenterDialog = null;
        }
        hiddenByFv = false;
        hiddenByUserCenter = false;
    }

    /**
     * Registers this controller again as the proxy's listener so the proxy can call back into it;
     * used after the preload finishes and when the network is not Wi-Fi.
     */
    private void attachProxy() {
        if (proxy != null) {
            proxy.setListener(this);
        }
    }

    /**
     * The proxy remembers the hash of the activity it was built for; a different hash from
     * getActivity means the game moved to another activity.
     */
    private void refreshFab() {
        final boolean isGameActivityChanged = null != proxy
                && proxy.getActivityHash() != getActivity().hashCode();
        // Nothing happens when the ball is visible on the same activity; otherwise, with assist on
        // and a valid activity, the proxy is rebuilt for a new activity, created if absent, or
        // simply shown again.
        if (!isFabVisible() || isGameActivityChanged) {
            if (provider().getConfigData().assist.enabled && AlChecker.isActivityValid(getActivity())) {
                if (proxy == null) {
                    createProxy();
                } else {
                    AlLog.v("[FAB] FAB proxy exist, game activity changed? %s",
                            isGameActivityChanged);
                    if (isGameActivityChanged) {
                        proxy = null;
                        createProxy();
                    } else {
                        // Same activity: the existing window is reused and the ball shown again
                        // rather than rebuilt.
                        proxy.showBall();
                        proxy.onVisibilityChanged(false, false);
                    }
                }
            }
        }
    }

    /**
     * Runs only when assist is enabled and the user model is valid; both registrations go to the
     * Application so they are not tied to one activity's context.
     */
    private void registerReceivers() {
        if (provider().getConfigData().assist.enabled && provider().getUserModel().isValid()) {
            // Listen network status.
            IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            receiver = new ConnectivityReceiver();
            getActivity().getApplication().registerReceiver(receiver, networkFilter);

            // Get the notification of the game being closed.
            getActivity().getApplication().registerActivityLifecycleCallbacks(
                    lifecycle = new ActivityLifecycle() {
                        @Override
                        public void onActivityDestroyed(Activity activity) {
                            super.onActivityDestroyed(activity);
                            // Matches by class name rather than instance, so a destroyed activity
                            // of the same class as the current one triggers the unregistering.
                            if (activity.getClass().getName().equals(
                                    getActivity().getClass().getName())) {
                                // The receiver null check makes the unregistering run once;
                                // afterwards receiver is null and later destroy events skip it.
                                if (receiver != null) {
                                    activity.getApplication().unregisterReceiver(receiver);
                                    activity.getApplication()
                                            .unregisterActivityLifecycleCallbacks(lifecycle);
                                    receiver = null;
                                }
                            }
                        }
                    });
        }

    }

    /**
     * Reads the requested orientation, not the current one; only the fixed portrait and sensor
     * portrait values count, so other portrait-like settings return false.
     */
    public boolean isPortrait() {
        return getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean isDragClosed() {
        return null != proxy && proxy.isSidebarShown();
    }

    public boolean isFabVisible() {
        return null != proxy && proxy.isBallVisible();
    }

    /**
     * Ignored while the ball is hidden; sets manualShow so later updateProxy calls return early
     * until onFabAction resets it.
     */
    public void onFabClicked() {
        if (!isFabVisible()) {
            return;
        }
        manualShow = true;
        ClickEventReporter.reportEvent(5);
        showUserCenter(provider().getConfigData().assist.entryUrl);
    }

    public void pauseProxy() {
        if (proxy != null) {
            proxy.markPaused();
        }
    }

    public void refreshProxy() {
        if (proxy != null) {
            proxy.setBallLocked(false);
        }
    }

    /**
     * An empty uid is handled as logout: hide the ball, forget the user and drop the dialog. A
     * first uid or the same uid shows the ball, preloads the user center, resets the one-shot
     * prompt flags and registers receivers. A different uid only records it and marks an existing
     * dialog's JS as not ready.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            UserModel model = (UserModel) arg;

            if (TextUtils.isEmpty(model.uid)) {
                // Clear user center dialog when login and logout repeatedly.
                hideFab(ShowSource.ACCOUNT_SWITCH);
                userId = null;
                hideUserCenter();
            } else if (userId == null || userId.equals(model.uid)) {
                userId = model.uid;
                showFab(ShowSource.ACCOUNT_SWITCH);
                showDelayedDialog(false);
                couponSent = false;
                newTipShown = false;
                registerReceivers();
            } else if (!TextUtils.equals(model.uid, userId)) {
                userId = model.uid;
                if (userCenterDialog != null) {
                    userCenterDialog.setJsReady(false);
                }
            }
            // Runs for every UserModel update, so the ball is unlocked whichever branch ran.
            if (proxy != null) proxy.setBallLocked(false);
        }
    }

    /**
     * Clearing userId too means the next UserModel update with a uid takes the first-login branch
     * in update.
     */
    private void releaseProxy() {
        if (proxy == null) {
            return;
        }
        proxy.hide();
        proxy.setListener(null);
        proxy = null;
        userId = null;
    }

    /**
     * Asks the session for a delay coupon and shows a coupon prompt for the first code 200 answer
     * since couponSent was last reset. Unless it returns early because no proxy exists, it then
     * continues with fetchCustomPrompt whether or not a prompt was shown.
     */
    private void checkCouponReward() {
        provider().getSession().fetchDelayCoupon(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                if (result.data() != null && result.data().json() != null
                        && result.data().json().optInt("code", 0) == 200
                        && !couponSent) {
                    // Set before the proxy check, so a prompt dropped for a missing proxy still
                    // counts as sent.
                    couponSent = true;
                    // Show delay coupon information.
                    int delayCouponTime = provider().getSession().getDelayCouponTime();
                    if (proxy == null) return;
                    // Divides by 60 rounding down, then raises 0 to 1: 150 gives 2 and 30 gives 1.
                    // A time of exactly 0 uses the receive text instead of this number.
                    int num = delayCouponTime / 60;
                    num = num == 0 ? 1 : num;
                    String content = delayCouponTime == 0 ? Res.getString(Res.string(
                                    "m4399_ope_fab_delay_coupon_receive"))
                            : Res.getString(Res.string("m4399_ope_fab_delay_prompt"), num);
                    proxy.onDragStart(new FabBuilders.PromptBuilder().setContent(content)
                            .setTip(Res.getString(Res.string("m4399_ope_fab_report_type_coupon_tip")))
                            .setHasAction(true)
                            .build(), new FabBuilders.PromptAction() {

                        @Override
                        public void onAction() {
                            // Passing true means that a changed orientation also restarts the user
                            // center preload through showDelayedDialog.
                            new UserCenterDialog(getActivity(),
                                    provider().getConfigData().coupon.url,
                                    "",
                                    false,
                                    checkOrientationChanged(true)).show();
                        }
                    });
                }
                fetchCustomPrompt();
            }
        });
    }

    /**
     * Highlights the ball when the red dot check succeeds, then checks the coupon reward.
     */
    private void checkPendingGift() {
        FabRedDotChecker redDotChecker =
                new FabRedDotChecker();
        // The highlight needs both success and an existing proxy; the coupon check below starts
        // right away without waiting for this result.
        redDotChecker.checkRedDot(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (proxy != null && result.success()) {
                    proxy.setBallHighlight(true);
                }
            }
        });

        checkCouponReward();
    }

    /**
     * Get config prompt, then the new complaint reply prompt.
     */
    private void fetchCustomPrompt() {
        // checkNewNotice is the first step of the callback and runs even when this fetch fails, so
        // the complaint notice check does not depend on the custom prompt succeeding.
        new CustomPromptApi().fetch(new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                checkNewNotice();
                if (!result.success()) {
                    return;
                }

                final JSONModel model = result.data();
                FabPreferences fabPreferences = new FabPreferences();
                // The returned flag, keyed by the prompt's time field, suppresses the prompt when
                // true, as does a missing proxy.
                final boolean isShown = fabPreferences.checkAndMarkNotice(
                        model.json().optString("time"));
                if (proxy == null || isShown) return;

                final String url = model.json().optString("url");
                // URLs containing the gift fragment report event 153 when the prompt is offered
                // and 152 when its action opens the user center.
                if (!TextUtils.isEmpty(url) && url.contains("#/gift")) {
                    ClickEventReporter.reportEvent(153);
                }

                proxy.onDragStart(new FabBuilders.PromptBuilder()
                                .setTitle(model.json().optString("title"))
                                .setContent(model.json().optString("content"))
                                .setTip(Res.getString(Res.string("m4399_ope_fab_report_type_custom_tip")))
                                .setHasAction(!TextUtils.isEmpty(url))
                                .setCancelable(true)
                                .build(),
                        new FabBuilders.PromptAction() {
                            @Override
                            public void onAction() {
                                ClickEventReporter.reportEvent(4);
                                // enterUc chooses between loading the URL inside the user center
                                // dialog and handing it to the system through an ACTION_VIEW
                                // intent.
                                if (model.json().optBoolean("enterUc")) {
                                    if (userCenterDialog != null) {
                                        userCenterDialog.setJsReady(false);
                                    }

                                    showUserCenter(url);

                                    if (url.contains("#/gift")) {
                                        ClickEventReporter.reportEvent(152);
                                    }
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(model.json().optString("url")));
                                    Activity ctx = getActivity();
                                    if (ctx != null) {
                                        ctx.startActivity(intent);
                                    }
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Shows the new-message prompt only while newTipShown is false and hasClickedNewMsg is false
     * for this id, then sets the flag; otherwise it only highlights the ball when isFirstCreate
     * returns true.
     */
    private void checkNewNotice() {
        new ComplaintApi().fetchComplaint(new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (proxy == null || !result.success()) return;

                final String id = result.data().json().optString("id");
                FabPreferences fabPreferences = new FabPreferences();

                if (!newTipShown && !fabPreferences.hasClickedNewMsg(id)) {
                    proxy.onDragStart(new FabBuilders.PromptBuilder()
                                    .setContent(Res.getString(Res.string("m4399_ope_fab_msg_prompt")))
                                    .setTip(Res.getString(Res.string("m4399_ope_fab_report_type_new_tip")))
                                    .setHasAction(true)
                                    .setCancelable(true)
                                    .build(),
                            new FabBuilders.PromptAction() {
                                @Override
                                public void onAction() {
                                    ClickEventReporter.reportEvent(3);
                                    openComplaintList(id);
                                }
                            }
                    );
                    proxy.setBallHighlight(true);
                    newTipShown = true;
                } else if (new FabPreferences().isFirstCreate()) {
                    proxy.setBallHighlight(true);
                }
            }
        });
    }

    /**
     * Falls back to the provider's activity until attachActivity stores one; once stored, the weak
     * reference may return null after the activity is collected.
     */
    public Activity getActivity() {
        return activityRef == null ? provider().getActivity() : activityRef.get();
    }

    private ConnectivityReceiver receiver;

    /**
     * Reacts to connectivity broadcasts only on Wi-Fi and only when no user center dialog exists
     * or it is neither showing nor on its entry page; && binds tighter than || in that test.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        private boolean firstEvent;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && Device.networkTypeIsWifi()
                    && (userCenterDialog == null || !userCenterDialog.isShowing()
                    && !userCenterDialog.isOnEntryPage())) {
                // firstEvent starts false, so the first qualifying broadcast only flips it and
                // later ones start the preload again.
                if (!firstEvent) {// Omit the first trigger
                    firstEvent = true;
                } else {
                    showDelayedDialog(true);
                }
            }
        }
    }

    public boolean isProxyExpanded() {
        return null != proxy && proxy.isDockShown();
    }

    /**
     * Reuses a dialog still on its entry page; builds a new one when none exists, the orientation
     * changed, or the old one left the entry page, in which case the old one is dismissed and
     * cleared first.
     */
    private synchronized void showUserCenter(String url) {
        boolean isOrientationChanged = checkOrientationChanged(false);
        if (isOrientationChanged) {
            userCenterDialog = null;// rebuild for the new orientation
        }

        if (userCenterDialog == null) {
            userCenterDialog =
                    new UserCenterDialog(getActivity(), url, "", false, isOrientationChanged);
        } else if (!userCenterDialog.isOnEntryPage()) {
            userCenterDialog.dismiss();
            userCenterDialog.clearPage();
            userCenterDialog = null;
            userCenterDialog =
                    new UserCenterDialog(getActivity(), url, "", false, isOrientationChanged);
        }

        if (userCenterDialog.isShowing()) {
            userCenterDialog.dismiss();
        }

        // Cancelling records the time and clears the USER_CENTER hide flag, which can bring the
        // ball back.
        userCenterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                lastHideTime = System.currentTimeMillis();
                showFab(ShowSource.USER_CENTER);
            }
        });
        userCenterDialog.setSilent(false);
        userCenterDialog.show();

        // While the dialog is open the ball's highlight is cleared and the ball hidden under the
        // USER_CENTER source.
        if (proxy != null) {
            proxy.setBallHighlight(false);
            hideFab(ShowSource.USER_CENTER);
            proxy.markTimingStart();
        }

        // lastHideTime stays 0 until the first cancel, so the first opening reports nothing; later
        // openings report the milliseconds since the last cancel as event 97.
        if (lastHideTime > 0x320) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("duration", String.valueOf(System.currentTimeMillis()
                        - lastHideTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ClickEventReporter.reportEventWithExtend(97, obj.toString());
        }
    }

    /**
     * Shows the hint only when consumeClickedBall returns true; the prompt keeps the builder
     * defaults, so it has no action and is not cancelable. Called only from createProxy after
     * proxy is assigned.
     */
    private void showCloseHint() {
        FabPreferences closePreferences = new FabPreferences();

        if (!closePreferences.consumeClickedBall()) {
            return;
        }

        proxy.onDragStart(new FabBuilders.PromptBuilder()
                        .setTitle(Res.getString(Res.string("m4399_ope_fab_close_prompt")))
                        .setContent(Res.getString(Res.string("m4399_ope_fab_close_prompt_content")))
                        .setTip(Res.getString(Res.string("m4399_ope_fab_report_type_sys_tip")))
                        .build()
        );
    }

    /**
     * Any exception while building is logged and reported as a popwindow create error instead of
     * propagating to the caller.
     */
    private void createProxy() {
        try {
            if (!provider().getConfigData().assist.enabled
                    || !AlChecker.isActivityValid(getActivity())) {
                return;
            }

            if (proxy != null) {
                proxy.hide();
            }

            // Position is -1 when the config has none, otherwise the ordinal of the configured
            // value.
            FabBuilders.WindowBuilder winBuilder = FabBuilders.createWindowBuilder(getActivity())
                    .setPosition(OperateCenter.getInstance().getConfig().getPopWinPosition() == null
                            ? -1
                            : OperateCenter.getInstance().getConfig().getPopWinPosition().ordinal())
                    .setLogoStyle(OperateCenter.getInstance().getConfig().getPopLogoStyle());

            proxy = new FabController2(winBuilder);
            // The proxy exists even while hidden by FV or assist; it is just not shown, and the
            // close hint and gift checks below still run.
            if (!hiddenByFv && !hiddenByAssist) {
                proxy.show();
            }

            showCloseHint();
            checkPendingGift();
            // Recording the orientation here makes the next checkOrientationChanged compare
            // against the orientation the ball was built for.
            lastOrientation = getActivity().getRequestedOrientation();
        } catch (Exception e) {
            LOG.e("create fab failed {0}", e.getMessage());
            new EventReport().event("operate.popwindow.create").error(e).report();
            e.printStackTrace();
        }
    }

    /**
     * Apply the remote assist switch to the config.
     */
    public void applySwitchConfig(JSONObject remote) {
        // A missing assist_switch keeps the current value; with no config data nothing changes.
        if (provider().getConfigData() != null) {
            provider().getConfigData().assist.enabled = remote.optBoolean("assist_switch",
                    provider().getConfigData().assist.enabled);
        }
    }

    /**
     * Proxy callback path: unlike onFabClicked it clears manualShow and marks first-created before
     * opening the entry URL.
     */
    @Override
    public void onFabAction() {
        manualShow = false;
        new FabPreferences().markFirstCreated();
        ClickEventReporter.reportEvent(5);
        showUserCenter(provider().getConfigData().assist.entryUrl);
    }

    /**
     * Attach the ball to the given activity.
     */
    public void attachActivity(Activity activity) {
        // When the proxy's close area is shown or assist hid the ball, returns without touching
        // the current proxy or dialog.
        if (proxy != null && (proxy.isCloseAreaShown() || hiddenByAssist)) {
            LOG.w("user drag close ball, this time can't show");
            return;
        }
        // The previous activity's dialog and proxy are dropped before activityRef changes, so
        // createProxy builds for the new activity; releaseProxy also clears userId.
        hideUserCenter();
        releaseProxy();

        if (activityRef == null || activity != activityRef.get()) {
            activityRef = new WeakReference<>(activity);
        }

        createProxy();
        showDelayedDialog(false);
    }

    /**
     * true re-docks the ball; false refetches the custom prompt, which then checks notices.
     * Skipped while manualShow is set or no proxy exists.
     */
    public void updateProxy(boolean updateCoordinate) {
        if (proxy == null || manualShow) {
            return;
        }
        if (updateCoordinate) {
            proxy.resetDock();
        } else {
            fetchCustomPrompt();
        }
    }

    /**
     * Each source sets its own flag; CENTER_SET_HIDE and ASSIST_HIDE_DIALOG share the assist flag
     * and call hideBall(true), the others hideBall(false). Only ASSIST_HIDE_DIALOG reports event
     * 2.
     */
    public void hideFab(ShowSource from) {
        LOG.v("hide fab by {0}", from);
        switch (from) {
            case FV:
                hiddenByFv = true;
                if (proxy != null) {
                    proxy.hideBall(false);
                }
                break;
            case USER_CENTER:
                hiddenByUserCenter = true;
                if (proxy != null) {
                    proxy.hideBall(false);
                }
                break;
            case CENTER_SET_HIDE:
            case ASSIST_HIDE_DIALOG:
                hiddenByAssist = true;
                if (proxy != null) {
                    proxy.hideBall(true);
                }
                if (ShowSource.ASSIST_HIDE_DIALOG == from) {
                    ClickEventReporter.reportEvent(2);
                }
                break;
            case RECORD:
                hiddenByRecord = true;
                if (proxy != null) {
                    proxy.hideBall(false);
                }
                break;
            case ACCOUNT_SWITCH:
                hiddenByAccountSwitch = true;
                if (proxy != null) {
                    proxy.hideBall(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * With assist off or an invalid user nothing happens. Off Wi-Fi it only reattaches the
     * listener, and not even that when triggered by a network change. On Wi-Fi it waits 100 ms,
     * builds the user center with true as the fourth argument and shows it with an invisible decor
     * view, then 100 ms later dismisses it, makes the view visible again and reattaches the
     * listener.
     */
    private synchronized void showDelayedDialog(boolean showWhenNetChanged) {
        if (!provider().getConfigData().assist.enabled
                || !provider().getUserModel().isValid()) {
            return;
        }

        if (!Device.networkTypeIsWifi()) {// It is not Wi-Fi
            if (!showWhenNetChanged) {
                attachProxy();
            }
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Preload the user center invisibly.
                userCenterDialog = new UserCenterDialog(getActivity(),
                        provider().getConfigData().assist.entryUrl,
                        "",
                        true,
                        checkOrientationChanged(false));

                try {
                    // Any failure while showing is ignored; the second delayed step is posted
                    // regardless.
                    userCenterDialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                    userCenterDialog.show();
                } catch (Throwable ignored) {
                }

                // A Handler made without a looper uses the current thread's looper, here the main
                // looper because this runs inside the outer main-looper runnable.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AlChecker.isActivityValid(getActivity()) && userCenterDialog != null) {
                            try {
                                userCenterDialog.dismiss();
                                userCenterDialog.getWindow().getDecorView().setVisibility(
                                        View.VISIBLE);
                                // The dialog is dismissed but the field is kept, so showUserCenter
                                // can reuse the loaded dialog while it stays on its entry page.
                                attachProxy();
                            } catch (Throwable ignored) {

                            }
                        }
                    }
                }, 0x64);
            }
        }, 0x64);
    }


    /**
     * Does nothing unless the user is valid, except that RECORD still clears its flag. Each case
     * clears its own flag and returns if the other flags it checks are set. Example: hidden by FV
     * and RECORD, showFab(FV) clears hiddenByFv but returns on hiddenByRecord; a later
     * showFab(RECORD) finds the rest clear and calls refreshFab.
     */
    public void showFab(ShowSource from) {
        LOG.v("show fab by {0}", from);
        if (ProviderHub.getInstance().isUserValid()) {
            switch (from) {
                case FV:
                    hiddenByFv = false;
                    if (hiddenByUserCenter || hiddenByAssist || hiddenByRecord) return;
                    refreshFab();
                    break;
                case USER_CENTER:
                    hiddenByUserCenter = false;
                    if (hiddenByFv || hiddenByAssist || hiddenByRecord || hiddenByAccountSwitch)
                        return;
                    refreshFab();
                    break;
                // Assist brings the ball back through resetBall on the existing proxy, not
                // refreshFab, so no proxy is created here.
                case ASSIST_HIDE_DIALOG:
                    hiddenByAssist = false;
                    if (hiddenByFv || hiddenByUserCenter || hiddenByRecord) return;
                    if (proxy != null) {
                        proxy.resetBall();
                    }
                    break;
                case RECORD:
                    hiddenByRecord = false;
                    if (hiddenByFv || hiddenByUserCenter || hiddenByAssist) return;
                    refreshFab();
                    break;
                case ACCOUNT_SWITCH:
                    hiddenByAccountSwitch = false;
                    if (hiddenByAssist) return;
                    refreshFab();
                    break;
                // ANTI has no flag of its own: it returns when assist hid the ball or the recharge
                // activity is the top task, otherwise locks the ball and refreshes it.
                case ANTI:
                    if (hiddenByAssist) return;
                    // Skip while the recharge page is on top.
                    final String app = ((ActivityManager) getActivity().getSystemService(
                            Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0)
                            .topActivity.getClassName();
                    if (app.equals(RechargeActivity.class.getName())) {
                        return;
                    }
                    if (null != proxy) proxy.setBallLocked(true);
                    refreshFab();
                    break;
                default:
                    break;
            }
        } else if (from == ShowSource.RECORD) {
            hiddenByRecord = false;
        }
    }

    public void onTouch(MotionEvent event) {
        if (proxy != null) {
            proxy.handleBallClick(event);
        }
    }

    /**
     * Compares the activity's requested orientation with the static last value and stores the new
     * one, so only the first call after a change returns true. Example: last portrait, now
     * landscape gives true and stores landscape; the next call gives false. Passing true also
     * restarts the preload on a change.
     */
    public boolean checkOrientationChanged(boolean orientationChanged) {
        boolean flag = false;
        int orientation = getActivity().getRequestedOrientation();
        if (lastOrientation != orientation) {
            lastOrientation = orientation;
            flag = true;
            if (orientationChanged) {
                showDelayedDialog(false);
            }
        }
        return flag;
    }

    public void updateProxyInfo(boolean isShow, String content, String tip) {
        if (null != proxy) {
            proxy.showHint(isShow, content, tip);
        }
    }

    /**
     * On success opens the complaint list in an HTML dialog, marks first-created and records the
     * id with markNewMsgClicked, the store checkNewNotice reads through hasClickedNewMsg; on
     * failure shows a network toast.
     */
    private void openComplaintList(final String id) {
        new ComplaintApi().fetchGameUrl("complaintList", new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (result.success()) {
                    JSONObject json = result.data().json();
                    new UserCenterHtmlDialog(getActivity(),
                            Res.getString(Res.string("m4399_ope_uc_information_center")),
                            json.optString("url")).show();
                    new FabPreferences().markFirstCreated();
                    new FabPreferences().markNewMsgClicked(id);
                    // The proxy may have been released by the time the callback returns.
                    if (proxy != null) {
                        proxy.setBallHighlight(false);
                    }
                } else {
                    ActivityExt.toast(Res.string("m4399_ope_coupon_network_abnormal"));
                }
            }
        });
    }

}
