package org.ixronia;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.Instant;

/**
 * Lightweight debug logger.
 * - Non-verbose by default: only critical messages (err/always) print.
 * - Verbose logging goes to console and a log file in the user's home directory when enabled.
 */
public final class DebugLogger {
    private static volatile boolean enabled = false;
    private static PrintWriter logWriter = null;

    public static void setEnabled(boolean on) {
        enabled = on;
        if (on && logWriter == null) {
            try {
                File logFile = new File(System.getProperty("user.home"), "ixronia-debug.log");
                logWriter = new PrintWriter(new FileWriter(logFile, true), true);
            } catch (Exception e) {
                logWriter = null;
            }
        }
        if (!on && logWriter != null) {
            try {
                logWriter.close();
            } catch (Exception e) {
                // Ignore close errors
            }
            logWriter = null;
        }
    }

    public static boolean isEnabled() { return enabled; }

    /** Verbose logging (only when debug is enabled). */
    public static void log(String msg) {
        String line = "[" + Instant.now().toString() + "] " + msg;
        if (enabled) System.out.println(line);
        if (enabled && logWriter != null) logWriter.println(line);
    }

    /** Critical logging (always printed to stderr, and to file if enabled). */
    public static void err(String msg) {
        String line = "[" + Instant.now().toString() + "] ERROR: " + msg;
        System.err.println(line);
        if (enabled && logWriter != null) logWriter.println(line);
    }

    /** Critical logging with stack trace. */
    public static void err(String msg, Throwable t) {
        String line = "[" + Instant.now().toString() + "] ERROR: " + msg;
        System.err.println(line);
        if (t != null) t.printStackTrace(System.err);
        if (enabled && logWriter != null) {
            logWriter.println(line);
            if (t != null) t.printStackTrace(logWriter);
        }
    }

    /** Non-verbose info (always printed, and to file if enabled). */
    public static void always(String msg) {
        String line = "[" + Instant.now().toString() + "] " + msg;
        System.out.println(line);
        if (enabled && logWriter != null) logWriter.println(line);
    }
}
