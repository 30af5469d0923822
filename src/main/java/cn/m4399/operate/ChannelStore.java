/*
 * Holds the coupon lists from the last successful coupon query and looks coupons up by id.
 * queryPayInfo posts the user's state, the money and, when a pay session exists, its game union,
 * and it swaps in the parsed CouponList only on success. reset empties both lists. findCoupon and
 * hasAvailable read whichever list object config holds at the time.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The coupons of the user for the current order: all of them, and the usable ones, best first.
 */
public class ChannelStore {
    private static final String COUPON_URL = "https://m.api-host.example/openapiv2/pay-coupon.html";

    /**
     * Replaced whole by queryPayInfo and reset, never edited here, so a lookup sees either the old
     * lists or the new ones.
     */
    CouponList config = new CouponList();

    public Coupon findCoupon(String couponId) {
        if (couponId == null) {
            return null;
        }
        // Usable coupons are searched first; each of them also sits in payChannels, so the second
        // loop only adds the unusable ones to what can be found.
        for (Coupon coupon : config.channels) {
            if (couponId.equals(coupon.id)) {
                return coupon;
            }
        }
        for (Coupon coupon : config.payChannels) {
            if (couponId.equals(coupon.id)) {
                return coupon;
            }
        }
        return null;
    }

    public boolean hasAvailable() {
        return !config.channels.isEmpty();
    }

    void reset() {
        config = new CouponList();
    }

    /**
     * Reloads the coupons for the money; on failure the coupons held so far are kept.
     */
    public void queryPayInfo(int money, final AlListener<Void> listener) {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("money", String.valueOf(money));
        PayConfig payConfig = PayManager.getInstance().getSession();
        if (payConfig != null) {
            params.put("game_union", payConfig.gameUnion);
        }

        Request.post().api(COUPON_URL).loggable(PayManager.LOG).body(params)
                .execute(CouponList.class, new AlListener<CouponList>() {
                    @Override
                    public void onFinished(AlResult<CouponList> result) {
                        if (result.success()) {
                            config = result.data();
                        }
                        // The listener hears back on failure too, with the failure carried into
                        // the Void result.
                        listener.onFinished(new AlResult<Void>(result));
                    }
                });
    }

    static class CouponList implements ResponseModel {
        final List<Coupon> payChannels = new ArrayList<>();
        final List<Coupon> channels = new ArrayList<>();

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success rests on the body's code field being 200; the code argument isn't consulted.
            return new JSONLint().same(200, "code").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            JSONArray coupons = json.optJSONArray("coupons");
            // A missing coupons array leaves both lists empty. A null entry still becomes a Coupon
            // with unset fields and usable false, so it lands in payChannels only.
            for (int i = 0; coupons != null && i < coupons.length(); i++) {
                Coupon coupon = new Coupon();
                coupon.fromJson(coupons.optJSONObject(i));
                payChannels.add(coupon);
                if (coupon.isUsable()) {
                    channels.add(coupon);
                }
            }
        }
    }
}
