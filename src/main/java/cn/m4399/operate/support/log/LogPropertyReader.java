/*
 * Reads handler, filter and formatter settings from the global LogManager as properties named
 * "<prefix>.<name>", where the prefix is the class name given to the constructor. Each getter
 * returns its default when the property is absent or can't be turned into the wanted type, so
 * callers never see a parse or class-loading exception.
 */
package cn.m4399.operate.support.log;

import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * Internal helper class. Load properties' value for Handler/Filter/Formatter.
 */
class LogPropertyReader {

    private final String prefix;

    public LogPropertyReader(String className) {
        prefix = className;
    }

    String getString(String name, String defaultValue) {
        // For example, prefix "java.util.logging.FileHandler" and name "limit" read the property
        // "java.util.logging.FileHandler.limit".
        String val = logManager().getProperty(prefix + "." + name);
        if (val == null) {
            return defaultValue;
        }
        return val.trim();
    }

    Filter getFilter(String name, Filter defaultValue) {
        String val = logManager().getProperty(prefix + "." + name);
        if (val != null) {
            // The named class is created with its no-arg constructor; a missing class, a failing
            // constructor or a class of the wrong type all end in defaultValue.
            try {
                Class<?> clz = loadClass2(val);
                if (clz != null) {
                    return (Filter) clz.newInstance();
                }
            } catch (Exception ignored) {
            }
        }
        return defaultValue;
    }

    Formatter getFormatter(String name, Formatter defaultValue) {
        String val = logManager().getProperty(prefix + "." + name);
        if (val != null) {
            try {
                Class<?> clz = loadClass2(val);
                if (clz != null) {
                    return (Formatter) clz.newInstance();
                }
            } catch (Exception ignored) {
            }
        }
        return defaultValue;
    }

    int getInt(String name, int defaultValue) {
        String val = logManager().getProperty(prefix + "." + name);
        if (val == null) {
            return defaultValue;
        }
        try {
            // A value of "50000 " gives 50000 after trimming, while "50kb" fails to parse and
            // gives defaultValue.
            return Integer.parseInt(val.trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    Level getLevel(String name, Level defaultValue) {
        String val = logManager().getProperty(prefix + "." + name);
        if (val == null) {
            return defaultValue;
        }
        try {
            // Level.parse accepts a name such as "FINER" or a number such as "400"; any other
            // value gives defaultValue.
            return Level.parse(val.trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    private static Class<?> loadClass2(String className) throws ClassNotFoundException {
        try {
            // Tries the system class loader first and then the thread's context loader. It returns
            // null when the system loader fails and there is no context loader, and a failure in
            // the context loader is thrown to the caller's catch.
            return ClassLoader.getSystemClassLoader().loadClass(className);
        } catch (ClassNotFoundException ex) {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            if (contextLoader != null) {
                return contextLoader.loadClass(className);
            }
        }
        return null;
    }

    private LogManager logManager() {
        return LogManager.getLogManager();
    }
}
