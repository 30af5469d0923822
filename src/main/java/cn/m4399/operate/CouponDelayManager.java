package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coupon state of the session: the status of each coupon the coupon pages have synced, keyed
 * "uid-coupon" and kept across starts, and the delay coupon earned by playing time.
 */
public class CouponDelayManager {
    private static final String DELAY_COUPON_URL =
            "https://api.coupon-service.example/openapiv2/gbcoupon-delay.html";
    private static final String KEY_COUPON_STATUS = "key_coupon_status";

    private JSONObject coupons;
    private int delayCouponTime;

    public CouponDelayManager() {
        try {
            // Unreadable saved JSON starts an empty map, so construction does not fail.
            coupons = new JSONObject(SdkPreference.get(KEY_COUPON_STATUS, "{}"));
        } catch (JSONException e) {
            coupons = new JSONObject();
        }
    }

    public JSONObject getCoupons() {
        // Returns the held object itself. Changes made through it are saved only by refresh.
        return coupons;
    }

    /**
     * Saves the coupon statuses.
     */
    public void refresh() {
        SdkPreference.set(KEY_COUPON_STATUS, coupons.toString());
    }

    /**
     * Asks how long the user still has to play for the delay coupon; a successful answer with
     * code 200 stores that time, in seconds, 0 once the coupon is received.
     */
    public void fetchDelayCoupon(final AlListener<Response> listener) {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        Request.post().api(DELAY_COUPON_URL).loggable(PayManager.LOG).body(params)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // A failed request may carry no data; the stored time is then left
                        // unchanged.
                        JSONObject json = result.data() == null ? null : result.data().json();
                        if (json != null && json.optInt("code") == 200) {
                            JSONObject data = json.optJSONObject("result");
                            // A reply without a result object sets 0.
                            delayCouponTime = data == null ? 0 : data.optInt("time");
                        }
                        // The listener hears every result, even when no time was read.
                        listener.onFinished(result);
                    }
                });
    }

    public int getDelayCouponTime() {
        return delayCouponTime;
    }

    public void onLogout() {
        // Only the delay time is cleared. Saved coupon statuses stay; clear() drops them.
        delayCouponTime = 0;
    }

    /**
     * Forgets every coupon status, saved ones included.
     */
    public void clear() {
        coupons = new JSONObject();
        delayCouponTime = 0;
        // Saves the empty map, so the old statuses do not come back on the next start.
        refresh();
    }
}
