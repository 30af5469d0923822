/*
 * Holds one shared face-verification setup. init stores the client and UI configs and builds
 * signed base parameters from the client id, group and package name. The request methods pass the
 * stored client config to the order and result APIs. init must run before copyParams, createOrder
 * or fetchResult, because params and verifyConfig start out null.
 */
package cn.m4399.operate;

import android.content.Context;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;
import java.util.Set;

public class FaceVerifier {
    private static final String MODULE_TAG = "FV";

    private static final FaceVerifier INSTANCE = new FaceVerifier();

    private FvClient verifyConfig;
    private UiConfig uiConfig;
    private ChainedMap<String, String> params;

    private final FaceDetectRequest orderApi = new FaceDetectRequest();
    private final FaceCheckApi fetchApi = new FaceCheckApi();

    private FaceVerifier() {
    }

    public static FaceVerifier getInstance() {
        return INSTANCE;
    }

    public void init(
            Context context, FvClient verifyConfig, UiConfig uiConfig) {
        this.verifyConfig = verifyConfig;
        this.uiConfig = uiConfig;

        // Build base params and save it.

        params = SignedParams.buildBaseParams(verifyConfig.id,
                verifyConfig.group, context.getPackageName());

        FvLogger.logger.v("Initialize 4399 Face Verify: {0}, {1}",
                this.verifyConfig, this.uiConfig);
    }

    /**
     * Copies entry by entry into a new map, so callers can add request fields without changing the
     * stored base parameters.
     */
    public final ChainedMap<String, String> copyParams() {
        Set<Map.Entry<String, String>> fields = params.entrySet();
        ChainedMap<String, String> result = new ChainedMap<>();
        for (Map.Entry<String, String> entry : fields) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public String getVersion() {
        return "1.0.1-SNAPSHOT+8";
    }

    public UiConfig getUiConfig() {
        // Falls back to a default UiConfig when init was not called or was given null. The created
        // instance is kept for later calls.
        if (uiConfig == null) {
            uiConfig = new UiConfig();
        }

        return uiConfig;
    }

    public FvClient getVerifyConfig() {
        return verifyConfig;
    }

    public void createOrder(FaceVerifyOrder bean,
            AlListener<FaceVerifyArgs> listener) {
        orderApi.requestFaceDetect(verifyConfig, bean, listener);
    }

    public void fetchResult(String ticket, int orderId,
            AlListener<JSONModel> listener) {
        fetchApi.requestFaceCheck(verifyConfig, ticket, orderId, listener);
    }
}
