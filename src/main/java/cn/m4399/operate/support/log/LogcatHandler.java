/*
 * Writes every loggable record to Android logcat at ERROR priority, under a tag read from its
 * properties. The constructor takes level, filter, formatter (JSON by default) and encoding from a
 * LogPropertyReader keyed by the runtime class name. Format and write failures go to the
 * ErrorManager instead of being thrown.
 */
package cn.m4399.operate.support.log;

import android.util.Log;

import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogcatHandler extends Handler {
    /**
     * Used when no "tag" property is set.
     */
    private static final String TAG = "ExampleSDK";

    private final LogPropertyReader logProps;
    private final String tag;

    boolean sealed = false;

    public LogcatHandler() {
        // getClass() resolves at runtime, so a subclass reads its properties under its own class
        // name.
        logProps = new LogPropertyReader(LogcatHandler.this.getClass().getName());
        this.tag = logProps.getString("tag", TAG);
        configure();
        sealed = true;
    }

    private void configure() {
        setLevel(logProps.getLevel("level", Level.ALL));
        setFilter(logProps.getFilter("filter", null));
        setFormatter(logProps.getFormatter("formatter", new JSONFormatter()));
        // An unsupported encoding name throws, and the handler then falls back to the default
        // encoding.
        try {
            setEncoding(logProps.getString("encoding", "utf-8"));
        } catch (Exception e) {
            try {
                setEncoding(null);
            } catch (Exception ex) {
                // doing a setEncoding with null should always work.
            }
        }
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String msg;
        try {
            msg = getFormatter().format(record);
        } catch (Exception e) {
            // We don't want to throw an exception here, but we report the exception to any registered ErrorManager.
            reportError(null, e, ErrorManager.FORMAT_FAILURE);
            return;
        }

        try {
            // Always ERROR priority whatever the record level, so every record shows at the same
            // logcat priority.
            Log.println(Log.ERROR, tag, msg);
        } catch (Exception ex) {
            reportError(null, ex, ErrorManager.FORMAT_FAILURE);
            return;
        }

        // flush does nothing here.
        flush();
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() throws SecurityException {
    }
}
