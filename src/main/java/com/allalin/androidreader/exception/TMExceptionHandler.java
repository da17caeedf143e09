/*
 * Installs a process-wide uncaught-exception handler that logs the exception with a caller-given
 * label and the thread's name, flushes the log, and then hands the exception to the default
 * handler that was in place before init.
 */
package com.allalin.androidreader.exception;

import com.allalin.androidreader.extra.TMLog;

public class TMExceptionHandler implements Thread.UncaughtExceptionHandler {
    private String thread;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    private TMExceptionHandler(String thread) {
        this.thread = thread;
        // Captures the previous default at construction, so calling init again chains handlers and
        // logs each exception once per call.
        uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String mainThread = "Uncaught exception. Thread :  " + this.thread + " (" + thread.getName() + ")";
        TMLog.e(getClass(), mainThread, ex);
        // Flushing first gets the entry written before the previous handler runs, which on Android
        // normally ends the process.
        TMLog.flush();
        uncaughtExceptionHandler.uncaughtException(thread, ex);
    }

    public static void init(String thread) {
        Thread.setDefaultUncaughtExceptionHandler(new TMExceptionHandler(thread));
    }
}
