/*
 * Decides how a pay result reaches the caller's OpeResultListener, in three forms that share the
 * PayManager singleton. QueryRechargeResult only relays the delivery tips. DirectRechargeQuery
 * registers the listener with PayManager so it hears the result later. CheckedRechargeQuery first
 * polls the order through an Inquiry. It then stores the outcome in PayManager's result, and
 * either answers at once or falls back to one of the other two paths.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.ChannelRechargeTask;
import cn.m4399.operate.DirectRechargeTask;
import cn.m4399.operate.Inquiry;
import cn.m4399.operate.OpeResultCallback;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.PayStatusParser;
import cn.m4399.operate.PayTips;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

/**
 * 充值的结果查询
 */
public class PayResultQuery {
    private static final PayManager operate = PayManager.getInstance();

    /**
     * Makes no status query of its own: the delivery tracker's fetch result code and message are
     * passed straight to the listener.
     */
    static class QueryRechargeResult implements OpeResultCallback {

        @Override
        public void onResult(final OpeResultListener listener) {
            operate.getDeliverTracker().fetch(new AlListener<PayTips.PayTipsModel>() {
                @Override
                public void onFinished(AlResult<PayTips.PayTipsModel> data) {
                    listener.onResult(data.code(), data.message());
                }
            });
        }
    }

    /**
     * Extends DirectRechargeQuery so that a paid order can reuse its registration path through
     * super.onResult.
     */
    static class CheckedRechargeQuery extends DirectRechargeQuery {
        @Override
        public void onResult(final OpeResultListener listener) {
            final OrderModel account = PayManager.getInstance().getPayOrder();
            final String channelId = account.getChannelId();
            final AlListener<Void> callback = new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    PayManager.LOG.v("///////*******: {0}", result);
                    int code = result.code();
                    // A broken state is answered with code 3 before anything is written to the
                    // shared result, so the stored status keeps its earlier value.
                    if (operate.isStateBroken()) {
                        listener.onResult(3,
                                Res.getString(Res.string("m4399_error_broken_state")));
                    } else {
                        // The shared result is updated before the switch, so status screens
                        // reading PayManager.getResult() see this poll's code and message.
                        operate.getResult()
                                .setCode(code)
                                .setDetails(result.message());
                        switch (code) {
                            case 2:
                                // Code 2 is answered at once as still in progress, without
                                // registering the listener.
                                listener.onResult(2, "processing");
                                break;
                            case 0:
                                // A paid order found by the inquiry is recorded paid and handed to the game.
                                operate.getHistoryState().markDelivered(account);
                                operate.getRechargeHistory().dispatch(account);
                                // Only after marking and dispatching is the listener handed to
                                // PayManager's result listeners.
                                CheckedRechargeQuery.super.onResult(listener);
                                break;
                            default:
                                // Any code other than 0 or 2 is answered with the delivery
                                // tracker's tips, just as QueryRechargeResult does.
                                operate.getDeliverTracker().fetch(new AlListener<PayTips.PayTipsModel>() {
                                    @Override
                                    public void onFinished(AlResult<PayTips.PayTipsModel> data) {
                                        listener.onResult(data.code(), data.message());
                                    }
                                });
                        }
                    }
                }
            };

            Inquiry inquiry;
            // Channel "55" is polled by its pay id. Every other channel is polled through the
            // inquiry URL held in the shared result, with a parser chosen for that channel.
            if ("55".equals(channelId)) {
                inquiry = new DirectRechargeTask(account.getPayId(), callback);
            } else {
                PayStatus result = PayManager.getInstance().getResult();
                String orderId = result.getInquiryUrl();
                inquiry = new ChannelRechargeTask(orderId, PayStatusParser.parserFor(channelId), callback);
            }
            // The callback above runs once the poll finishes, and it is the only place the
            // listener gets answered on this path.
            inquiry.poll();
        }
    }

    static class DirectRechargeQuery implements OpeResultCallback {

        @Override
        public void onResult(OpeResultListener listener) {
            operate.addResultListener(listener);
        }
    }
}
