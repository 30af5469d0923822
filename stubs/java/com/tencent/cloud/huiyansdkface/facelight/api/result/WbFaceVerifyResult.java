/*
 * Stand-in for the face verification SDK (com.tencent.cloud.huiyansdkface), which ships as a local
 * aar that no registry serves. Only what the SDK's callers in this project use.
 */
package com.tencent.cloud.huiyansdkface.facelight.api.result;

/** The end of a face verification: success with the rates measured, or the error. */
public class WbFaceVerifyResult {
    private final boolean success;
    private final String liveRate;
    private final String similarity;
    private final WbFaceError error;

    public WbFaceVerifyResult(boolean success, String liveRate, String similarity, WbFaceError error) {
        this.success = success;
        this.liveRate = liveRate;
        this.similarity = similarity;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public WbFaceError getError() {
        return error;
    }

    public String getLiveRate() {
        return liveRate;
    }

    public String getSimilarity() {
        return similarity;
    }
}
