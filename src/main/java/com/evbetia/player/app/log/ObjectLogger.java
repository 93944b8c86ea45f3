package com.evbetia.player.app.log;

/**
 * Logger bound to one reporter, so callers pass only the message. An optional id is put in front of
 * every message, e.g. "(screen.props) saved", to tell apart instances of the same class.
 */
public class ObjectLogger {

    final ILogger logger;
    final Object owner;
    final String prefix;

    public ObjectLogger(ILogger logger, Object owner) {
        this(logger, owner, null);
    }

    public ObjectLogger(ILogger logger, Object owner, String id) {
        this.logger = logger;
        this.owner = owner;
        this.prefix = id != null ? "(" + id + ") " : null;
    }

    CharSequence format(CharSequence msg) {
        return prefix != null ? prefix + msg : msg;
    }

    public void trace(CharSequence msg) {
        if (logger.isTrace(owner)) {
            logger.trace(owner, format(msg));
        }
    }

    public void debug(CharSequence msg) {
        if (logger.isDebug(owner)) {
            logger.debug(owner, format(msg));
        }
    }

    public void info(CharSequence msg) {
        logger.info(owner, format(msg));
    }

    public void warn(CharSequence msg) {
        logger.warn(owner, format(msg));
    }

    public void warning(CharSequence msg) {
        logger.warn(owner, format(msg));
    }

    public void warning(CharSequence msg, Throwable t) {
        logger.warn(owner, format(msg), t);
    }

    public void error(CharSequence msg) {
        logger.error(owner, format(msg));
    }

    public void error(CharSequence msg, Throwable t) {
        logger.error(owner, format(msg), t);
    }

    public boolean isLogDebug() {
        return logger.isDebug(owner);
    }

    public boolean isLogTrace() {
        return logger.isTrace(owner);
    }
}
