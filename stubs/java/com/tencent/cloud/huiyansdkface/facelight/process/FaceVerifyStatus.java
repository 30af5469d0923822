/*
 * Stand-in for the face verification SDK (com.tencent.cloud.huiyansdkface), which ships as a local
 * aar that no registry serves. Only what the SDK's callers in this project use.
 */
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    /** How the face is checked. */
    public enum Mode {
        GRADE
    }
}
