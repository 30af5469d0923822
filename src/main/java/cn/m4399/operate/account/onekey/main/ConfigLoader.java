/*
 * Loads the client config from a signed HTTP endpoint and keeps the last valid one in memory. Both
 * load methods hand the kept config straight to the listener when it is present and valid;
 * otherwise they call fetch, which stores a valid response and files error reports. reset drops
 * the kept config and starts a fetch with the reset flag whose result is only logged, so the next
 * load either reuses what that fetch stored or fetches again.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;

class ConfigLoader {
    private static final String GET_CONFIG_STEP = "get_config";
    private static final String CONFIG_PATH = "onekey/sdk/android/v2.0/passport-config.html";
    private ClientConfig config;
    /**
     * Built once by buildUrl, so later changes to the client id, package name or customer do not
     * reach this loader's URL.
     */
    private String cachedUrl;

    void loadCurrent(AlListener<ClientConfig> listener) {
        if (config == null || !config.valid()) {
            fetch(listener, false);
        } else {
            AlLog.v("****** 1.1.3 Use current client config: %s", config);
            AlLog.d("====== 1.1.3 Use current client config");
            listener.onFinished(new AlResult<>(0, true, "", config));
        }
    }

    void loadCached(AlListener<ClientConfig> listener) {
        if (config == null || !config.valid()) {
            fetch(listener, false);
        } else {
            AlLog.v("1.1.2 ****** Use cached client config: %s", config);
            AlLog.d("1.1.2 ====== Use cached client config");
            listener.onFinished(new AlResult<>(0, true, "", config));
        }
    }

    /**
     * Builds the client config URL once and caches it.
     */
    private String buildUrl() {
        if (cachedUrl == null) {
            // Read from the OneKeyMain singleton, so init must have stored its pair before the
            // first fetch.
            String clientId = OneKeyMain.getInstance().getClientId();
            String packageName = App.packageName();
            cachedUrl = SignUtil.baseUrl() + "/" + CONFIG_PATH + "?clientId=" + clientId
                    + "&packageName=" + packageName
                    + "&customer=" + OneKeyMain.getInstance().customer()
                    + "&sign=" + SignUtil.sign(clientId, packageName);
        }
        return cachedUrl;
    }

    void reset() {
        // Clearing first means any load made while this fetch is in flight fetches too, instead of
        // serving the old config.
        config = null;
        fetch(new AlListener<ClientConfig>() {
            @Override
            public void onFinished(AlResult<ClientConfig> result) {
                AlLog.v("****** 6 reset client config: %s", config);
            }
        }, true);
    }

    private void fetch(final AlListener<ClientConfig> listener, boolean reset) {
        Request.get().api(buildUrl()).params("reset", String.valueOf(reset)).execute(ClientConfig.class, new AlListener<ClientConfig>() {

            @Override
            public void onFinished(AlResult<ClientConfig> result) {
                AlLog.v("****** 1.1.1 Init config callback: %s", result);
                AlLog.d("====== 1.1.1 Init config callback: %s", result.success());
                if (result.success()) {
                    ClientConfig clientConfig = result.data();
                    // A successful response that fails valid() becomes a failure with code 180, is
                    // reported, and returns early so the raw result never reaches the listener and
                    // nothing is stored.
                    if (clientConfig.valid()) {
                        config = clientConfig;
                    } else {
                        AlResult<ClientConfig> fail = new AlResult<>(180, false,
                                Res.string("m4399_login_error_config_miss"));
                        reportError(fail);
                        listener.onFinished(fail);
                        return;
                    }
                } else {
                    // A failed request leaves any kept config in place, and the original result is
                    // still passed on below.
                    reportError(result);
                }
                listener.onFinished(result);
            }
        });
    }

    private void reportError(AlResult<?> result) {
        new ErrorReport().withResult(result).setSubject(GET_CONFIG_STEP).report();
    }
}
