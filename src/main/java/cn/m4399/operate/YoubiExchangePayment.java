/*
 * Order flow for paying by exchange. It refuses the order before submission when the amount from
 * PayManager is below the order's assigned amount. A server reply is accepted only if it carries
 * an order number, and the flow then finishes at once with the status parsed under code "0". The
 * request gets ac=exchange as an extra parameter.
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

class YoubiExchangePayment extends OrderFlow {
    @Override
    protected AlResult<Void> checkUser(String content) {
        // The amount is cut to a whole number before the comparison; for example, 9.9 against 10
        // fails with result code 3.
        long money = (long) PayManager.getInstance().getAmount();
        long money4pay = getOrder().calcAssign();
        if (money < money4pay) {
            int message = Res.string("m4399_ope_pay_impl_youbi_not_affordable");
            return new AlResult<>(3, false, message);
        }
        return AlResult.OK;
    }

    @Override
    protected boolean checkResponse(JSONObject response) {
        return new JSONLint().notEmpty("ordernum").on(response);
    }

    @Override
    protected Map<String, String> extraParams() {
        return new ChainedMap<String, String>().chain("ac", "exchange");
    }

    @Override
    protected void doPay(FragmentActivity activity, JSONObject response, AlListener<PayStatus> listener) {
        // No further payment step runs: the accepted response is parsed and reported to the
        // listener at once.
        listener.onFinished(toResult(PayStatusParser.parserFor("0").parseStatus(response)));
    }
}
