/*
 * Each logging call wraps the message in a LogChunkIterator, which formats the reporter into a tag
 * and yields one or more strings. Each of those strings goes to the matching android.util.Log
 * method. Trace and debug output is gated by two cached flags loaded lazily from the shared
 * store's debug setting, while info, warn, error and wtf always log. The reload methods clear the
 * caches so the next check reads the store again, and setDebug sets them outright.
 */
package com.evbetia.player.app.log;

import android.util.Log;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;

import java.util.Iterator;

/**
 * Logger writing to android.util.Log, splitting long messages into chunks.
 */
public class AndroidLogger implements ILogger {
    /**
     * Chunk budget in characters for the "[tag] " prefix plus message text; shorter messages go
     * out in one call.
     */
    static final int MAX_MESSAGE_LENGTH = 4000; 

    public static boolean isViewTraceEnabled = false;
    /**
     * Static, so setting it changes formatMsg for every instance.
     */
    public static boolean printTagToMessage = false;
    
    LogTagFormatter tagFormatter = new LogTagFormatter(this);
    /**
     * null means not yet loaded; volatile so that a reset or setDebug on one thread is seen by
     * logging threads.
     */
    volatile Boolean isTraceEnabled = null;
    volatile Boolean isDebugEnabled = null;
    
    public AndroidLogger() {
    }
    
    public CharSequence formatTag(Object tag) {
        return tagFormatter.formatTag(tag);
    }

    /** 
     * Prefixes the message with the formatted tag when printTagToMessage is set.
     */
    public CharSequence formatMsg(Object tag, CharSequence msg) {
        if(printTagToMessage) {
        	StringBuilder msgBuilder = new StringBuilder();
        	msgBuilder.append("[");
            msgBuilder.append(formatTag(tag));
            msgBuilder.append("] ");
            msgBuilder.append(msg);
            msg = msgBuilder;
        }
        return msg;
    }
    
