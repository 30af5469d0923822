package cn.m4399.operate.provider;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.security.Sign;

/**
 * The device fingerprint sent as DEVICE_IDENTIFIER_SM. It reads device data, so it is made only
 * once the user has agreed to the protocol.
 */
class SmAntiFraudProvider {
    private String deviceId = "";

    @SuppressLint("HardwareIds")
    void init() {
        // Only the first call reads the device. Later calls keep the id already made.
        if (!TextUtils.isEmpty(deviceId)) {
            return;
        }

        String androidId = Settings.Secure.getString(AlContext.appContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // "|" keeps the fields apart in the hashed text. A null ANDROID_ID enters it as the text
        // "null".
        deviceId = Sign.md5(androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT);
    }

    /**
     * Empty until {@link #init()} has run.
     */
    String getDeviceId() {
        return deviceId;
    }
}
