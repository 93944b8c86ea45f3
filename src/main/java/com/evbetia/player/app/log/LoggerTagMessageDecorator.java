/*
 * Wraps another ILogger so every message of one component carries the same fixed tag, while level
 * checks, debug switching, settings updates and flushing go straight to the wrapped logger. The
 * reporter is passed on unchanged, so the delegate still builds the line tag from it, and the
 * fixed tag changes only the message text. Closing this wrapper never closes the delegate.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

/**
 * Puts a fixed tag in front of every message, e.g. "http-console: request /status", and passes the
 * call on to the delegate.
 */
public class LoggerTagMessageDecorator implements ILogger {

    final String tag;
    final ILogger delegate;

    public LoggerTagMessageDecorator(String tag, ILogger delegate) {
        this.tag = tag;
        this.delegate = delegate;
    }

    /**
     * String concatenation turns a null msg into the text "null" instead of failing.
     */
    CharSequence format(CharSequence msg) {
        return tag + ": " + msg;
    }

    @Override
    public void trace(Object reporter, CharSequence msg) {
        // Level filtering is left to the delegate, and the tag is added whatever the trace setting
        // is.
        delegate.trace(reporter, format(msg));
    }

    @Override
    public void debug(Object reporter, CharSequence msg) {
        delegate.debug(reporter, format(msg));
    }

    @Override
    public void debug(Object reporter, CharSequence msg, Throwable t) {
        delegate.debug(reporter, format(msg), t);
    }

    @Override
    public void info(Object reporter, CharSequence msg) {
        delegate.info(reporter, format(msg));
    }

    @Override
    public void warn(Object reporter, CharSequence msg) {
        delegate.warn(reporter, format(msg));
    }

    @Override
    public void warn(Object reporter, CharSequence msg, Throwable t) {
        delegate.warn(reporter, format(msg), t);
    }

    @Override
    public void error(Object reporter, CharSequence msg) {
        delegate.error(reporter, format(msg));
    }

    @Override
    public void error(Object reporter, CharSequence msg, Throwable t) {
        delegate.error(reporter, format(msg), t);
    }

    @Override
    public void wtf(Object reporter, CharSequence msg) {
        delegate.wtf(reporter, format(msg));
    }

    @Override
    public void wtf(Object reporter, CharSequence msg, Throwable t) {
        delegate.wtf(reporter, format(msg), t);
    }

    @Override
    public boolean isTrace(Object reporter) {
        // Returns the delegate's setting, so callers that check first see the same level the
        // delegate filters by.
        return delegate.isTrace(reporter);
    }

    @Override
    public boolean isDebug(Object reporter) {
        return delegate.isDebug(reporter);
    }

    @Override
    public boolean isViewTraceEnabled() {
        return delegate.isViewTraceEnabled();
    }

    /**
     * The delegate is shared (usually the app logger), so it is only flushed, not closed.
     */
    @Override
    public void close() {
        delegate.forceFlush();
    }

    @Override
    public void setDebug(boolean debug) {
        // Changes the shared delegate, so the debug level of every other user of that logger
        // changes too.
        delegate.setDebug(debug);
    }

    @Override
    public void updateFromContext(IAppContext context) {
        delegate.updateFromContext(context);
    }

    @Override
    public void forceFlush() {
        delegate.forceFlush();
    }
}
