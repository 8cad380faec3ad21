/*
 * Stand-in for Google Analytics in Play services (not rebuilt here): sends an uncaught exception as a fatal
 * exception hit, then passes it on to the handler it wraps.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler original;
    private final Context context;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context) {
        this.tracker = tracker;
        this.original = original;
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = new StandardExceptionParser(context, null).getDescription(thread.getName(), throwable);
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(true).build());
        if (original != null) {
            original.uncaughtException(thread, throwable);
        }
    }
}
