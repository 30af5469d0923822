package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.support.security.Sign;

/**
 * Base url of the one-key login back end, and the sign its requests carry.
 */
public final class SignUtil {
    private static final String BASE_URL = "https://m.api.example";

    private SignUtil() {
    }

    public static String baseUrl() {
        return BASE_URL;
    }

    /**
     * MD5 of the values joined in the given order; a null value counts as "".
     */
    public static String sign(String... values) {
        // There is no separator and order matters, so ("ab", "c") signs the same as ("a", "bc"),
        // and ("a", null, "b") signs "ab".
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            joined.append(value == null ? "" : value);
        }
        return Sign.md5(joined.toString());
    }
}
