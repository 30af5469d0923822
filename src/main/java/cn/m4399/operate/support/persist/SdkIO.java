/*
 * Closes any Closeable without throwing; a failed close only prints its stack trace, so it fits
 * finally blocks.
 */
package cn.m4399.operate.support.persist;

import java.io.Closeable;
import java.io.IOException;

public class SdkIO {

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
