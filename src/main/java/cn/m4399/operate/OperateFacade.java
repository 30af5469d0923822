/*
 * Process-wide singleton that starts SDK initialisation once and then gates UI and service calls
 * on it. init runs OperateCenter setup only the first time; its callback sets initDone only when
 * the provider config enables the provider, and the show and state methods check that flag, doing
 * nothing or returning false otherwise. Show methods and verifyRealName move onto the activity's
 * UI thread first. The IfEnabled senders check SdkEntry initialisation and the provider flag at
 * call time instead of initDone.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.concurrent.atomic.AtomicBoolean;

public class OperateFacade {
    /**
     * Flipped once by init, so repeated init calls do nothing, including never calling their
     * listeners.
     */
    private static final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Set from the init callback only when the provider is enabled; stays false if init finishes
     * with it disabled.
     */
    private static final AtomicBoolean initDone = new AtomicBoolean(false);

    public static OperateFacade getInstance() {
        return OperateFacade.InstanceHolder.instance;
    }

    public void init(final Activity activity, OperateConfig config, final ExclusiveAgent.OnInitGlobalListener initListener) {
        if (initStarted.compareAndSet(false, true)) {
            final OperateCenter operateCenter = OperateCenter.getInstance();
            operateCenter.setConfig(config);
            operateCenter.init(activity, new OperateCenter.OnInitGlobalListener() {
                @Override
                public void onInitFinished(boolean fromNetwork, User loggedUser) {
                    if (isProviderEnabled()) {
                        initDone.set(true);
                    }
                    // The caller's listener hears that init finished whether or not initDone was
                    // set.
                    if (initListener != null) {
                        initListener.onInitFinished();
                    }
                }

                @Override
                public void onSwitchUserAccountFinished(boolean ok, User user) {
                }

                @Override
                public void onUserAccountLogout(boolean ok) {
                }
            });
            // Reported right after init is started, without waiting for it to finish.
            DujiaReporter.report("APP_DID_FINISH_LAUNCHING");
        }
    }

    private boolean isProviderEnabled() {
        AccountInfo provider = ProviderHub.getInstance().getConfigData();
        // Missing config data or flags count as disabled.
        return provider != null && provider.flags != null && provider.flags.providerEnabled;
    }

    public void verifyRealName(final Activity activity, final AlListener<Void> listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does not check initDone; with the provider disabled the listener gets OK
                // immediately.
                if (isProviderEnabled()) {
                    OperateGuard.checkActivity(activity, listener);
                } else {
                    listener.onFinished(AlResult.OK);
                }
            }
        });
    }

    public void showRealName(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (initDone.get()) {
                    GameBoxEntry.getInstance().showEntry(activity);
                }
            }
        });
    }

    public void showGameDetail2(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (initDone.get()) {
                    OperateCenter.getInstance().showGameDetail(activity);
                }
            }
        });
    }

    public void showSession(final Activity activity, final String payload) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (initDone.get()) {
                    PayService.getInstance().show(activity, payload);
                }
            }
        });
    }

    public void showLogin(final Activity activity, final String payload) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (initDone.get()) {
                    LoginService.getInstance().show(activity, payload);
                }
            }
        });
    }

    /**
     * Calls LoginService with no init or provider check, unlike submitIfEnabled.
     */
    public void sendLogin(String orderId, String amount, OpeResultListener listener) {
        LoginService.getInstance().login(orderId, amount, listener);
    }

    public void submitIfEnabled(String orderId, String amount, OpeResultListener listener) {
        // When either check fails nothing is sent and the listener is never called.
        if (SdkEntry.isInited() && isProviderEnabled()) {
            LoginService.getInstance().login(orderId, amount, listener);
        }
    }

    /**
     * Calls PayService with no init or provider check, unlike sendSessionIfEnabled.
     */
    public void sendSession(String orderId, String amount, OpeResultListener listener) {
        PayService.getInstance().send(orderId, amount, listener);
    }

    public void sendSessionIfEnabled(String orderId, String amount, OpeResultListener listener) {
        // When either check fails nothing is sent and the listener is never called.
        if (SdkEntry.isInited() && isProviderEnabled()) {
            PayService.getInstance().send(orderId, amount, listener);
        }
    }

    public boolean isPanelShowing() {
        // Before initDone each state query returns false without touching the service.
        if (initDone.get()) {
            return GameBoxEntry.getInstance().isEnabled();
        } else {
            return false;
        }
    }

    public boolean isLoginVisible() {
        if (initDone.get()) {
            return LoginService.getInstance().isVisible();
        } else {
            return false;
        }
    }

    public boolean isLoginShowing() {
        if (initDone.get()) {
            return LoginService.getInstance().isShowing();
        } else {
            return false;
        }
    }

    public boolean isSessionReady() {
        if (initDone.get()) {
            return PayService.getInstance().isReady();
        } else {
            return false;
        }
    }

    public boolean isSessionShowing() {
        if (initDone.get()) {
            return PayService.getInstance().isShowing();
        } else {
            return false;
        }
    }

    static class InstanceHolder {
        /**
         * Created on the first getInstance call, when InstanceHolder is loaded; JVM
         * class-initialisation locking makes it a single instance.
         */
        private static final OperateFacade instance = new OperateFacade();
    }
}
