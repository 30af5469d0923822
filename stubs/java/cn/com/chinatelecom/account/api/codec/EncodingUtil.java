package cn.com.chinatelecom.account.api.codec;

import android.util.Base64;

/**
 * Stand-in for the China Telecom one-key login SDK's decoder of the text Helper.eneulret gives.
 */
public final class EncodingUtil {
    private EncodingUtil() {
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
