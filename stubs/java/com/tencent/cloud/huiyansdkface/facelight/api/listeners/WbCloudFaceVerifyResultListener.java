/*
 * Stand-in for the face verification SDK (com.tencent.cloud.huiyansdkface), which ships as a local
 * aar that no registry serves. Only what the SDK's callers in this project use.
 */
package com.tencent.cloud.huiyansdkface.facelight.api.listeners;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

public interface WbCloudFaceVerifyResultListener {
    void onFinish(WbFaceVerifyResult result);
}
