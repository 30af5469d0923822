/*
 * Loads the payment configuration in two chained requests. The general conf endpoint is called
 * first with func=pay. The gameUnion from that answer then drives a payconfig request, whose
 * channel data is merged into the same PayConfig. The caller's listener is called once, with
 * either the merged config or the first failure.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

public class PayConfigLoader {
    private static final String CONF_URL = "https://api.example/openapiv2/conf.html";
    private static final String PAY_CONFIG_URL = PayApiConfig.payApi + "?ac=payconfig";
    /**
     * Set only when both requests succeed; a failure leaves the previous value in place.
     */
    public PayConfig payConfig;

    void requestConfig(final AlListener<PayConfig> callback) {
        final Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("func", "pay");

        long t1 = System.currentTimeMillis();
        Request.post().api(CONF_URL).loggable(PayManager.LOG).body(params).execute(
                PayConfig.class, new AlListener<PayConfig>() {
                    @Override
                    public void onFinished(AlResult<PayConfig> ret) {
                        // Only a successful first stage moves on to the second request; a failure
                        // goes straight to the caller.
                        if (ret.success()) {
                            fetchGameUnion(ret.data(), callback);
                        } else {
                            callback.onFinished(ret);
                        }
                    }
                });


    }

    public void load(AlListener<PayConfig> callback) {
        requestConfig(callback);
    }

    /**
     * 按 game_union 请求 payconfig 接口
     */
    private void fetchGameUnion(final PayConfig config, final AlListener<PayConfig> callback) {
        Request.post().api(PAY_CONFIG_URL).loggable(PayManager.LOG)
                .body("game_union", config.gameUnion)
                .body("sdk_version", ProviderHub.getVersion())
                .execute(PayConfigParser.class, new AlListener<PayConfigParser>() {
                    @Override
                    public void onFinished(AlResult<PayConfigParser> ret) {
                        if (ret.success()) {
                            // Merges the channel data into the config from the first request and
                            // caches it before the caller is told.
                            config.applyChannelData(ret.data());
                            payConfig = config;
                            callback.onFinished(new AlResult<>(AlResult.OK, config));
                        } else {
                            // Passes the second-stage failure on as a new result built from it, so
                            // the caller never receives the partial config.
                            callback.onFinished(new AlResult<>(ret));
                        }
                    }
                });
    }
}
