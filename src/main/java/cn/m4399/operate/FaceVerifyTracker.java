/*
 * Reports each stage of a real-person face verification as a tracking event tied to the current
 * order, and keeps a verifying flag that follows whether the flow is still going. onNewOrder must
 * come first, because track attaches currentOrder to every event. Fetch, check and login results
 * then set the flag from their success, and the end of face capture clears it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.ActivityLifecycle;

/**
 * 实人认证的数据上报器。
 */
class FaceVerifyTracker implements ActionNames {
    private static final String FACE_VERIFY_ACTIVITY_CLASS = "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity";

    /**
     * 当前认证是否进行中。
     */
    boolean verifying;
    /**
     * Set by onNewOrder and read by every event built through track; null until the first order
     * arrives.
     */
    FaceVerifyOrder currentOrder;

    void onNewOrder(FaceVerifyOrder order) {
        verifying = true;
        currentOrder = order;

        track("action_fv_new_order").report();
    }

    public void reportFetchStart() {
        track("action_fv_fetch_start").reportStart();
    }

    public void onFetchEnd(AlResult<FaceVerifyArgs> args) {
        verifying = args.success();

        track("action_fv_fetch_end").withResult(args).report();
    }

    public void reportTxInit() {
        track("action_tx_init").report();
    }

    public void reportCheckStart() {
        track("action_fv_check_start").reportStart();
    }

    public void onCheckEnd(AlResult<Void> result) {
        verifying = result.success();
        track("action_fv_check_end").withResult(result).report();
    }

    public void onTxFaceEnd(FaceVerifyArgs args, FaceVerifyResult result) {
        track("action_tx_fv_end").withParams(args.toParams()).withParams(result.toChainedMap()).report();
        verifying = false;
    }

    public void onTxLogin(FaceVerifyArgs args, FaceVerifyResult result) {
        verifying = result.isSuccess();
        track("action_tx_login").withParams(args.toParams()).withParams(result.toChainedMap()).report();
    }

    public void onTxFaceStart(Activity activity) {
        track("action_tx_fv_start").reportStart();
        // 人脸识别界面创建时上报打开相机，只上报一次
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (FACE_VERIFY_ACTIVITY_CLASS.equals(activity.getClass().getName())) {
                    track("action_tx_open_camera").report();
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    private TrackEvent track(String action) {
        return TrackEvent.of(action, currentOrder);
    }
}
