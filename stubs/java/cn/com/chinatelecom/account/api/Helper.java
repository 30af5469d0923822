package cn.com.chinatelecom.account.api;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Stand-in for the China Telecom one-key login SDK's helper that EventReporter uses to encode its
 * records: for sending (guulam) and for its cache (eneulret), whose text EncodingUtil.decode and
 * dneulret turn back. Base64 of UTF-8 takes the place of the SDK's own encoding.
 */
public final class Helper {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Helper() {
    }

    public static String guulam(Context context, String text) {
        return eneulret(text);
    }

    public static String eneulret(String text) {
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    /**
     * Gets the bytes EncodingUtil.decode gave; Base64 is their only layer, so they are already
     * plain.
     */
    public static byte[] dneulret(byte[] data) {
        return data;
    }
}
