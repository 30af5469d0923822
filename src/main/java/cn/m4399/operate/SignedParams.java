/*
 * Builds request parameters and signatures. buildBaseParams returns a ChainedMap with up to three
 * JSON strings under "sdk", "app" and "device". Each is built in its own try, so a failure in one
 * leaves the others in place. sign makes a short signature from the method, nonce, ticket and the
 * parameters in sorted key order.
 */
package cn.m4399.operate;

import android.content.pm.PackageInfo;

import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.security.Sign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONStringer;

public class SignedParams {
    public static final String FACE_DETECTOR_URL = "https://service.sdk-vendor-api.example/facedetector";
    public static final int SUCCESS_CODE = 200;

    public static ChainedMap<String, String> buildBaseParams(String appKey, String gameKey, String packageName) {
        ChainedMap<String, String> params = new ChainedMap<>();
        // SDK
        try {
            // The SDK version is written as literal values.
            params.chain("sdk",
                    new JSONStringer().object()
                            .key("versionName").value("1.0.1-SNAPSHOT")
                            .key("versionCode").value(8L)
                            .endObject().toString());
        } catch (Exception ignored) {
        }
        // APP
        try {
            JSONStringer app = new JSONStringer();
            PackageInfo packageInfo = App.packageInfo(packageName);
            // The "app" entry is skipped when the package info isn't found; appKey and gameKey are
            // sent only inside it.
            if (packageInfo != null) {
                params.chain("app",
                        app.object()
                                .key("appid").value(appKey)
                                .key("group").value(gameKey)
                                .key("pkgName").value(packageInfo.packageName)
                                .key("versionName").value(packageInfo.versionName)
                                .key("versionCode").value(packageInfo.versionCode)
                                .endObject().toString());
            }
        } catch (Exception ignored) {
        }
        // DEVICE
        try {
            params.chain("device",
                    new JSONStringer().object()
                            .key("platform").value("Android")
                            .key("model").value(Device.Model)
                            .key("version").value(Device.SystemVersion)
                            .key("apiLevel").value(Device.SDK_INT)
                            .endObject().toString());
        } catch (Exception ignored) {
        }
        return params;
    }

    //
    // Sign for request
    //
    public static String sign(String method, Map<String, String> atoms, String ticket, String nonce) {
        // Joins the lowercased method, nonce, ticket, then key=value pairs with "&". For example,
        // "POST", nonce "n1", ticket "t1" and {b=2, a=1} give "post&n1&t1&a=1&b=2". A null value
        // appends "null".
        StringBuilder sign = new StringBuilder(method.toLowerCase());
        sign.append("&").append(nonce).append("&").append(ticket);
        List<String> keys = new ArrayList<>(atoms.keySet());
        // Natural String order is case-sensitive, so uppercase keys sort before lowercase ones.
        Collections.sort(keys);
        for (String key : keys) {
            sign.append("&").append(key).append("=").append(atoms.get(key));
        }

        String full = Sign.md5(sign.toString());
        // Keeps characters 10 to 19 of the MD5 text, a 10-character signature. A digest string
        // shorter than 20 characters makes substring throw.
        return full.substring(10, 20);
    }
}
