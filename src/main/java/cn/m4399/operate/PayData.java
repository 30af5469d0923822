/*
 * Holds the state of one recharge session and loads it in steps. loadConfig sets the pay config
 * that isReady checks. login runs authorization, the balance fetch, the channel query and the pay
 * info query strictly one after another. reset clears config, balance, channels, status and tips
 * for a new session. Listeners waiting for the order follow-up are batched, so one follow-up load
 * serves every listener added while it runs, and the order history is shared with the delivery
 * manager built on it.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.history.OrderDeliveryManager;
import cn.m4399.operate.recharge.order.history.OrderHistoryDb;
import cn.m4399.operate.recharge.status.PayStatusModel;
import cn.m4399.operate.recharge.status.PayStatusRepository;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data a recharge works on: the pay config, the user's balance and coupons, the pay info and
 * follow-up of the order, and the local order history with its delivery to the game.
 */
class PayData {
    final OrderHistoryDb orderHistory = new OrderHistoryDb();
    /**
     * Field initializers run in textual order, so orderHistory must stay declared above this line;
     * moved below, the manager would be built with null.
     */
    final OrderDeliveryManager deliveryManager = new OrderDeliveryManager(orderHistory);
    final Balance amount = new Balance();
    final PayInfoRepository payInfo = new PayInfoRepository();
    final PayStatusRepository status = new PayStatusRepository();
    final PayTips tips = new PayTips();
    final ChannelStore channelStore = new ChannelStore();
    private final Map<String, String> extras = new HashMap<>();
    /**
     * Guarded by its own monitor, not by the PayData lock that reset takes.
     */
    private final List<OpeResultListener> resultListeners = new ArrayList<>();
    /**
     * Null until loadConfig succeeds, and null again after reset.
     */
    private PayConfig config;

    /**
     * Leaves payInfo, the order history, extras and pending result listeners as they are.
     */
    synchronized void reset() {
        config = null;
        amount.reset();
        channelStore.reset();
        status.clearStatus();
        tips.reset();
    }

    boolean isReady() {
        return config != null;
    }

    PayConfig getConfig() {
        return config;
    }

    void loadConfig(final AlListener<PayConfig> listener) {
        new PayConfigLoader().load(new AlListener<PayConfig>() {
            @Override
            public void onFinished(AlResult<PayConfig> result) {
                // A failed load keeps the previous config, which is null after reset.
                if (result.success()) {
                    config = result.data();
                }
                // Called after config is assigned, so the listener already sees isReady() true and
                // can read getConfig().
                listener.onFinished(result);
            }
        });
    }

    /**
     * Authorizes the user, then loads the balance, the coupons and the pay info for the current
     * order. Only a failed authorization fails; the listener gets state 0 otherwise.
     */
    void login(Activity activity, final OpeResultListener listener) {
        ProviderHub.getInstance().fetchUser(activity, new AlListener<UserModel>() {
            @Override
            public void onFinished(final AlResult<UserModel> user) {
                if (!user.success()) {
                    // A failure reported with code 0 becomes AlResult.FAILED, so the listener
                    // never gets 0, the success state. A failure with code 5 passes through as 5.
                    listener.onResult(user.code() == 0 ? AlResult.FAILED : user.code(), user.message());
                    return;
                }
                final OrderModel order = PayManager.getInstance().getPayOrder();
                // With no pay order the balance and pay info are queried for a money value of 0.
                final int money = order == null ? 0 : order.origin.money();
                // Each step ignores its own result and starts the next one anyway, so a failed
                // balance or channel query still ends in state 0.
                amount.fetch(new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        channelStore.queryPayInfo(money, new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> result) {
                                payInfo.queryPayInfo(money, new AlListener<RechargeInfo>() {
                                    @Override
                                    public void onFinished(AlResult<RechargeInfo> result) {
                                        // Reports the authorization message, not the result of the
                                        // last query.
                                        listener.onResult(0, user.message());
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    void saveExtra(String extKey, String extVal) {
        extras.put(extKey, extVal);
    }

    /**
     * The listener is told once the follow-up of the paid order is loaded; listeners added while
     * it loads share that load.
     */
    void addResultListener(OpeResultListener listener) {
        synchronized (resultListeners) {
            resultListeners.add(listener);
            // A size above 1 means a follow-up load is already running and will notify this
            // listener. Example: A is added and a load starts; B is added before it ends and
            // returns here; both are told when it finishes. C, added after that, sees size 1 and
            // starts a new load.
            if (resultListeners.size() > 1) {
                return;
            }
        }
        status.loadFollowUp(new AlListener<PayStatusModel>() {
            @Override
            public void onFinished(AlResult<PayStatusModel> result) {
                List<OpeResultListener> listeners;
                synchronized (resultListeners) {
                    // The list is copied and cleared under the lock, and notified outside it. A
                    // listener that calls addResultListener again then finds an empty list and
                    // starts a fresh load, rather than changing the list being iterated.
                    listeners = new ArrayList<>(resultListeners);
                    resultListeners.clear();
                }
                for (OpeResultListener l : listeners) {
                    l.onResult(result.code(), result.message());
                }
            }
        });
    }

    void addDeliverListener(SingleGame.OnDeliveringGoodsListener listener) {
        deliveryManager.addListener(listener);
    }

    /**
     * The user's balance of the platform currency, -1 while unknown.
     */
    static class Balance {
        /**
         * Volatile so a value written in the network callback is visible to readers on other
         * threads.
         */
        private volatile double value = -1;

        double getValue() {
            return value;
        }

        void reset() {
            value = -1;
        }

        /**
         * Needs a current user model, since its uid, state and access token go into the request.
         */
        void fetch(final AlListener<Void> listener) {
            UserModel user = ProviderHub.getInstance().getUserModel();
            Map<String, String> params = ProviderHub.getInstance().getParams();
            params.put("ac", "balance");
            params.put("uid", user.uid);
            params.put("state", user.state);
            params.put("token", user.accessToken);
            Request.post().api(PayApiConfig.payApi).loggable(PayManager.LOG).body(params)
                    .execute(JSONModel.class, new AlListener<JSONModel>() {
                        @Override
                        public void onFinished(AlResult<JSONModel> result) {
                            if (result.success()) {
                                // A success without a balance field gives -1; a failed request
                                // leaves the previous value.
                                value = result.data().json().optDouble("balance", -1);
                            }
                            // The caller is notified on success and failure alike.
                            listener.onFinished(new AlResult<Void>(result));
                        }
                    });
        }
    }
}
