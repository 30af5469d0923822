/*
 * Base class for payment channel flows. createFlow picks a subclass from the pay type, or a coupon
 * task when a coupon is usable. pay validates the order, shows a progress dialog and creates the
 * order mark. It then chains OrderCreatedListener, PayResultListener and DeliveryListener through
 * requestServer and the subclass's doPay. finish reports to the caller and closes the dialog, and
 * deliver records the final status in history and dispatches delivery. Apart from the progress
 * dialog, the state used here (current order, status report, history) is read from the PayManager
 * singleton.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.order.history.OrderHistoryDb;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class OrderFlow {

    protected static final String ORDER_NUM_KEY = "ordernum";

    /**
     * Maps pay type strings to flow classes. Some codes share a class: 126 and 136, and also 222
     * and 160.
     */
    private static final ChainedMap<String, Class<? extends OrderFlow>> payTypeClasses =
            new ChainedMap<String, Class<? extends OrderFlow>>()
                    .chain("0", YoubiExchangePayment.class)
                    .chain("39", QqPayChannel.class)
                    .chain("54", WechatPay.class)
                    .chain("55", PayType55Flow.class)
                    .chain("77", PayType77Flow.class)
                    .chain("126", PayWebFlow.class)
                    .chain("136", PayWebFlow.class)
                    .chain("222", CardPayHandler.class)
                    .chain("160", CardPayHandler.class);

    /**
     * Created lazily by showProgress. dismissProgress clears it only after a dismiss that does not
     * throw.
     */
    private ProgressDialog progressDialog;

    public static OrderFlow createFlow(String payType) {

        // 检查是否有可用的红包，需要优先处理
        if (PayManager.getInstance().getPayOrder().isCouponUsable()) {
            // A usable coupon overrides the table. The coupon task is told the requested pay type
            // instead.
            CouponPayTask couponPayTask = new CouponPayTask();
            couponPayTask.setPayType(payType);
            return couponPayTask;
        }

        // A new instance of the mapped class is made through reflection on every call.
        return Reflect.newInstance(payTypeClasses.get(payType));
    }

    private void recordOrder(OrderModel order) {

        if (order == null) {
            return;
        }

        OrderHistoryDb orderHistoryDb = getHistory();
        // Statuses 0, 2, 3 and 5 mark the saved order as delivered, status 1 removes it from
        // history, and any other status leaves history untouched.
        switch (order.getStatus()) {
            case 0:
            case 2:
            case 3:
            case 5:
                orderHistoryDb.markDelivered(order);
                break;
            case 1:
                orderHistoryDb.removeOrder(order.getPayId());
                break;
        }
    }

    final void deliver(final OrderModel order) {

        if (order == null) {
            return;
        }

        recordOrder(order);

        PayManager.LOG.v("OrderDelivery: {0}", getProvider().getRechargeHistory());
        // Only statuses 0 and 2 are dispatched, and only when getRechargeHistory returns an
        // object. Other statuses have already been recorded just above.
        if ((order.getStatus() != 2 && order.getStatus() != 0)
                || getProvider().getRechargeHistory() == null) {
            return;
        }

        getProvider().getRechargeHistory().dispatch(order);
    }

    protected final PayManager getProvider() {
        return PayManager.getInstance();
    }

    protected final PayStatus getReport() {
        return getProvider().getResult();
    }

    /**
     * Hook for subclasses; the default accepts every order, and checkUser's default accepts every
     * channel.
     */
    protected AlResult<Void> checkOrder(OrderModel orderModel) {
        return AlResult.OK;
    }

    protected AlResult<Void> checkUser(String channelId) {
        return AlResult.OK;
    }

    /**
     * Extra parameters that requestServer passes to PayOrderManager.submit; the default is an
     * empty map.
     */
    protected Map<String, String> extraParams() {
        return new HashMap<>();
    }

    public final void pay(final FragmentActivity activity, final OrderModel order, final AlListener<PayStatus> listener) {

        // A validation failure only shows a toast and returns, so the listener is not called in
        // this case.
        AlResult<Void> result = validate(order);
        if (!result.success()) {
            ActivityExt.toast(result.message());
            return;
        }

        // When keepsOrigin is false, the order is refused with code 5 and tip code 11 before any
        // dialog or network call.
        if (!order.keepsOrigin()) {
            int tipsRes = Res.string("m4399_ope_pay_status_failed_mark_abnormal_tips");
            int detailsRes = Res.string("m4399_ope_pay_status_failed_mark_abnormal_details");
            PayStatus payStatus = getReport()
                    .setCode(5)
                    .setDetailsRes(detailsRes)
                    .setTipWithCode(tipsRes, 11);
            listener.onFinished(new AlResult<>(5, false, detailsRes, payStatus));
            return;
        }

        // loading
        showProgress(activity);

        // The limit is refreshed here, and requestServer later checks passesLimit on the same
        // model.
        order.refreshLimit();

        // Starts the callback chain. Each later listener holds the one before it, down to
        // DeliveryListener.
        createOrder(new OrderCreatedListener(this, order, activity, listener));
    }

    protected final OrderModel getOrder() {

        return getProvider().getPayOrder();
    }

    private AlResult<Void> validate(OrderModel orderModel) {

        // Checks run in this order: network, then order, then user, and the first failure is
        // returned. No network yields code 184.
        if (!AlChecker.isNetworkValid()) {
            int detailsRes = Res.string("m4399_network_error_no_connection");
            return new AlResult<>(184, false, detailsRes);
        }

        AlResult<Void> result = checkOrder(orderModel);
        if (!result.success()) {
            return result;
        }

        result = checkUser(orderModel.getChannelId());
        if (!result.success()) {
            return result;
        }

        return AlResult.OK;
    }

    protected final OrderHistoryDb getHistory() {
        return getProvider().getHistoryState();
    }

    private void createOrder(final AlListener<String> listener) {
        // Reads the order from PayManager rather than taking pay's argument. The mark always comes
        // from order.origin.
        final OrderModel order = getOrder();

        // 有红包时先经由红包申请订单，否则直接使用本地订单标记
        if (order.hasCoupon()) {
            order.getCoupon().requestOrder(
                    order.origin.mark(), order.getAssign(), listener);
        } else {
            listener.onFinished(new AlResult<>(AlResult.OK, order.origin.mark()));
        }
    }

    /**
     * Sets the report code and then records the current order. recordOrder switches on the order's
     * own status, not on the value passed in here.
     */
    protected final void reportStatus(int status) {
        getReport().setCode(status);
        recordOrder(getOrder());
    }

    final void finish(AlResult<?> result, AlListener<PayStatus> listener) {

        // The shared report is updated before the listener runs, and the dialog is dismissed only
        // after the listener returns.
        getReport()
                .setCode(result.code())
                .setDetails(result.message());

        listener.onFinished(toResult(result));

        dismissProgress();
    }

    protected void requestServer(FragmentActivity activity, final OrderModel orderModel,
                                 final AlListener<JSONModel> listener) {
        new PayOrderManager().submit(activity, orderModel, extraParams(), new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (result.success()) {
                    // A successful response is still turned into code 3 when the order fails
                    // passesLimit, or when checkResponse rejects the data.
                    if (orderModel.passesLimit()) {
                        JSONObject data = result.data().json();
                        if (checkResponse(data)) {
                            listener.onFinished(result);
                        } else {
                            listener.onFinished(new AlResult<>(3, false,
                                    Res.string("m4399_ope_pay_status_failed_details_e_data")));
                        }
                    } else {
                        listener.onFinished(new AlResult<>(3, false,
                                Res.string("m4399_ope_pay_status_failed_coupon_money_abnormal")));
                    }
                } else {
                    // 41 原样传递，其余失败统一记为 3
                    int code = (result.code() == 41 ? 41 : 3);

                    listener.onFinished(new AlResult<>(code, false, result.message()));
                }
            }
        });
    }

    /**
     * By default the response must hold non-empty order and url fields; subclasses can override
     * this.
     */
    protected boolean checkResponse(JSONObject data) {
        return new JSONLint()
                .notEmpty("order")
                .notEmpty("url")
                .on(data);
    }

    protected abstract void doPay(FragmentActivity activity, JSONObject jsonObject,
                                  AlListener<PayStatus> listener);

    public final void dismissProgress() {

        // Exceptions from dismiss are swallowed. In that case progressDialog stays set, so a later
        // call will try again.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * @param listener receives the payment status parsed from the inquiry response
     */
    protected final void verifyOperator(final AlListener<Void> listener) {

        // Fetches the report's inquiry URL and turns the JSON into a status with the parser for
        // the current order's channel id.
        Request.get()
                .api(getReport().getInquiryUrl())
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        if (result.success()) {
                            JSONObject data = result.data().json();

                            PayStatusParser parser = PayStatusParser
                                    .parserFor(getOrder().getChannelId());
                            AlResult<Void> parsedResult = parser.parseStatus(data);

                            // The caller's listener runs before reportStatus updates the report
                            // code and records the order.
                            listener.onFinished(parsedResult);
                            reportStatus(parsedResult.code());
                        } else {
                            listener.onFinished(new AlResult<Void>(result));
                        }
                    }
                });
    }

    protected final void showProgress(Activity activity) {
        // Keeps one dialog per flow: it is created on first use and shown again if it was hidden.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected final void logError(Exception e, Intent i, String pid) {

        // Extras may be null; String.valueOf then reports the text "null".
        Bundle bundle = i.getExtras();
        new EventReport()
                .event(pid)
                .put("extra", String.valueOf(bundle))
                .error(e.toString()).report();

        e.printStackTrace();
    }

    protected final AlResult<PayStatus> toResult(AlResult<?> original) {

        // Builds a new PayStatus from the original code and message, separate from the shared
        // report that finish updates.
        PayStatus status = new PayStatus(original.code()).setDetails(original.message());
        return new AlResult<>(original, status);
    }
}
