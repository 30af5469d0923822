package cn.m4399.operate.support.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class Encode {

    /**
     * UTF-8 form encoding; null gives "".
     */
    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected; if it ran, the
            // text would go out unencoded.
            return text;
        }
    }

    /**
     * Base64, on one line, of the UTF-8 text of all parts written one after another.
     */
    public static String base64(Object... parts) {
        final StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            // A null part is appended as "null".
            builder.append(part);
        }
        return Base64.encodeToString(builder.toString().getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
