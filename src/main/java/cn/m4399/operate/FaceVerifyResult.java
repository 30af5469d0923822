/*
 * Normalizes a result or error from the Tencent face SDK into one status object with a numeric
 * code, a success flag and string details. fromResult maps a missing result to 422, a failed
 * result through fromError, and a success to 200 with the live rate and similarity. fromError uses
 * the SDK error code as the numeric code when it parses, and 421 otherwise. describe, toChainedMap
 * and toString render the same fields for display, requests and logs.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

public class FaceVerifyResult implements StatusCodes {
    public int code;
    private boolean success;
    public String liveRate = "";
    public String similarity = "";
    public String errorDomain = "";
    public String errorCode = "";
    public String errorDesc = "";
    public String errorReason = "";

    /**
     * Shared instance with code 0 marked successful, built through the private two-argument
     * constructor.
     */
    static FaceVerifyResult defaultResult = new FaceVerifyResult(0, true);

    static FaceVerifyResult fromResult(WbFaceVerifyResult result) {
        FaceVerifyResult fvResult = new FaceVerifyResult();
        if (result == null) {
            fvResult.success = false;
            fvResult.code = 422;
            // Only errorDesc is filled, from a string resource; domain and code stay empty, so
            // hasErrorDetail is false here.
            fvResult.errorDesc = Res.getString(Res.string("fv_error_3rd_dummy"));
        } else if (!result.isSuccess()) {
            return fromError(result.getError());
        } else {
            fvResult.code = 200;
            fvResult.success = true;
            fvResult.liveRate = result.getLiveRate();
            fvResult.similarity = result.getSimilarity();
        }
        return fvResult;
    }

    private FaceVerifyResult() {
    }

    private FaceVerifyResult(int code, boolean success) {
        this.code = code;
        this.success = success;
    }

    static FaceVerifyResult fromError(WbFaceError error) {
        FaceVerifyResult fvResult = new FaceVerifyResult();
        fvResult.success = false;
        if (error != null) {
            fvResult.errorDomain = error.getDomain();
            fvResult.errorCode = error.getCode();
            fvResult.errorDesc = error.getDesc();
            fvResult.errorReason = error.getReason();
            // Default 3rd fv error.
            fvResult.code = 421;
            try {
                // Example: an error code "12" gives 12; a non-numeric or null code throws, the
                // throw is swallowed, and 421 stays.
                fvResult.code = Integer.parseInt(error.getCode());
            } catch (Throwable ignore) {
            }
        } else {
            fvResult.code = 422;
            fvResult.errorDesc = Res.getString(Res.string("fv_error_3rd_dummy"));
        }
        return fvResult;
    }

    public String describe() {
        if (success) {
            return "OK";
        }

        StringBuilder builder = new StringBuilder();
        // Example: domain "D", empty code, description "X" and empty reason give "D:X"; empty
        // parts add no separator.
        String[] errors = {errorDomain, errorCode, errorDesc, errorReason};
        for (String e : errors) {
            if (!TextUtils.isEmpty(e)) {
                if (builder.length() != 0) {
                    builder.append(":");
                }
                builder.append(e);
            }
        }
        return builder.toString();
    }

    public void markSuccess() {
        this.code = 200;
        this.success = true;
        // The other error fields are kept, so describe returns "OK" while domain and code may
        // still be set.
        errorDesc = "";
    }

    boolean hasErrorDetail() {
        // Both domain and code must be non-empty; a description alone does not count.
        return !TextUtils.isEmpty(errorDomain) && !TextUtils.isEmpty(errorCode);
    }

    public boolean isSuccess() {
        return success;
    }

    public ChainedMap<String, String> toChainedMap() {
        return new ChainedMap<String, String>()
                .chain("isSuccess", String.valueOf(success))
                .chain("liveRate", liveRate)
                .chain("similarity", similarity)
                .chain("errorDomain", errorDomain)
                .chain("errorCode", errorCode)
                .chain("errorDesc", errorDesc)
                .chain("errorReason", errorReason);
    }

    @Override
    public String toString() {
        return "FvResult{" +
                "code=" + code +
                ", success=" + success +
                ", liveRate='" + liveRate + '\'' +
                ", similarity='" + similarity + '\'' +
                ", errorDomain='" + errorDomain + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorDesc='" + errorDesc + '\'' +
                ", errorReason='" + errorReason + '\'' +
                '}';
    }
}