    @Override
    public void trace(Object reporter, CharSequence msg) {
        if (isTrace(reporter)) {
            LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);
            while (logChunk.hasNext()) {
                Log.v(logChunk.tag, logChunk.next());
            }
        }
    }
    
    @Override
    public void debug(Object reporter, CharSequence msg) {
        if (isDebug(reporter)) {
            LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);
            while (logChunk.hasNext()) {
                Log.d(logChunk.tag, logChunk.next());
            }
        }
    }
    
    @Override
    public void debug(Object reporter, CharSequence msg, Throwable e) {
        if (isDebug(reporter)) {
            LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);
            while (logChunk.hasNext()) {
                // The throwable is passed with every chunk, so a message split in three prints its
                // stack trace three times.
                Log.d(logChunk.tag, logChunk.next(), e);
            }
        }
    }

    @Override
    public void info(Object reporter, CharSequence msg) {
        // info, warn, error and wtf skip the level check and always log.
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);
        while (logChunk.hasNext()) {
            Log.i(logChunk.tag, logChunk.next());
        }
    }
    
    @Override
    public void warn(Object reporter, CharSequence msg) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);
        while (logChunk.hasNext()) {
            Log.w(logChunk.tag, logChunk.next());
        }
    }

    @Override
    public void warn(Object reporter, CharSequence msg, Throwable e) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);
        while (logChunk.hasNext()) {
            Log.w(logChunk.tag, logChunk.next(), e);
        }
    }

    @Override
    public void error(Object reporter, CharSequence msg, Throwable e) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);
        while (logChunk.hasNext()) {
            Log.e(logChunk.tag, logChunk.next(), e);
        }
    }
    
    @Override
    public void error(Object reporter, CharSequence msg) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);
        while (logChunk.hasNext()) {
            Log.e(logChunk.tag, logChunk.next());
        }
    }
    
    public void reloadTraceEnabled() {
        isTraceEnabled = null; 
    }
    
    public void reloadDebugEnabled() {
        isDebugEnabled = null; 
    }
    
    @Override
    public boolean isTrace(Object tag) {
        // Reading the field once into a local keeps the value tested and returned the same even if
        // another thread resets the cache meanwhile.
        Boolean enabled = isTraceEnabled;
        if(enabled == null) {
            try {
                IAppContext appContext = AppContext.getInstance();
                // Trace has no setting of its own: it follows the shared store's debug flag, and
                // is false when no AppContext exists.
                enabled = appContext != null && appContext.getSharedStore().isDebug();
            } catch(Exception ex) {
                ex.printStackTrace();
                // A failed lookup turns tracing on and caches that until the next reload. This
                // catches Exception only, so an Error propagates, unlike in isDebug.
                enabled = true;
            }
            isTraceEnabled = enabled;
        }
        return enabled;
    }

    @Override
    public void wtf(Object reporter, CharSequence msg, Throwable e) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);
        while (logChunk.hasNext()) {
            Log.wtf(logChunk.tag, logChunk.next(), e);
        }
    }
    
    @Override
    public void wtf(Object reporter, CharSequence msg) {
        LogChunkIterator logChunk = new LogChunkIterator(reporter, msg);
        while (logChunk.hasNext()) {
            Log.wtf(logChunk.tag, logChunk.next());
        }
    }
    
    @Override
    public boolean isDebug(Object tag) {
        Boolean enabled = isDebugEnabled;
        if(enabled == null) {
            try {
                IAppContext appContext = AppContext.getInstance();
                enabled = appContext != null && appContext.getSharedStore().isDebug();
            } catch(Throwable ex) {
                ex.printStackTrace();
                enabled = true;
            }
            isDebugEnabled = enabled;
        }
        return enabled;
    }
    
    /**
     * For example ("id", 5) gives "id=5"; a null value gives "id=null".
     */
    public static CharSequence valueStr(CharSequence name, Object value) {
        return name+"="+value;
    }
    
    @Override
    public boolean isViewTraceEnabled() {
        return isViewTraceEnabled;
    }

    @Override
    public void close() {
    }

    @Override
    public void setDebug(boolean debug) {
        // Concrete values replace the null markers, so the shared store is not read again until a
        // reload method is called.
        isDebugEnabled = debug;
        isTraceEnabled = debug;
    }

    @Override
    public void updateFromContext(IAppContext context) {
    }

    @Override
    public void forceFlush() {
    }
    
    /**
     * Splits a message into chunks that fit the log line limit, each prefixed with the tag.
     */
    class LogChunkIterator implements Iterator<String> {
        /**
         * Number of chunks already produced; from the second chunk on it is written into a
         * "..logchunk[n].. " marker.
         */
        private int chunkIndex = 0;
        private int startPos = 0;
        private CharSequence message;
        protected String tag;
        private String messagePrefix;
        
        public LogChunkIterator(Object tag, CharSequence msg) {
            // msg must not be null, since its length is read below.
            message = msg;
            this.tag = formatTag(tag).toString();
            StringBuilder prefixBuilder = new StringBuilder();
            prefixBuilder.append("[");
            prefixBuilder.append(this.tag);
            prefixBuilder.append("] ");
            // Single-chunk mode: for tag "Player" and a 100-character message, 9 + 100 < 4000.
            // message then becomes "[Player] " plus the text, and messagePrefix stays null to mark
            // the mode. An empty message still yields one chunk, the bare prefix.
            if(message.length() + prefixBuilder.length() < MAX_MESSAGE_LENGTH) {
            	prefixBuilder.append(message);
            	message = prefixBuilder.toString();
                messagePrefix = null;
            }
            else {
            	messagePrefix = prefixBuilder.toString();
            }
        }
        
        @Override
        public boolean hasNext() {
            return startPos < message.length();
        }

        @Override
        public String next() {
        	String chunk;
            if(messagePrefix == null) {
                // Pushing startPos past any length makes hasNext false after this single chunk.
                startPos = Integer.MAX_VALUE;
                chunk = message.toString();
            }
            else if(!hasNext()){
                chunk = "";
            }
            else {
                // With prefix "[Player] " (9 characters) and a 9000-character message, chunks
                // carry 3991, 3991 and 1018 characters of text. The last two come after the
                // markers "..logchunk[1].. " and "..logchunk[2].. ".
                int chunkLen = Math.min(MAX_MESSAGE_LENGTH - messagePrefix.length(), message.length() - startPos);
                StringBuilder chunkOutput = new StringBuilder();
                chunkOutput.append(messagePrefix);
                if(chunkIndex > 0) {
                	chunkOutput.append("..logchunk[");
                	chunkOutput.append(chunkIndex);
                	chunkOutput.append("].. ");
                }
                chunkOutput.append(message.subSequence(startPos, startPos + chunkLen));
                chunkIndex++;
                startPos += chunkLen;
                chunk = chunkOutput.toString();
            }
            return chunk;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
