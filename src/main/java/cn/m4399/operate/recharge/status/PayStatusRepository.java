/*
 * Sends the two HTTP requests made after a recharge and keeps the last follow-up result.
 * loadFollowUp posts the user, VIP level, amount and order mark. It caches the parsed
 * PayStatusModel and then forwards the result. fetchCoupon posts a coupon id and passes the raw
 * JSON reply straight to its listener. hasVisibleStatus and getStatus read the cache, and
 * clearStatus empties it.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

/* All http requests for recharge returns. */
public class PayStatusRepository {
    private static final String FOLLOW_UP_URL =
            "https://sdk-api.example/openapiv2/pay-followUp.html";

    private static final String COUPON_URL =
            "https://sdk-api.example/openapiv2/gbcoupon-get.html";

    /**
     * Null before the first follow-up response arrives and after clearStatus.
     */
    private PayStatusModel status;

    public PayStatusModel getStatus() {
        return status;
    }

    public void clearStatus() {
        this.status = null;
    }

    public void loadFollowUp(final AlListener<PayStatusModel> listener) {
        // Starts from the shared provider parameters and adds the current user state and the
        // current pay order's details.
        HashMap<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("vip_level", PayManager.getInstance().getPayConfig().getOrderInfo().vipLevel);
        params.put("money", PayManager.getInstance().getPayOrder().origin.money() + "");
        params.put("mark", PayManager.getInstance().getPayOrder().getMark());

        Request.post()
                .api(FOLLOW_UP_URL)
                .loggable(PayManager.LOG)
                .body(params)
                .execute(PayStatusModel.class, new AlListener<PayStatusModel>() {
                    @Override
                    public void onFinished(AlResult<PayStatusModel> result) {
                        // The cache is written before the caller's listener runs, so that listener
                        // can already read it through getStatus.
                        status = result.data();
                        listener.onFinished(result);
                    }
                });
    }

    public void fetchCoupon(String id, final AlListener<JSONModel> listener) {
        // Same base parameters as the follow-up request, with the coupon id sent as "cid".
        HashMap<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("cid", id);

        Request.post()
                .api(COUPON_URL)
                .loggable(PayManager.LOG)
                .body(params)
                .execute(JSONModel.class, listener);
    }

    public boolean hasVisibleStatus() {
        // Returns false when nothing is cached; otherwise the model's shouldShow rule decides.
        return null != status && status.shouldShow();
    }
}
