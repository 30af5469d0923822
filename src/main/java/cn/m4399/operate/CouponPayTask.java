/*
 * Order flow step for paying with a coupon: extraParams adds the coupon request fields,
 * checkResponse requires a non-empty order in the reply, and doPay then reports success at once
 * without any further payment step.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.Map;

import org.json.JSONObject;

public class CouponPayTask extends OrderFlow {

    private String payType;

    @Override
    protected Map<String, String> extraParams() {
        OrderModel order = getOrder();
        // pay_type comes from setPayType, which has to be called before these params are built, or
        // the value is null.
        return new ChainedMap<String, String>()
                .chain("ac", "coupon")
                .chain("use_money", String.valueOf(order.origin.money()))
                .chain("pay_type", payType)
                .chain("coupon_id", order.getCouponId());
    }

    @Override
    protected boolean checkResponse(JSONObject response) {
        return new JSONLint().notEmpty("order").on(response);
    }

    @Override
    protected void doPay(
            FragmentActivity activity, JSONObject response, AlListener<PayStatus> callback) {
        // Status 0 with success true and the localized success detail, mapped through toResult.
        callback.onFinished(toResult(
                new AlResult(
                        0, true, Res.string("m4399_ope_pay_status_success_details")
                )
        ));
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }
}
