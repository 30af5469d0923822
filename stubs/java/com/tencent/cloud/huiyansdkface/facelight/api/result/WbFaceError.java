/*
 * Stand-in for the face verification SDK (com.tencent.cloud.huiyansdkface), which ships as a local
 * aar that no registry serves. Only what the SDK's callers in this project use.
 */
package com.tencent.cloud.huiyansdkface.facelight.api.result;

/** Why a face verification or its login failed. */
public class WbFaceError {
    private final String domain;
    private final String code;
    private final String desc;
    private final String reason;

    public WbFaceError(String domain, String code, String desc, String reason) {
        this.domain = domain;
        this.code = code;
        this.desc = desc;
        this.reason = reason;
    }

    public String getDomain() {
        return domain;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getReason() {
        return reason;
    }
}
