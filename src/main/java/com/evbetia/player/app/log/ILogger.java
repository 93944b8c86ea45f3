package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

/**
 * Logger used across the player. The reporter passed to each call (an object, a Class or a
 * String) becomes the tag of the line.
 */
public interface ILogger {

    void trace(Object reporter, CharSequence msg);

    void debug(Object reporter, CharSequence msg);

    void debug(Object reporter, CharSequence msg, Throwable t);

    void info(Object reporter, CharSequence msg);

    void warn(Object reporter, CharSequence msg);

    void warn(Object reporter, CharSequence msg, Throwable t);

    void error(Object reporter, CharSequence msg);

    void error(Object reporter, CharSequence msg, Throwable t);

    void wtf(Object reporter, CharSequence msg);

    void wtf(Object reporter, CharSequence msg, Throwable t);

    boolean isTrace(Object reporter);

    boolean isDebug(Object reporter);

    /**
     * @return true if huge view-tree traces may be written
     */
    boolean isViewTraceEnabled();

    /**
     * Flushes and releases whatever the logger holds open.
     */
    void close();

    void setDebug(boolean debug);

    /**
     * Re-reads the logger settings from the context's shared store.
     */
    void updateFromContext(IAppContext context);

    /**
     * Writes out buffered lines at once.
     */
    void forceFlush();
}
