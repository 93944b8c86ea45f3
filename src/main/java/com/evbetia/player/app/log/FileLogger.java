package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.store.SharedStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger writing timestamped lines to rotating files in one directory. The current file is
 * "&lt;name&gt;.log" and older ones are "&lt;name&gt;.1.log" (newest) up to
 * "&lt;name&gt;.&lt;filesCount-1&gt;.log" (oldest); the name is "app" for the main process and the
 * given prefix for secondary ones. Each file gets an equal share of the total size.
 */
public class FileLogger implements ILogger {

    static final String MAIN_FILE_NAME = "app";
    static final String FILE_EXTENSION = ".log";

    private final File directory;
    private final String fileName;
    private final boolean instantFlush;
    private volatile boolean isDebug;
    private long totalSize;
    private int filesCount;

    private Writer writer;
    private long currentSize;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.UK);
    LogTagFormatter tagFormatter = new LogTagFormatter(this);

    /**
     * @param directory folder of the log files, created when missing
     * @param debug writes debug and trace lines when true
     * @param totalSize bytes all files of this logger may take together
     * @param filesCount number of files kept, the current one included
     * @param instantFlush flushes every line, for processes that may be killed at any time
     * @param fileNamePrefix file name for a secondary process, null for the main one
     */
    public FileLogger(File directory, boolean debug, long totalSize, int filesCount, boolean instantFlush,
                      String fileNamePrefix) {
        this.directory = directory;
        this.isDebug = debug;
        this.totalSize = totalSize;
        this.filesCount = Math.max(filesCount, 1);
        this.instantFlush = instantFlush;
        this.fileName = fileNamePrefix != null ? fileNamePrefix : MAIN_FILE_NAME;
    }

    File getLogFile(int index) {
        return new File(directory, index == 0 ? fileName + FILE_EXTENSION : fileName + "." + index + FILE_EXTENSION);
    }

    synchronized long getMaxFileSize() {
        return Math.max(totalSize / filesCount, 1L);
    }

    private void open() throws IOException {
        directory.mkdirs();
        File file = getLogFile(0);
        currentSize = file.length();
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8), 8192);
    }

    /**
     * Shifts every file one index up, dropping the oldest, so a new current file is started.
     */
    private void rotate() throws IOException {
        closeWriter();
        getLogFile(filesCount - 1).delete();
        for (int i = filesCount - 2; i >= 0; i--) {
            File from = getLogFile(i);
            if (from.exists()) {
                from.renameTo(getLogFile(i + 1));
            }
        }
        // With a single file the current one is still there after the shift, so it is emptied.
        getLogFile(0).delete();
        open();
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            writer = null;
        }
    }

    protected synchronized void write(String level, Object reporter, CharSequence msg, Throwable t) {
        StringBuilder line = new StringBuilder();
        line.append(dateFormat.format(new Date())).append(' ').append(level)
                .append(" [").append(tagFormatter.formatTag(reporter)).append("] ").append(msg).append('\n');
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        try {
            if (writer == null) {
                open();
            }
            if (currentSize > 0 && currentSize + line.length() > getMaxFileSize()) {
                rotate();
            }
            writer.write(line.toString());
            currentSize += line.length();
            if (instantFlush) {
                writer.flush();
            }
        } catch (IOException e) {
            // Reopened on the next line.
            e.printStackTrace();
            closeWriter();
        }
    }

    @Override
    public void trace(Object reporter, CharSequence msg) {
        if (isTrace(reporter)) {
            write("T", reporter, msg, null);
        }
    }

    @Override
    public void debug(Object reporter, CharSequence msg) {
        if (isDebug(reporter)) {
            write("D", reporter, msg, null);
        }
    }

    @Override
    public void debug(Object reporter, CharSequence msg, Throwable t) {
        if (isDebug(reporter)) {
            write("D", reporter, msg, t);
        }
    }

    @Override
    public void info(Object reporter, CharSequence msg) {
        write("I", reporter, msg, null);
    }

    @Override
    public void warn(Object reporter, CharSequence msg) {
        write("W", reporter, msg, null);
    }

    @Override
    public void warn(Object reporter, CharSequence msg, Throwable t) {
        write("W", reporter, msg, t);
    }

    @Override
    public void error(Object reporter, CharSequence msg) {
        write("E", reporter, msg, null);
    }

    @Override
    public void error(Object reporter, CharSequence msg, Throwable t) {
        write("E", reporter, msg, t);
    }

    @Override
    public void wtf(Object reporter, CharSequence msg) {
        write("WTF", reporter, msg, null);
    }

    @Override
    public void wtf(Object reporter, CharSequence msg, Throwable t) {
        write("WTF", reporter, msg, t);
    }

    /**
     * Trace has no flag of its own and follows debug.
     */
    @Override
    public boolean isTrace(Object reporter) {
        return isDebug;
    }

    @Override
    public boolean isDebug(Object reporter) {
        return isDebug;
    }

    @Override
    public boolean isViewTraceEnabled() {
        return false;
    }

    @Override
    public synchronized void close() {
        closeWriter();
    }

    @Override
    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * Takes the new size limits; the current file is rotated by the next line if it is now too big.
     */
    @Override
    public synchronized void updateFromContext(IAppContext context) {
        SharedStore store = context.getSharedStore();
        totalSize = store.getLogTotalSize();
        filesCount = Math.max(store.getLogFilesCount(), 1);
    }

    @Override
    public synchronized void forceFlush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
                closeWriter();
            }
        }
    }
}
