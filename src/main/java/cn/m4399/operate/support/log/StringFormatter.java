/*
 * Formats each record as one text line with date, source, level letter and message, followed by
 * any stack trace. The pattern comes from the "format" property on first use, with a built-in
 * default.
 */
package cn.m4399.operate.support.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class StringFormatter extends Formatter {
    /**
     * One Date is reused on each call, which is why format is synchronized.
     */
    private final Date date = new Date();
    String format;

    /**
     * For example, FINE gives "D", and both FINER and FINEST give "V". ALL, OFF and custom levels
     * fall back to their names.
     */
    private static String getPrettyLevelName(Level level) {
        if (Level.SEVERE.equals(level)) {
            return "E";
        } else if (Level.WARNING.equals(level)) {
            return "W";
        } else if (Level.INFO.equals(level)) {
            return "I";
        } else if (Level.CONFIG.equals(level)) {
            return "C";
        } else if (Level.FINE.equals(level)) {
            return "D";
        } else if (Level.FINER.equals(level) || Level.FINEST.equals(level)) {
            return "V";
        }
        return level.getName();
    }

    @Override
    public synchronized String format(LogRecord r) {
        date.setTime(r.getMillis());
        String source;
        // The source is "Class#method", just the class, or the logger name when no source class is
        // known.
        if (r.getSourceClassName() != null) {
            source = r.getSourceClassName();
            if (r.getSourceMethodName() != null) {
                source += "#" + r.getSourceMethodName();
            }
        } else {
            source = r.getLoggerName();
        }

        String message = formatMessage(r);
        String throwable = "";
        if (r.getThrown() != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The leading newline makes the stack trace start on its own line after the message.
            pw.println();
            r.getThrown().printStackTrace(pw);
            pw.close();
            throwable = sw.toString();
        }

        if (format == null) {
            // Lazy init.
            LogPropertyReader logProps = new LogPropertyReader(getClass().getName());
            // Arguments: 1 is the date, 2 the source, 3 the logger name, 4 the level letter, 5 the
            // message, 6 the throwable, 7 the sequence and 8 the thread id. The default pattern
            // leaves out the source, for example "[... SKETCH-12-1] I: hello".
            format = logProps.getString("format", "[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %3$s-%7$s-%8$s] %4$s: %5$s%6$s%n");
        }

        // Locale.ENGLISH keeps digits and date fields the same on every device locale.
        return String.format(Locale.ENGLISH,
                format,
                date,
                source,
                r.getLoggerName(),
                getPrettyLevelName(r.getLevel()),
                message,
                throwable,
                r.getSequenceNumber(),
                r.getThreadID());
    }
}
