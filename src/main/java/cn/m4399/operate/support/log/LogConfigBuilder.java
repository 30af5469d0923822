/*
 * Turns the SDK's misc options, a JSON object, into java.util.logging properties text and feeds
 * that text to the global LogManager. The constructor picks the console output: a logcat handler
 * or the JDK console handler. buildConfig then adds one "name.key = value" line per setting to a
 * shared StringBuilder, and adds file and WebSocket handlers only when their JSON sections exist.
 * Loggers listed as enabled are widened to all their descendants from loggerTree and set to FINER.
 * The text buildConfig returns is meant for loadConfig, which replaces the LogManager
 * configuration.
 */
package cn.m4399.operate.support.log;

import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.persist.SdkIO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.ConsoleHandler;
import java.util.logging.LogManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the logging configuration from the SDK options. Call order: constructor, buildConfig,
 * loadConfig.
 */
class LogConfigBuilder {

    /**
     * Default for the misc "formatter" key, written as the console formatter's "format" property;
     * argument 1 is a date printed as year-month-day and time, and the formatter class supplies
     * the other arguments up to 8.
     */
    static final String DEFAULT_FORMAT =
            "[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %3$s-%7$s-%8$s] %4$s: %5$s%6$s%n";
    private static final String FORMAT_PATTERN =
            "[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %3$s-%7$s-%8$s] %4$s: %5$s%6$s%n";

    private static final String FILE_HANDLER_CLASS = "java.util.logging.FileHandler";
    private static final String FILE_ENCODING = "utf-8";
    private static final int FILE_COUNT = 5;
    private static final int FILE_LIMIT = 50000; /* 50kb */

    private static final String WS_HANDLER_CLASS = "cn.m4399.operate.support.log.WebSocketHandler";

    static final String WS_HOST = "203.0.113.10";
    static final int WS_PORT = 3000;
    static final String WS_ID = "ws_id_placeholder";
    private static final String WS_FORMATTER_CLASS = "cn.m4399.operate.support.log.JSONFormatter";

    /**
     * Property lines gathered by appendProperty; it is never cleared, so a second buildConfig on
     * the same instance appends after the lines of the first call.
     */
    private final StringBuilder config;

    private final String consoleFormatterClass;
    private final String consoleHandlerClass;

    /**
     * Logger name mapped to the names of its child loggers.
     */
    private final Map<String, List<String>> loggerTree;

    LogConfigBuilder(Map<String, List<String>> loggerTree) {
        this.loggerTree = loggerTree;
        this.config = new StringBuilder();

        // Passing false to Class.forName checks only that the class can be loaded, without running
        // its static initializers; a missing class leaves the flag false and selects the JDK
        // console handler.
        boolean hasLogcatHandlerClass = true;
        try {
            Class.forName("cn.m4399.operate.support.log.LogcatHandler", false,
                    this.getClass().getClassLoader());
        } catch (ClassNotFoundException ignored) {
            hasLogcatHandlerClass = false;
        }
        /*
         * Use logcat handler, if api-level > 21 && LogcatHandler.class ok. Otherwise, use console
         * handler.
         */
        if (Build.VERSION.SDK_INT > 21 && hasLogcatHandlerClass && Reflect
                .newInstance(LogcatHandler.class) != null) {
            // Both class names chosen here become the prefixes of their property lines, so the
            // handler and formatter read their settings under these exact names.
            consoleHandlerClass = "cn.m4399.operate.support.log.LogcatHandler";
            consoleFormatterClass = "cn.m4399.operate.support.log.StringFormatter";
        } else {
            consoleHandlerClass = ConsoleHandler.class.getName();
            consoleFormatterClass = ConsoleHandler.class.getName() + ".StringFormatter";
        }
    }

