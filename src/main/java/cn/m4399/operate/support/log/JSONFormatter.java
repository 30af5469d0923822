/*
 * Turns a java.util.logging record into one line of JSON through the shared JsonWriter. The line
 * starts with a fixed message type and a ws_id read from the WebSocketHandler properties. Next
 * come timestamp, logger name, sequence, level and thread id, the optional source class and
 * method, and the formatted message. A thrown error is added as a nested object with its class,
 * message and stack trace. LinkedHashMap keeps top-level keys in this insertion order in the
 * output.
 */
package cn.m4399.operate.support.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class JSONFormatter extends Formatter {
    /**
     * One writer is shared by all instances. JsonWriter keeps only constants, so sharing it
     * carries no per-call state.
     */
    static final JsonWriter writer;

    private static final String WS_MESSAGE_KEY = "ws_message";
    private static final String WS_ID_KEY = "ws_id";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String LEVEL_KEY = "level";
    private static final String LOGGER_NAME_KEY = "logger_name";
    private static final String SEQUENCE_KEY = "sequence";
    private static final String THREAD_ID_KEY = "thread_id";
    private static final String CLASS_KEY = "class";
    private static final String METHOD_KEY = "method";
    private static final String MESSAGE_KEY = "message";
    private static final String THROWABLE_KEY = "throwable";
    /**
     * Reuses the names "class" and "message", but inside the nested throwable object, so they do
     * not clash with the top-level keys.
     */
    private static final String THROWABLE_CLASS_KEY = "class";
    private static final String THROWABLE_MESSAGE_KEY = "message";
    private static final String STACKTRACE_KEY = "stacktrace";

    static {
        writer = new JsonWriter();
    }

    private String prefix;

    @Override
    public String format(LogRecord record) {
        // A reader is made per record and keyed by WebSocketHandler's class name. The ws_id
        // therefore comes from that handler's properties even when this formatter serves another
        // handler.
        LogPropertyReader propertyReader = new LogPropertyReader(WebSocketHandler.class.getName());
        Map<String, Object> json = new LinkedHashMap<>();
        // 前缀
        json.put(WS_MESSAGE_KEY, "ws_log");
        json.put(WS_ID_KEY, propertyReader.getString(WS_ID_KEY, "example_public_ss"));

        json.put(TIMESTAMP_KEY, record.getMillis());
        json.put(LOGGER_NAME_KEY, record.getLoggerName());
        json.put(SEQUENCE_KEY, record.getSequenceNumber());
        json.put(LEVEL_KEY, record.getLevel().getName());
        // This is the int id that LogRecord holds, not necessarily the same number as
        // Thread.getId.
        json.put(THREAD_ID_KEY, record.getThreadID()); // If the thread id is not right, HERE is the reason.

        // Unknown source class or method names are left out rather than written as null.
        if (record.getSourceClassName() != null) {
            json.put(CLASS_KEY, record.getSourceClassName());
        }

        if (record.getSourceMethodName() != null) {
            json.put(METHOD_KEY, record.getSourceMethodName());
        }

        // formatMessage substitutes {0}-style parameters and applies any resource bundle before
        // the text is stored.
        json.put(MESSAGE_KEY, formatMessage(record));
        Throwable throwable = record.getThrown();
        if (throwable != null) {
            // HashMap, so the order of class, message and stacktrace in the nested object is not
            // fixed.
            Map<String, String> throwableInfo = new HashMap<String, String>();
            throwableInfo.put(THROWABLE_CLASS_KEY, throwable.getClass().getName());
            if (throwable.getMessage() != null) {
                throwableInfo.put(THROWABLE_MESSAGE_KEY, throwable.getMessage());
            }
            StringWriter stackTrace = new StringWriter();
            PrintWriter pWriter = new PrintWriter(stackTrace);
            throwable.printStackTrace(pWriter);
            // Closing flushes the PrintWriter into the StringWriter before the text is read.
            pWriter.close();
            throwableInfo.put(STACKTRACE_KEY, stackTrace.toString());
            json.put(THROWABLE_KEY, throwableInfo);
        }

        return writer.toJson(json);
    }
}
