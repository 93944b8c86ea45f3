/*
 * Writes each message as one line, "HH:mm:ss.SSS MODE [tag] message". Info, debug and trace go to
 * standard output; warn, error and wtf go to standard error. Trace and debug share the single
 * isDebug flag, set only through setDebug. Throwables go through printStackTrace, which writes to
 * standard error whatever the level.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger writing timestamped lines to standard output and standard error.
 */
public class ConsoleLogger implements ILogger {

    /**
     * Starts false, so trace and debug print nothing until setDebug(true).
     */
    private boolean isDebug = false;
    LogTagFormatter tagFormatter = new LogTagFormatter(this);

    
    public ConsoleLogger() {
    }
    
    @Override
    public void setDebug(boolean b) {
        isDebug = b;
    }
    
    public CharSequence formatTag(Object reporter) {
        return tagFormatter.formatTag(reporter);
    }

    @Override
    public void trace(Object reporter, CharSequence message) {
        if(isTrace(reporter)) {
            log("T", formatTag(reporter), (message));
        }
    }

    @Override
    public void debug(Object reporter, CharSequence message) {
        if(isDebug(reporter)) {
            log("D", formatTag(reporter), (message));
        }
    }
    
    @Override
    public void debug(Object reporter, CharSequence message, Throwable t) {
        if(isDebug(reporter)) {
            log("D", formatTag(reporter), (message));
            // The message goes to standard output but the stack trace to standard error, so the
            // two may appear apart.
            stackTrace(t);
        }
    }

    @Override
    public void info(Object reporter, CharSequence message) {
        log("I", formatTag(reporter), (message));
    }

    @Override
    public void warn(Object reporter, CharSequence message) {
        logErr("W", formatTag(reporter), (message));
    }

    @Override
    public void warn(Object reporter, CharSequence message, Throwable t) {
        logErr("W", formatTag(reporter), (message));
        stackTrace(t);
    }
    
    @Override
    public void error(Object reporter, CharSequence message, Throwable t) {
        logErr("E", formatTag(reporter), (message));
        stackTrace(t);
    }
    
    @Override
    public void error(Object reporter, CharSequence message) {
        logErr("E", formatTag(reporter), (message));
    }
    
    /**
     * A null throwable is ignored, so the overloads taking a Throwable accept null.
     */
    private void stackTrace(Throwable t) {
        if(t != null) {
            t.printStackTrace();
        }
    }
    
    public static CharSequence valueStr(CharSequence name, Object value) {
        return name+"="+value;
    }
    
    public void log(CharSequence mode, CharSequence tag, CharSequence message) {
        log(System.out, mode, tag, message);
    }
    public void logErr(CharSequence mode, CharSequence tag, CharSequence message) {
        log(System.err, mode, tag, message);
    }

    public void log(PrintStream out, CharSequence mode, CharSequence tag, CharSequence message) {
        // A new SimpleDateFormat per call avoids sharing one, as that class is not thread-safe.
        // Time is in the default time zone; for a tag "Player" an info line reads like
        // "14:03:07.125 I [Player] started".
        out.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.UK).format(new Date())+" "+mode+" ["+tag+"] "+message);
    }
    
    @Override
    public boolean isDebug(Object reporter) {
        return isDebug;
    }
    
    @Override
    public boolean isTrace(Object reporter) {
        // Trace follows the same flag as debug.
        return isDebug; 
    }

    @Override
    public void wtf(Object reporter, CharSequence message, Throwable t) {
            logErr("WTF", formatTag(reporter), (message));
            stackTrace(t);
    }

    @Override
    public void wtf(Object reporter, CharSequence message) {
            logErr("WTF", formatTag(reporter), (message));
    }
    
    @Override
    public boolean isViewTraceEnabled() {
        // Always false for this logger, whatever isDebug holds.
        return false;
    }

    /**
     * Nothing to release; the standard streams are left open.
     */
    @Override
    public void close() {
    }

    @Override
    public void updateFromContext(IAppContext context) {
    }

    @Override
    public void forceFlush() {
    }
    
}
