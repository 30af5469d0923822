package cn.m4399.operate.support;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class AlLog {
    private static final int MAX_CHUNK_LENGTH = 2 * 1024;
    private static String tag;
    private static boolean debuggable;
    private static int logLevel;

    /**
     * Configure the log printer.
     *
     * @param sdkProgramName Used as the log tag.
     * @param sdkBuildType   Enables verbose logs when it is "debug".
     */
    static void configure(String sdkProgramName, String sdkBuildType) {
        // Must run before logging, since tag is used by every print; a null name throws.
        tag = sdkProgramName.toUpperCase();
        debuggable = Log.isLoggable(tag, Log.VERBOSE)
                || "debug".equalsIgnoreCase(sdkBuildType);
    }

    /**
     * Print debugLog along with the pre-defined tag.
     *
     * @param msg The log.
     */
    public static void d(Object msg) {
        // Logs when logLevel is DEBUG or lower, which means VERBOSE or DEBUG.
        if (Log.DEBUG >= logLevel) {
            // Written at error priority so that it is not filtered by the device log level.
            Log.e(tag, formatMessage("%s", String.valueOf(msg)));
        }
    }

    public static boolean debuggable() {
        return debuggable;
    }

    /**
     * Log error
     */
    public static void e(Object msg) {
        Log.e(tag, formatMessage("%s", String.valueOf(msg)));
    }

    /**
     * Print infoLog with the specified content along with the pre-defined tag.
     *
     * @param format The log pattern.
     * @param args   Content or arguments.
     */
    public static void i(String format, Object... args) {
        Log.e(tag, formatMessage(format, args));
    }

    /**
     * Print verboseLog along with the pre-defined tag.
     *
     * @param msg The log.
     */
    public static void v(Object msg) {
        if (debuggable) {
            AlLog.printChunked(formatMessage("%s", String.valueOf(msg)));
        }
    }

    /**
     * Print wtfLog with the specified content along with the pre-defined tag.
     *
     * @param format The log pattern.
     * @param args   Content or arguments.
     */
    public static void wtf(String format, Object... args) {
        Log.wtf(tag, formatMessage(format, args));
    }

    /**
     * Print errorLog with the specified content along with the pre-defined tag.
     *
     * @param format The log pattern.
     * @param args   Content or arguments.
     */
    public static void e(String format, Object... args) {
        Log.e(tag, formatMessage(format, args));
    }

    /**
     * Print exception information along with specified content and pre-defined
     * tag.
     *
     * @param e      The exception to log.
     * @param format The log pattern.
     * @param args   Content or arguments.
     */
    public static void wtf(Throwable e, String format, Object... args) {
        Log.wtf(tag, formatMessage(format, args), e);
    }

    /**
     * Set log level for all. When true the level is {@link Log#DEBUG};
     * otherwise it is {@link Log#VERBOSE} if debuggable, else {@link Log#INFO}.
     *
     * @param quiet The SDK's debuggable option.
     */
    static void applyLogLevel(boolean quiet) {
        // When debuggable is true the level is DEBUG; otherwise it follows configure's debuggable
        // flag.
        if (quiet) {
            logLevel = Log.DEBUG;
        } else {
            logLevel = debuggable ? Log.VERBOSE : Log.INFO;
        }
    }

    /**
     * Print debugLog with the specified content along with the pre-defined tag.
     *
     * @param format The log pattern.
     * @param args   Content or arguments.
     */
    public static void d(String format, Object... args) {
        if (Log.DEBUG >= logLevel) {
            Log.e(tag, formatMessage(format, args));
        }
    }

    /**
     * Print exception information along with specified content and pre-defined
     * tag.
     *
     * @param e      The exception to log.
     * @param format The log pattern.
     * @param args   Content or arguments.
     */
    public static void e(Throwable e, String format, Object... args) {
        Log.e(tag, formatMessage(format, args), e);
    }

    public static void v(String format, Object... args) {
        if (debuggable) {
            AlLog.printChunked(formatMessage(format, args));
        }
    }

    /**
     * Android truncates long log entries, so messages are split into 2048-char pieces; for example
     * 5000 chars give 2048, 2048 and 904.
     */
    private static void printChunked(String msg) {
        int length = msg.length();
        if (length < MAX_CHUNK_LENGTH) {
            Log.e(tag, msg);
        } else {
            for (int i = 0; i < length; ) {
                int end = i + MAX_CHUNK_LENGTH;
                if (length <= end) {
                    Log.e(tag, msg.substring(i));
                    // Jumps past the end to stop the loop after the last chunk.
                    i += length;
                } else {
                    Log.e(tag, msg.substring(i, end));
                    i = end;
                }
            }
        }
    }

    private static String formatMessage(String format, Object... args) {
        // Varargs calls with no args still pass an empty array, so literal '%' in the format must
        // be escaped.
        if (args != null) {
            format = String.format(Locale.US, format, args);
        }

        final String caller;
        final StackTraceElement[] elements = new Throwable()
                .fillInStackTrace().getStackTrace();
        // Skips this frame and the public AlLog method to reach the caller.
        int index = 2;
        for (; index < elements.length; ++index) {
            // getClass() here is StackTraceElement, so this never breaks the loop early; index 2
            // is what is used.
            if (!elements[index].getClass().equals(AlLog.class)) {
                break;
            }
        }

        if (index < elements.length) {
            String callerCls = elements[index].getClassName();
            callerCls = callerCls.substring(callerCls.lastIndexOf('.') + 1);
            final String innerCls = callerCls.substring(callerCls.lastIndexOf('$') + 1);
            // Anonymous classes keep their outer class name
            if (TextUtils.isDigitsOnly(innerCls)) {
                callerCls = callerCls + "." + elements[index].getMethodName();
            } else {
                callerCls = innerCls + "." + elements[index].getMethodName();
            }

            caller = callerCls;
        } else {
            caller = "<unknown>";
        }

        return String.format(
                Locale.US, "[%d] %s: %s",
                Thread.currentThread().getId(), caller, format
        );
    }
}
