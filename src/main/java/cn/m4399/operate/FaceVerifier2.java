/*
 * Chains the steps of a verification through callbacks, each step started only from the one before
 * it: the synchronous order check, then createOrder on the shared FaceVerifier, then the face
 * SDK's login and face check, then the server's fetchResult, and last FaceResultReporter. The
 * static validator and tracker are shared by all calls. The tracker is given the order first, then
 * gets a start and an end event around each step. A failed SDK login skips the fetch and is
 * reported directly, and a failed fetch still lets the SDK's own result be reported.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import org.json.JSONObject;

/**
 * Runs one face verification: the order is checked and sent to the server, the face SDK runs on the
 * arguments the server returns, the server's result of the check is fetched, and the result is
 * reported back. The listener gets the code of the server's answer to the report; an order the
 * server answers with 201 ends there, 200 when it was already verified and 201 (limit) otherwise.
 */
public class FaceVerifier2 {
    private static final FaceVerifyValidator validator = new FaceVerifyValidator();
    private static final FaceVerifyTracker tracker = new FaceVerifyTracker();

    public static void verify(final Activity activity, String appId, String uid, final String orderNo,
                              final FaceVerifyListener listener) {
        final FaceVerifier verifier = FaceVerifier.getInstance();
        OperateConfig config = OperateCenter.getInstance().getConfig();
        // The game key is passed as the client's group; with no config yet, the group is null.
        final FvClient client = new FvClient(appId, config == null ? null : config.getGameKey());
        FaceVerifyOrder order = new FaceVerifyOrder(uid, orderNo);
        tracker.onNewOrder(order);

        tracker.reportCheckStart();
        // The check returns at once, so a failed order ends here before the SDK or any request is
        // touched.
        AlResult<Void> checked = validator.validateOrder(activity, client, order);
        tracker.onCheckEnd(checked);
        if (!checked.success()) {
            listener.onResult(checked.code(), checked.message(), orderNo);
            return;
        }

        // The verifier is set up with this client before createOrder, reusing its own UI config.
        verifier.init(activity, client, verifier.getUiConfig());
        tracker.reportFetchStart();
        verifier.createOrder(order, new AlListener<FaceVerifyArgs>() {
            @Override
            public void onFinished(AlResult<FaceVerifyArgs> result) {
                tracker.onFetchEnd(result);
                if (!result.success()) {
                    listener.onResult(result.code(), result.message(), orderNo);
                } else if (result.data().code == StatusCodes.CODE_201) {
                    int code = result.data().success == 1 ? StatusCodes.CODE_200 : StatusCodes.CODE_201;
                    listener.onResult(code, result.message(), orderNo);
                } else {
                    startFace(activity, client, result.data(), listener);
                }
            }
        });
    }

    private static void startFace(final Activity activity, final FvClient client, final FaceVerifyArgs args,
                                  final FaceVerifyListener listener) {
        final WbCloudFaceVerifySdk sdk = WbCloudFaceVerifySdk.getInstance();
        tracker.reportTxInit();
        // The SDK's bundle is built from the server's arguments, with the same UI config the
        // verifier was set up with.
        sdk.initSdk(activity, args.buildBundle(FaceVerifier.getInstance().getUiConfig()),
                new WbCloudFaceVerifyLoginListener() {
                    @Override
                    public void onLoginSuccess() {
                        // Login succeeded, so the default result is tracked in place of an error.
                        tracker.onTxLogin(args, FaceVerifyResult.defaultResult);
                        tracker.onTxFaceStart(activity);
                        sdk.startWbFaceVerifySdk(activity, new WbCloudFaceVerifyResultListener() {
                            @Override
                            public void onFinish(WbFaceVerifyResult result) {
                                FaceVerifyResult fvResult = FaceVerifyResult.fromResult(result);
                                tracker.onTxFaceEnd(args, fvResult);
                                // Only a finished face check goes to the server for its verdict; a
                                // failed login below is reported without it.
                                fetch(fvResult, client, args, listener);
                            }
                        });
                    }

                    @Override
                    public void onLoginFailed(WbFaceError error) {
                        FaceVerifyResult fvResult = FaceVerifyResult.fromError(error);
                        tracker.onTxLogin(args, fvResult);
                        report(fvResult, client, args, listener);
                    }
                });
    }

    /**
     * Asks the server for its result of the check, sending the user and the SDK's code; the
     * server's verdict and rates go into the result that is reported.
     */
    private static void fetch(final FaceVerifyResult result, final FvClient client, final FaceVerifyArgs args,
                              final FaceVerifyListener listener) {
        FaceVerifier.getInstance().fetchResult(args.openApiUserId, result.code, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> answer) {
                // A failed answer, or one without JSON, leaves the SDK's result as it is, and it
                // is still reported.
                JSONObject checked = answer.success() ? answer.data().json() : null;
                if (null != checked) {
                    // The server can only turn the result into a success here; an isSuccess other
                    // than 1 leaves it unchanged.
                    if (checked.optInt("isSuccess") == 1) {
                        result.markSuccess();
                    }
                    // optString falls back to the current value, so a missing key keeps the rate
                    // already held.
                    result.liveRate = checked.optString("liveRate", result.liveRate);
                    result.similarity = checked.optString("similarity", result.similarity);
                }
                report(result, client, args, listener);
            }
        });
    }

    private static void report(FaceVerifyResult result, FvClient client, final FaceVerifyArgs args,
                               final FaceVerifyListener listener) {
        FvLogger.logger.v("Face verify result: {0}", result);
        FaceResultReporter.submitResult(result, client, args, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> answer) {
                // The code and message are those of the report's answer. The order sent back is
                // the arguments' agreementNo, whereas the earlier exits pass the caller's orderNo.
                listener.onResult(answer.code(), answer.message(), args.agreementNo);
            }
        });
    }
}