    /**
     * Returns the handlers line followed by every property line; for example, a misc object with a
     * "file_handler" section gives "handlers = <console class>,java.util.logging.FileHandler" as
     * the first line.
     */
    String buildConfig(JUL.Options options) {
        final JSONObject misc = options.resolveMisc();
        JUL.sLog.i(misc);

        /* Global output level, default is INFO */
        final String globalLevel = misc.optString("level", "info");
        // With the empty default, a handler gets a filter line only when its own section or the
        // global "filter" names a class.
        final String globalFilter = misc.optString("filter", "");
        "release".equals(options.buildType);

        final String handlers = "handlers";
        /* Use a simple format */
        final String consoleFormat = misc.optString("formatter", DEFAULT_FORMAT);
        // The format is written once under the formatter's class name, and the file handler shares
        // it because it is given the same formatter class.
        appendProperty(consoleFormatterClass, "format", consoleFormat);
        /* Setting ConsoleHandler and it's formatter */
        final JSONObject console = misc.optJSONObject("console_handler");
        // A missing console section still goes through configureHandler with an empty object, so
        // the global level and filter apply to it.
        configureHandler(consoleHandlerClass,
                console == null ? new JSONObject() : console, globalLevel, globalFilter);
        appendProperty(consoleHandlerClass, "formatter", consoleFormatterClass);
        /* Logcat only, for logcat handler. */
        appendProperty(consoleHandlerClass, "tag", "OPERATE");
        /* Start to config handlers */
        String handlersValue = handlers + " = " + consoleHandlerClass;
        /* Set FileHandler if configured */
        final JSONObject file = misc.optJSONObject("file_handler");
        if (file != null) {
            handlersValue += "," + FILE_HANDLER_CLASS;
            configureHandler(FILE_HANDLER_CLASS, file, globalLevel, globalFilter);
            // In the FileHandler pattern, %u is a number that keeps concurrent files apart and %g
            // is the rotation generation; with count 5 and limit 50000 bytes, output rotates
            // through jul-0-0.txt to jul-0-4.txt in options.logDir.
            appendProperty(FILE_HANDLER_CLASS, "pattern", options.logDir + File.separator
                    + "jul-%u-%g.txt");
            appendProperty(FILE_HANDLER_CLASS, "formatter", consoleFormatterClass);
            appendProperty(FILE_HANDLER_CLASS, "count", FILE_COUNT);
            appendProperty(FILE_HANDLER_CLASS, "limit", FILE_LIMIT);
            appendProperty(FILE_HANDLER_CLASS, "encoding ", FILE_ENCODING);
        }
        final JSONObject ws = misc.optJSONObject("ws_handler");
        if (ws != null) {
            handlersValue += "," + WS_HANDLER_CLASS;
            configureHandler(WS_HANDLER_CLASS, ws, globalLevel, globalFilter);
            appendProperty(WS_HANDLER_CLASS, "formatter", WS_FORMATTER_CLASS);

            // Each value comes from the ws section when present, otherwise from the class constant
            // turned into a string, so the port default is written as "3000".
            putWebSocketOption(ws, "host", WS_HOST);
            putWebSocketOption(ws, "port", WS_PORT);
            putWebSocketOption(ws, "ws_id", WS_ID);
        }

        /* Set enabled loggers */
        final JSONArray enabledLoggers = misc.optJSONArray("enable_loggers");
        // Example: with loggerTree {"a": ["a.b"], "a.b": ["a.b.c"]} and enable_loggers ["a"], the
        // names a, a.b and a.b.c each get "level = FINER". The TreeSet merges overlapping
        // expansions and writes them in sorted order, and the same names are added to
        // JUL.builtinLoggers.
        if (enabledLoggers != null) {
            int counter = enabledLoggers.length();
            Set<String> loggersWithDescendants = new TreeSet<>();
            for (int i = 0; i < counter; i++) {
                String loggerName = enabledLoggers.optString(i);
                LoggerCollector collector = new LoggerCollector();
                collector.collect(loggerName);
                loggersWithDescendants.addAll(collector.loggers);
            }
            for (String loggerName : loggersWithDescendants) {
                appendProperty(loggerName, "level", "FINER");
            }
            JUL.builtinLoggers.addAll(loggersWithDescendants);
        }

        return handlersValue + "\n" + config;
    }

    private void configureHandler(String name, JSONObject options, String defaultLevel,
            String defaultFilter) {
        // The handler's own level wins over the global one, and it is uppercased so "info" becomes
        // "INFO", the form Level names take.
        appendProperty(name, "level", options.optString("level", defaultLevel).toUpperCase());
        final String filterClass = options.optString("filter", defaultFilter);
        if (!TextUtils.isEmpty(filterClass)) {
            appendProperty(name, "filter", filterClass);
        }
    }

    private void putWebSocketOption(JSONObject opt, String name, Object defaultValue) {
        appendProperty(WS_HANDLER_CLASS, name, opt.optString(name, String.valueOf(defaultValue)));
    }

    private void appendProperty(String handlerName, String name, Object value) {
        // Locale.ENGLISH keeps the text independent of the device locale; for example,
        // ("java.util.logging.FileHandler", "count", 5) gives "java.util.logging.FileHandler.count
        // = 5".
        config.append(String.format(Locale.ENGLISH, "%1$s.%2$s = %3$s\n", handlerName, name, value));
    }

    void loadConfig(String config) {
        readConfig(new ByteArrayInputStream(config.getBytes()));
    }

    private static void readConfig(InputStream configInput) {
        try {
            // readConfiguration resets the LogManager and loads these properties in place of the
            // old ones; an IO error is only printed, and the stream is closed in every case.
            LogManager.getLogManager().readConfiguration(configInput);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            SdkIO.close(configInput);
        }
    }

    /**
     * Gathers one logger name plus all of its descendants from loggerTree, depth first. The
     * contains check skips names already gathered, so a name listed under two parents, or one that
     * appears in a loop, is visited once. A new collector is made for each enabled name.
     */
    private class LoggerCollector {

        private final Set<String> loggers;

        public LoggerCollector() {
            loggers = new HashSet<>();
        }

        private void collect(String loggerName) {
            loggers.add(loggerName);
            List<String> children;
            if ((children = loggerTree.get(loggerName)) != null) {
                for (String child : children) {
                    if (!loggers.contains(child)) {
                        collect(child);
                    }
                }
            }
        }
    }
}
