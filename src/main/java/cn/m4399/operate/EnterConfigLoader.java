/*
 * Fetches a JSON config object from a remote endpoint once and keeps it in a static field for
 * later calls. loadEnterConfig answers straight from that cache when it is set. Otherwise it posts
 * the provider's common parameters plus a fixed key, and on a successful response stores the
 * parsed fallback_args object before handing it to the listener. The nested response model decides
 * what counts as success and pulls out that object.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.Map;

import org.json.JSONObject;

public class EnterConfigLoader {

    /**
     * Process-wide cache. It is null until a successful response sets it, and every later call
     * reuses it without a network request.
     */
    static JSONObject cachedConfig;

    private static ProviderHub getProvider() {
        return ProviderHub.getInstance();
    }

    public static void loadEnterConfig(final AlListener<JSONObject> listener) {
        if (cachedConfig != null) {
            listener.onFinished(new AlResult<>(AlResult.OK, cachedConfig));
            return;
        }

        // Starts from the provider's common request parameters and adds the config key that
        // selects which config the server returns.
        Map<String, String> body = ProviderHub.getInstance().getParams();
        body.put("key", "sdk_enter_default");
        Request.post()
                .api("https://m.gameapi.example/openapiv2/label-index.html")
                .loggable(ActionLauncher.logger)
                .body(body)
                .execute(FallbackConfigModel.class, new AlListener<FallbackConfigModel>() {
                    @Override
                    public void onFinished(AlResult<FallbackConfigModel> result) {
                        if (result.success()) {
                            cachedConfig = result.data().fallbackArgs;
                            listener.onFinished(new AlResult<>(AlResult.OK, cachedConfig));
                        }
                    }
                });
    }

    private static class FallbackConfigModel implements ResponseModel {

        private JSONObject fallbackArgs;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // Success requires a code of 200 and a result field that is present and not JSON null.
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // optJSONObject yields null when fallback_args is missing or not an object, so the
            // cache stays empty and the next call fetches again.
            fallbackArgs = json.optJSONObject("fallback_args");
        }
    }
}
