/*
 * Carries the parameters of one face-verification session and the server's verdict on it. As a
 * ResponseModel, isSuccess stores the response code and parse then branches on that code: 200
 * fills the session fields, while 201 reads only the isSuccess flag. Because of this, isSuccess
 * must run on the same object before parse. buildBundle and toInputData hand the session fields to
 * the face-verify SDK, toParams flattens them for a request, and isComplete checks the fields
 * needed before starting.
 */
package cn.m4399.operate;

import android.os.Bundle;
import android.text.TextUtils;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import org.json.JSONObject;

public class FaceVerifyArgs implements ResponseModel {
    /**
     * Read when an instance is created, so reassigning it affects only objects made afterwards.
     */
    public static FaceVerifyStatus.Mode DEFAULT_MODE = FaceVerifyStatus.Mode.GRADE;

    public String faceId;
    public String agreementNo;
    public String openApiAppId;
    public String openApiAppVersion;
    public String openApiNonce;
    public String openApiUserId;
    public String openApiSign;
    /**
     * Starts at DEFAULT_MODE and is replaced only by a 200 response. toParams sends it through
     * String.valueOf.
     */
    private FaceVerifyStatus.Mode verifyMode = DEFAULT_MODE;
    public String keyLicence;

    /**
     * Code from the last response given to isSuccess; parse chooses its branch from it.
     */
    public int code;
    /**
     * Set only by a 201 response's isSuccess field. It stays 0 otherwise and is echoed back by
     * toParams.
     */
    public int success;

    public Bundle buildBundle(UiConfig config) {
        Bundle bundle = new Bundle();
        // The session data goes in as one serializable InputData. Both the success page and the
        // failure page of the SDK are switched off here.
        bundle.putSerializable("inputData", toInputData());
        bundle.putString("WBFaceVerifyLanguage", config.language);
        bundle.putBoolean("showSuccessPage", false);
        bundle.putBoolean("showFailPage", false);
        bundle.putString("colorMode", config.colorMode);
        bundle.putBoolean("videoUpload", config.videoUpload);
        bundle.putBoolean("playVoice", config.playVoice);
        bundle.putString("customerLongTip", "本demo提供的appId仅用于体验，实际生产请使用控制台给您分配的appId！");
        bundle.putString("compareType", "idCard");
        bundle.putBoolean("isEnableLog", false);
        return bundle;
    }

    public WbCloudFaceVerifySdk.InputData toInputData() {
        return new WbCloudFaceVerifySdk.InputData(
                faceId, agreementNo, openApiAppId,
                openApiAppVersion, openApiNonce, openApiUserId,
                openApiSign, verifyMode, keyLicence
        );
    }

    public ChainedMap<String, String> toParams() {
        return new ChainedMap<String, String>()
                .chain("faceId", faceId)
                .chain("agreementNo", agreementNo)
                .chain("openApiAppId", openApiAppId)
                .chain("openApiAppVersion", openApiAppVersion)
                .chain("openApiNonce", openApiNonce)
                .chain("openApiUserId", openApiUserId)
                .chain("openApiSign", openApiSign)
                .chain("verifyMode", String.valueOf(verifyMode))
                .chain("keyLicence", keyLicence)
                .chain("isSuccess", String.valueOf(success));
    }

    @Override
    public boolean isSuccess(int status, JSONObject data) {
        // A missing code reads as 0, which falls through to false.
        code = data.optInt("code");
        // A 201 carries only a verdict, so it is accepted without checking any fields.
        if (code == 201) {
            return true;
        }

        if (code == 200) {
            // A 200 must contain a non-empty result object with non-empty faceId and agreementNo.
            // The other session fields are not checked here.
            return new JSONLint()
                    .notEmpty("result")
                    .notEmpty("result", "faceId")
                    .notEmpty("result", "agreementNo")
                    .on(data);
        }

        return false;
    }

    @Override
    public void parse(JSONObject data) {
        switch (code) {
            case 200:
                faceId = data.optString("faceId");
                agreementNo = data.optString("agreementNo");
                openApiAppId = data.optString("openApiAppId");
                openApiAppVersion = data.optString("openApiAppVersion");
                openApiNonce = data.optString("openApiNonce");
                openApiUserId = data.optString("openApiUserId");
                openApiSign = data.optString("openApiSign");
                // A missing verifyMode falls back to GRADE. A value that is not a Mode constant
                // makes valueOf throw IllegalArgumentException.
                verifyMode = FaceVerifyStatus.Mode.valueOf(data.optString("verifyMode", "GRADE"));
                keyLicence = data.optString("keyLicence");
                break;

            case 201:
                // Only the verdict is read; the session fields keep whatever they held before.
                success = data.optInt("isSuccess");
                break;
        }
    }

    @Override
    public String toString() {
        return "FvArgs{" +
                "faceId='" + faceId + '\'' +
                ", agreementNo='" + agreementNo + '\'' +
                ", openApiAppId='" + openApiAppId + '\'' +
                ", openApiAppVersion='" + openApiAppVersion + '\'' +
                ", openApiNonce='" + openApiNonce + '\'' +
                ", openApiUserId='" + openApiUserId + '\'' +
                ", openApiSign='" + openApiSign + '\'' +
                ", verifyMode=" + verifyMode +
                ", keyLicence='" + keyLicence + '\'' +
                ", code=" + code +
                ", isSuccess=" + success +
                '}';
    }

    /**
     * openApiAppVersion and openApiNonce are not required. TextUtils.isEmpty treats null and the
     * empty string alike as missing.
     */
    public boolean isComplete() {
        return !TextUtils.isEmpty(faceId)
                && !TextUtils.isEmpty(agreementNo)
                && !TextUtils.isEmpty(openApiAppId)
                && !TextUtils.isEmpty(openApiUserId)
                && !TextUtils.isEmpty(openApiSign)
                && !TextUtils.isEmpty(keyLicence);
    }
}
