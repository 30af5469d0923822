package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;

import java.util.Locale;

/**
 * Polls the pay api for the state of an order, by its pay id.
 */
public class DirectRechargeTask extends ChannelRechargeTask {
    public DirectRechargeTask(String payId, AlListener<Void> listener) {
        // Example: pay id 123 gives payApi + "?ac=display&porder=123". Locale.US keeps the
        // formatting the same on every device.
        super(String.format(Locale.US, "%s?ac=display&porder=%s", PayApiConfig.payApi, payId),
                PayStatusParser.parserFor(""), listener);
    }
}
