/*
 * Forwards every ILogger call to a list of delegate loggers, in the order they were passed to the
 * constructor. The level and view-trace queries return true as soon as any delegate does, and
 * false when the list is empty. A delegate that throws stops the call from reaching the ones after
 * it.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComposedLogger implements ILogger {

    List<ILogger> loggers;
    
    public ComposedLogger(ILogger... loggers) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and its
        // remove would throw UnsupportedOperationException.
        this.loggers = new ArrayList<ILogger>(Arrays.asList(loggers));
        // remove(null) drops the first null and returns true while one was found, so the loop
        // strips them all: (a, null, b, null) becomes (a, b).
        while (this.loggers.remove(null)) { }
    }
    
    @Override
    public void trace(Object reporter, CharSequence msg) {
        for(ILogger logger : loggers) {
            logger.trace(reporter, msg);
        }
    }

    @Override
    public void debug(Object reporter, CharSequence msg) {
        for(ILogger logger : loggers) {
            logger.debug(reporter, msg);
        }
    }

    @Override
    public void debug(Object reporter, CharSequence msg, Throwable t) {
        for(ILogger logger : loggers) {
            logger.debug(reporter, msg, t);
        }
    }

    @Override
    public void info(Object reporter, CharSequence msg) {
        for(ILogger logger : loggers) {
            logger.info(reporter, msg);
        }
    }

    @Override
    public void warn(Object reporter, CharSequence msg) {
        for(ILogger logger : loggers) {
            logger.warn(reporter, msg);
        }
    }

    @Override
    public void warn(Object reporter, CharSequence msg, Throwable t) {
        for(ILogger logger : loggers) {
            logger.warn(reporter, msg, t);
        }
    }

    @Override
    public void error(Object reporter, CharSequence msg, Throwable t) {
        for(ILogger logger : loggers) {
            logger.error(reporter, msg, t);
        }
    }

    @Override
    public void error(Object reporter, CharSequence msg) {
        for(ILogger logger : loggers) {
            logger.error(reporter, msg);
        }
    }
    
    @Override
    public boolean isDebug(Object tag) {
        // Short-circuits on the first delegate that reports debug, so later delegates are not
        // asked.
        for(ILogger logger : loggers) {
            if(logger.isDebug(tag)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTrace(Object tag) {
        for(ILogger logger : loggers) {
            if(logger.isTrace(tag)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void wtf(Object reporter, CharSequence msg, Throwable t) {
        for(ILogger logger : loggers) {
            logger.wtf(reporter, msg, t);
        }
    }

    @Override
    public void wtf(Object reporter, CharSequence msg) {
        for(ILogger logger : loggers) {
            logger.wtf(reporter, msg);
        }
    }

    @Override
    public boolean isViewTraceEnabled() {
        for(ILogger logger : loggers) {
            if(logger.isViewTraceEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        // Each delegate is closed in turn; if one throws, the rest stay open.
        for(ILogger logger : loggers) {
            logger.close();
        }
    }

    @Override
    public void setDebug(boolean b) {
        // Each delegate applies the flag its own way; for an AndroidLogger it sets both cached
        // level flags.
        for(ILogger logger : loggers) {
            logger.setDebug(b);
        }
    }

    @Override
    public void updateFromContext(IAppContext context) {
        for(ILogger logger : loggers) {
            logger.updateFromContext(context);
        }
    }

    @Override
    public void forceFlush() {
        for(ILogger logger : loggers) {
            logger.forceFlush();
        }
    }
    

}
