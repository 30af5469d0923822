package cn.m4399.operate;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Encodings the API asks for: personal values are sent masked, and some requests signed.
 */
public class ApiHelper {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Masks a personal value (a phone number, a name, an ID card number) with the field's key: the
     * value's bytes XOR the key's, in Base64.
     */
    public static String encodeParam(String key, String value) {
        // A null value is masked as empty and gives an empty string.
        byte[] data = (null == value ? "" : value).getBytes(UTF8);
        byte[] mask = key.getBytes(UTF8);
        for (int i = 0; i < data.length; i++) {
            // The key repeats over the value: with a 2-byte key, bytes 0, 2 and 4 take its first
            // byte. Masking again with the same key restores the value.
            data[i] ^= mask[i % mask.length];
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * A copy of the params with the time and their signature (see {@link SignedParams#sign}) added,
     * made with the request's path and the key.
     */
    public static Map<String, String> signParams(String url, Map<String, String> params, String key) {
        Map<String, String> signed = new HashMap<>(params);
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        signed.put("time", time);
        String path = Uri.parse(url).getPath();
        // The signature covers the caller's params, without time and sign, plus the path only. A
        // url with no path is signed whole.
        signed.put("sign", SignedParams.sign(null == path ? url : path, params, key, time));
        return signed;
    }
}
