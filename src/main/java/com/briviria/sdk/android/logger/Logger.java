/*
 * Collects exception reports for the ping sender in a single shared instance. logException turns
 * each exception into a map with its message, thread, class and a compact trace, and queues it as
 * pending unless an equal map was already delivered. The sender takes a snapshot with
 * getPendingExceptions, transmits it, then passes the same snapshot to markExceptionsSent. Maps
 * compare by content, so identical reports from the same place and thread collapse into one entry.
 */
package com.briviria.sdk.android.logger;

import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Logger {

    private Logger() {}

    /**
     * The single instance that holds both sets; every public method is static and works through
     * it.
     */
    private static final Logger instance = new Logger();

    private final Set pendingExceptions = Collections.synchronizedSet(new HashSet());
    /**
     * Keeps each delivered map so that an equal report is not queued again.
     */
    private final Set sentExceptions = Collections.synchronizedSet(new HashSet());

    public static void logStackTrace() {
        // A fresh Exception records the caller's stack, so the report points at where
        // logStackTrace was called. It has no message, so only the thread, class and trace keys
        // are set.
        logException(new Exception());
    }

    /**
     * A null argument makes getMessage throw a NullPointerException, which the catch below
     * swallows, so nothing is recorded.
     */
    public static void logException(Exception ex) {
        try {
            Map exceptionBundle = new HashMap();
            if (ex.getMessage() != null) {
                exceptionBundle.put("message", ex.getMessage());
            }
            if (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().equals(ex.getMessage())) {
                exceptionBundle.put("localized_message", ex.getLocalizedMessage());
            }
            // Comparing loopers labels the main thread "main", whatever its thread name is.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                exceptionBundle.put("thread", "main");
            } else {
                exceptionBundle.put("thread", Thread.currentThread().getName());
            }

            StackTraceElement[] stack = ex.getStackTrace();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < stack.length; i++) {
                String filename = stack[i].getFileName();
                // Keeps only the part before ".java", for example "Utils.java" becomes "Utils".
                int javaIndex = (filename != null) ? filename.indexOf(".java") : -1;
                if (javaIndex != -1) {
                    filename = filename.substring(0, javaIndex);
                }
                // The trace has one "File:line;" entry per frame, e.g. "Utils:42;Worker:7;". A frame
                // without a file name gives "null:line;".
                builder.append(filename).append(':').append(stack[i].getLineNumber()).append(';');
            }

            exceptionBundle.put("class", ex.getClass().getCanonicalName());
            exceptionBundle.put("trace", builder.toString());
            // Equal maps match, because HashMap equality compares entries. A report with the same
            // class, messages, thread and trace as a delivered one is dropped.
            if (!instance.sentExceptions.contains(exceptionBundle) ) {
                instance.pendingExceptions.add(exceptionBundle);
            }
        } catch (Exception e) {
            // never throw exception, just swallow exceptions if any
        }
    }

    public static Set getPendingExceptions() {
        // Returns a copy, so the caller can send it and later pass the same snapshot to
        // markExceptionsSent while new exceptions keep arriving. Copying holds the set's lock.
        synchronized (instance.pendingExceptions) {
            return (!instance.pendingExceptions.isEmpty()) ? new HashSet(instance.pendingExceptions)
                    : new HashSet();
        }
    }

    /**
     * An empty snapshot does nothing. Removal is by equality, so an equal report logged again
     * after the snapshot is also cleared from pending.
     */
    public static void markExceptionsSent(Set exceptions) {
        if (! exceptions.isEmpty()) {
            instance.sentExceptions.addAll(exceptions);
            instance.pendingExceptions.removeAll(exceptions);
        }
    }
}
