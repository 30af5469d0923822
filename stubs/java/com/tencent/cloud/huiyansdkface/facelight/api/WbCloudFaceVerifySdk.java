/*
 * Stand-in for the face verification SDK (com.tencent.cloud.huiyansdkface), which ships as a local
 * aar that no registry serves. Only what the SDK's callers in this project use. It drives no camera
 * and calls no identity service: the login checks the order it is handed, and a verification after
 * a good login fails when the app may not use the camera and otherwise ends in success without
 * rates, leaving the verdict to the server that the code asks.
 */
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {
    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();

    private InputData loggedIn;

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    /** Takes the order from the bundle's "inputData" and logs in when every field it needs is set. */
    public void initSdk(Context context, Bundle data, WbCloudFaceVerifyLoginListener listener) {
        loggedIn = null;
        InputData input = data == null ? null : (InputData) data.getSerializable("inputData");
        String missing = input == null ? "inputData" : input.firstMissing();
        if (missing != null) {
            listener.onLoginFailed(new WbFaceError("params", "1001", "input data incomplete", missing + " missing"));
            return;
        }
        loggedIn = input;
        listener.onLoginSuccess();
    }

    /** Runs one verification of the logged-in order, which needs the camera; a second one needs a new login. */
    public void startWbFaceVerifySdk(Context context, WbCloudFaceVerifyResultListener listener) {
        if (loggedIn == null) {
            listener.onFinish(new WbFaceVerifyResult(false, "", "",
                    new WbFaceError("state", "1002", "not logged in", "initSdk has not succeeded")));
            return;
        }
        loggedIn = null;
        if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listener.onFinish(new WbFaceVerifyResult(false, "", "",
                    new WbFaceError("camera", "2001", "camera not permitted", "android.permission.CAMERA not granted")));
            return;
        }
        listener.onFinish(new WbFaceVerifyResult(true, "", "", null));
    }

    /** The order of one verification, as the server made it. */
    public static class InputData implements Serializable {
        final String faceId;
        final String agreementNo;
        final String openApiAppId;
        final String openApiAppVersion;
        final String openApiNonce;
        final String openApiUserId;
        final String openApiSign;
        final FaceVerifyStatus.Mode verifyMode;
        final String keyLicence;

        public InputData(String faceId, String agreementNo, String openApiAppId, String openApiAppVersion,
                         String openApiNonce, String openApiUserId, String openApiSign,
                         FaceVerifyStatus.Mode verifyMode, String keyLicence) {
            this.faceId = faceId;
            this.agreementNo = agreementNo;
            this.openApiAppId = openApiAppId;
            this.openApiAppVersion = openApiAppVersion;
            this.openApiNonce = openApiNonce;
            this.openApiUserId = openApiUserId;
            this.openApiSign = openApiSign;
            this.verifyMode = verifyMode;
            this.keyLicence = keyLicence;
        }

        String firstMissing() {
            String[][] fields = {{"faceId", faceId}, {"agreementNo", agreementNo}, {"openApiAppId", openApiAppId},
                    {"openApiUserId", openApiUserId}, {"openApiSign", openApiSign}, {"keyLicence", keyLicence}};
            for (String[] field : fields) {
                if (TextUtils.isEmpty(field[1])) {
                    return field[0];
                }
            }
            return verifyMode == null ? "verifyMode" : null;
        }
    }
}
