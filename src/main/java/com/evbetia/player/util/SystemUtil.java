/*
 * Helpers for turning a throwable into stack-trace text or a non-empty message, and for polling
 * whether a child Process has exited within a timeout. The two wait methods both poll isTerminated
 * in 100 ms steps; they differ only in how an interrupt is handled.
 */
package com.evbetia.player.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Collection of utlility over system class like tracing etc.
 * 
 */

public class SystemUtil {

    public static String getStackTrace(String message, Throwable ex) {
        StringWriter errWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(errWriter);
        pw.println(message);
        // The trace is written to an in-memory writer, so the text can be logged or returned
        // instead of going straight to stderr.
        ex.printStackTrace(pw);
        pw.flush();
        String stackTrace = errWriter.toString();
        return stackTrace;
    }

    public static void printStackTrace(PrintStream stream, String message, Throwable ex) {
        stream.print(getStackTrace(message, ex));
        stream.flush();
    }

    public static boolean isTerminated(Process process) {
        boolean terminated = false;
        try {
            // exitValue throws IllegalThreadStateException while the process is still running, so
            // reaching the next line means it has exited.
            process.exitValue();
            terminated = true;
        } catch (IllegalThreadStateException e) {
            // it's ok "still active" exception
        }
        return terminated;
    }

    public static boolean waitFor(Process process, long timeout) throws InterruptedException {
        // The timeout is in milliseconds and is counted down by sleep steps rather than measured,
        // so 250 takes three sleeps, about 300 ms.
        while (timeout > 0 && !isTerminated(process)) {
            Thread.sleep(100);
            timeout -= 100;
        }
        return isTerminated(process);
    }

    public static boolean silentWaitFor(Process process, long timeout) {
        while (timeout > 0 && !isTerminated(process)) {
            try {
                Thread.sleep(100);
                timeout -= 100;
            } catch (Exception ignore) {
                // On interrupt it returns the current state instead of propagating.
                return isTerminated(process);
            }
        }
        return isTerminated(process);
    }

    public static String getMessage(Throwable t) {
        String message;
        if (t != null) {
            message = t.getMessage();
            if (StringUtils.isBlank(message)) {
                // Falls back to toString when the message is null or blank, so callers get at
                // least the exception class name.
                message = t.toString();
            }
        } else {
            message = "NONE";
        }
        return message;
    }
}
