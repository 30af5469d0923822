package cn.m4399.operate.support.security;

public class Hex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex digits per byte, for example {0x1f, 0xa0} gives "1fa0".
     */
    public static char[] encodeHex(byte[] data) {
        final char[] out = new char[data.length << 1];
        for (int i = 0; i < data.length; i++) {
            // The mask drops the sign bits that the shift brings in for bytes from 0x80 up. For
            // example, 0xa0 gives index 10, not a negative one.
            out[i << 1] = DIGITS[(data[i] >> 4) & 0x0f];
            out[(i << 1) + 1] = DIGITS[data[i] & 0x0f];
        }
        return out;
    }
}
