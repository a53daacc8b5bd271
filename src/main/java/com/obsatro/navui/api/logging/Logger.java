package com.obsatro.navui.api.logging;

import android.util.Log;

/**
 * Logger controlled based on what severity levels of logging you choose to see.
 *
 */
public final class Logger {

    /**
     * VERBOSE logging level.
     */
    public static boolean verboseEnabled = false;

    /**
     * DEBUG logging level.
     */
    public static boolean debugEnabled = true;

    /**
     * INFO logging level.
     */
    public static boolean infoEnabled = true;
    
    /**
     * WARN logging level.
     */
    public static boolean warnEnabled = true;

    /**
     * ERROR logging level.
     */
    public static boolean errorEnabled = true;

    /**
     * ENTRY logging level: method call enter.
     */
    public static boolean entryEnabled = false;

    /**
     * EXIT logging level: method call exit.
     */
    public static boolean exitEnabled = false;
    
    /**
     * TRACE logging level.
     */
    public static boolean traceEnabled = false;
    
    /**
     * DETAIL logging level, defaults to the DEBUG setting.
     */
    public static boolean detailEnabled = Logger.debugEnabled;

    /**
     * PROFILE logging level.
     */
    public static boolean profileEnabled = false;

    /**
     * Strict mode will cause an {@link IllegalStateException} to be thrown when logging to a disabled
     * log-level is attempted. It is false by default, and cause a Log.e() message to be generated.
     */
    public static boolean strictMode = false;

    /**
     * Enable MEMORY usage logging.
     */
    public static boolean memoryEnabled = false;
    
    /**
     * Enable TIMING logging.
     */
    public static boolean timingEnabled = false;

    /**
     * Logs a VERBOSE message.
     * @param tag The log tag.
     * @param msg The log message.
     */
    public static final void verbose(final String tag, final String msg) {
        // Callers are expected to test verboseEnabled before calling. When it is disabled, strict
        // mode throws and logs nothing; otherwise an error is logged and the message is still
        // written.
        if (!verboseEnabled) {
            reportFailure("Trying to log when VERBOSE is disabled");
        }
        Log.v(tag, msg);
    }
    
    /**
     * Logs a DEBUG message.
     * @param tag The log tag.
     * @param msg The log message.
     */
    public static final void debug(final String tag, final String msg) {
        if (!debugEnabled) {
            reportFailure("Trying to log when DEBUG is disabled");
        }
        Log.d(tag, msg);
    }

    /**
     * Logs an INFO message.
     * @param tag The log tag.
     * @param msg The log message.
     */
    public static final void info(final String tag, final String msg) {
        if (!infoEnabled) {
            reportFailure("Trying to log when INFO is disabled");
        }
        Log.i(tag, msg);
    }

    /**
     * Logs an ERROR message.
     * @param tag The log tag.
     * @param msg The log message.
     */
    public static final void error(final String tag, final String msg) {
        if (!errorEnabled) {
            reportFailure("Trying to log when ERROR is disabled");
        }
        Log.e(tag, msg);
    }
    
    /**
     * Logs an ERROR message together with a throwable.
     * @param tag The log tag.
     * @param msg The log message.
     * @param tr throwable to be logged.
     */
    public static final void errorWithCause(final String tag, final String msg, final Throwable tr) {
        if (!errorEnabled) {
            reportFailure("Trying to log when ERROR is disabled");
        }
        Log.e(tag, msg, tr);
    }

    /**
     * Use this method for logging the entry of a method.
     * @param tag The log tag.
     * @param msg The log message.
     */
    public static final void entry(final String tag, final String msg) {
        if (!entryEnabled) {
            reportFailure("Trying to log when ENTRY is disabled");
        }
        // Entry and exit lines go out at DEBUG priority and are told apart only by the "[>]" and
        // "[<]" prefixes.
        Log.d(tag, "[>] " + msg);
    }

    /**
     * Use this method for logging the exiting of a method.
     * @param tag The log tag.
     * @param msg The log message.
     */
    public static final void exit(final String tag, final String msg) {
        if (!exitEnabled) {
            reportFailure("Trying to log when EXIT is disabled");
        }
        Log.d(tag, "[<] " + msg);
    }

    /**
     * Constructor.
     */
    private Logger() {
        // Throwing here stops instantiation even through reflection; the class holds only static
        // state.
        throw new AssertionError();
    }

    /**
     * This is a helper to report when someone attempts to log a disabled
     * log message. 
     * @param msg The message.
     */
    private static void reportFailure(final String msg) {
        // Strict mode turns a disabled-level call into an IllegalStateException at the call site.
        // Otherwise the call is only reported under the tag "Log".
        if (strictMode) {
            throw new IllegalStateException(msg); 
        } else {
            Log.e("Log", msg);
        }
    }
}
