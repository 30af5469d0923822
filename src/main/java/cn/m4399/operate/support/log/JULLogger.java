/*
 * Wraps a named Logger in a subclass with short methods: d logs at FINE, v at FINER, i at INFO, w
 * at WARNING and e at SEVERE. Arguments fill {0}-style placeholders. Each wrapper is made through
 * the protected constructor, so it is not registered with LogManager. Its records reach the
 * wrapped logger, which is set as its parent, and that logger's handlers.
 */
package cn.m4399.operate.support.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JULLogger extends Logger {

    protected JULLogger(Logger logger) {
        super(logger.getName(), logger.getResourceBundleName());

        // With the named logger as parent, records go to that logger's handlers, and the wrapper
        // inherits its level while its own level is unset.
        setParent(logger);
    }

    public void d(Object msg, Object... args) {
        String message = String.valueOf(msg);
        // args is null only when null is passed explicitly. A call with no arguments gives an
        // empty array.
        if (args == null) {
            log(Level.FINE, message);
        } else {
            log(Level.FINE, message, args);
        }
    }

    public boolean debuggable() {
        // True when v() output would be logged.
        return isLoggable(Level.FINER);
    }

    public void e(String msg, Object... args) {
        if (args == null) {
            log(Level.SEVERE, msg);
        } else {
            log(Level.SEVERE, msg, args);
        }
    }

    public void i(Object msg, Object... args) {
        String message = String.valueOf(msg);
        if (args == null) {
            log(Level.INFO, message);
        } else {
            log(Level.INFO, message, args);
        }
    }

    public void v(Object msg, Object... args) {
        String message = String.valueOf(msg);
        if (args == null) {
            log(Level.FINER, message);
        } else {
            log(Level.FINER, message, args);
        }
    }

    public void w(String msg, Object... args) {
        if (args == null) {
            log(Level.WARNING, msg);
        } else {
            log(Level.WARNING, msg, args);
        }
    }

    /**
     * A lone Throwable as the second argument picks this overload over the varargs one, so the
     * stack trace is kept.
     */
    public void e(String msg, Throwable where) {
        log(Level.SEVERE, msg, where);
    }

    public void w(String msg, Throwable where) {
        log(Level.WARNING, msg, where);
    }
}
