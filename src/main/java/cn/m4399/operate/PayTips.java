package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.Map;

import org.json.JSONObject;

/**
 * Tips about the delivery of the current order, fetched from the server for the status screens.
 */
public class PayTips {
    private static final String TIPS_URL = "https://m.api-host.example/openapiv2/pay-tips.html";

    /**
     * Never null. reset() swaps in an empty model, so the getters return "" rather than null.
     */
    private PayTipsModel model = new PayTipsModel();

    public void reset() {
        model = new PayTipsModel();
    }

    /**
     * Html details of the pay result, may be empty.
     */
    public String getHtmlTips() {
        return model.htmlTips;
    }

    /**
     * Html tips of the current delivery state, may be empty.
     */
    public String getDynamicTips() {
        return model.dynamicTips;
    }

    /**
     * Fetches the tips of the current order. The listener gets code 0 when they were updated.
     */
    public void fetch(final AlListener<PayTipsModel> listener) {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        OrderModel order = PayManager.getInstance().getPayOrder();
        // Without a pay order, porder and pay_type are left out, and only the state and the result
        // code are sent.
        if (order != null) {
            params.put("porder", String.valueOf(order.getPayId()));
            params.put("pay_type", String.valueOf(order.getChannelId()));
        }
        // The code of the current pay result, so the server can answer with tips for that outcome.
        params.put("code", String.valueOf(PayManager.getInstance().getResult().code));

        Request.post().api(TIPS_URL).loggable(PayManager.LOG).body(params)
                .execute(PayTipsModel.class, new AlListener<PayTipsModel>() {
                    @Override
                    public void onFinished(AlResult<PayTipsModel> result) {
                        if (result.success()) {
                            // The model is replaced only on success. On failure the old tips stay,
                            // and the listener gets the failed result as it came.
                            model = result.data();
                            // The listener gets OK, with the server's code and message dropped.
                            listener.onFinished(new AlResult<>(AlResult.OK, model));
                        } else {
                            listener.onFinished(result);
                        }
                    }
                });
    }

    public static class PayTipsModel implements ResponseModel {
        String htmlTips = "";
        String dynamicTips = "";

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success is decided by a "code" of 200 in the body, not by the HTTP status.
            return new JSONLint().same(200, "code").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Missing keys give "", keeping the "may be empty" promise of the getters.
            htmlTips = json.optString("html");
            dynamicTips = json.optString("tips");
        }
    }
}
