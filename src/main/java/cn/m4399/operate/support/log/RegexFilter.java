/*
 * Passes only records whose raw message fully matches a regex from a LogManager property. When the
 * property is absent, every record passes.
 */
package cn.m4399.operate.support.log;

import java.util.logging.Filter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

public class RegexFilter implements Filter {
    private static final String KEY_REGEX_PATTERN = "cn.m4399.support.log.RegexFilter.pattern";
    String rule;

    @Override
    public boolean isLoggable(LogRecord logRecord) {
        if (rule == null) {
            // Read again on each call while unset, and kept for the life of the instance once
            // found.
            rule = LogManager.getLogManager().getProperty(KEY_REGEX_PATTERN);
        }

        if (rule == null) {
            return true;
        }

        // Matches the raw message before parameter substitution, and the whole message must match.
        return logRecord.getMessage().matches(rule);
    }
}
