/*
 * Fetches pay info for an amount and caches the whole response, plus its coupon group and vip
 * part, for the synchronous getters. The getters return null until a query succeeds. A failed
 * query leaves the earlier cache untouched and reports a bare BAD result.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;

public class PayInfoRepository {

    private static final String PAY_INFO_URL = "https://m.api-host.example/openapiv2/pay-info.html";
    RechargeInfo payInfo;
    RechargeInfo.CouponGroup couponInfo;
    RechargeInfo.VipInfo orderInfo;

    public boolean hasCoupon() {
        // True only when a coupon group was received and its receivable tip text is non-empty.
        return couponInfo != null && !TextUtils.isEmpty(couponInfo.receivable.tip);
    }

    public RechargeInfo getPayInfo() {
        return payInfo;
    }

    public RechargeInfo.CouponGroup getCouponInfo() {
        return couponInfo;
    }

    public RechargeInfo.VipInfo getOrderInfo() {
        return orderInfo;
    }

    public void queryPayInfo(int money, final AlListener<RechargeInfo> listener) {
        final HashMap<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("money", String.valueOf(money));

        Request.post()
                .api(PAY_INFO_URL)
                .loggable(PayManager.LOG)
                .body(params)
                .execute(RechargeInfo.class, new AlListener<RechargeInfo>() {
                    @Override
                    public void onFinished(AlResult<RechargeInfo> result) {
                        if (result.success()) {
                            payInfo = result.data();
                            couponInfo = result.data().coupons;
                            orderInfo = result.data().vip;
                            // The caches are filled before the listener runs, so the listener can
                            // already read them through the getters.
                            listener.onFinished(result);
                        } else {
                            // The server's message and data are dropped on failure, and callers
                            // see only the BAD code.
                            listener.onFinished(new AlResult<RechargeInfo>(AlResult.BAD));
                        }
                    }
                });
    }
}
