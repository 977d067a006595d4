// Stand-in for the Google Analytics library, which isn't available here.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Reports nothing: an uncaught exception goes straight on to the handler it wraps.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler originalHandler;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.originalHandler = originalHandler;
    }

    public void setExceptionParser(StandardExceptionParser parser) {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, t);
        } else {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            t.printStackTrace();
        }
    }
}
