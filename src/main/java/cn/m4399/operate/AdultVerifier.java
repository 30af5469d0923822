/*
 * Posts the shared request params plus the user's state to an adult-check endpoint and caches the
 * answer in a static flag that isAdult() reads back. The caller's listener is told OK on every
 * path, carrying the cached value. A failed request leaves that value as it was, which is false
 * until a check succeeds.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

public class AdultVerifier {
    private static final String ADULT_CHECK_URL = "https://m.sdk-api.example/openapiv2/oauth-isAdult.html";
    /**
     * Written only by checkAdult's callback after a successful response; stays false until then.
     */
    private static boolean isAdult;

    public static boolean isAdult() {
        return isAdult;
    }

    public static void checkAdult(boolean skip, final AlListener<Boolean> listener) {
        if (skip) {
            // Skipping reports false without touching the cached flag, so isAdult() may still
            // return an earlier true.
            listener.onFinished(new AlResult<>(AlResult.OK, false));
            return;
        }
        HashMap<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        Request.post().api(ADULT_CHECK_URL)
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> r) {
                        if (r.success()) {
                            // A successful response counts as adult only when its code is 200; any
                            // other code resets the flag to false.
                            isAdult = r.code() == 200;
                        }
                        // Regarding as success even failed
                        listener.onFinished(new AlResult<>(AlResult.OK, isAdult));
                    }
                });
    }
}
