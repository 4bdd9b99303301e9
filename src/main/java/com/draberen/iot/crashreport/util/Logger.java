/*
 * Routes the job queue library's log calls to android.util.Log under one tag, formatting each
 * message with String.format.
 */
package com.draberen.iot.crashreport.util;

import android.os.Build;
import android.util.Log;

import com.birbit.android.jobqueue.log.CustomLogger;

public class Logger implements CustomLogger {
    private static final String TAG = "CrashReport";

    private static Logger logger = null;

    /**
     * Lazily creates one shared instance, checking again inside the class lock so that two threads
     * passing the first check do not both create one.
     */
    public static Logger getLogger() {
        if (logger == null) {
            synchronized (Logger.class) {
                if (logger == null) {
                    logger = new Logger();
                }
            }
        }
        return logger;
    }

    @Override
    public boolean isDebugEnabled() {
        // Debug logging is off only on builds whose type is "user".
        return !Build.TYPE.equals("user");
    }

    @Override
    public void d(String text, Object... args) {
        if (isDebugEnabled()) {
            Log.d(TAG, String.format(text, args));
        }
    }

    @Override
    public void e(Throwable t, String text, Object... args) {
        Log.e(TAG, String.format(text, args), t);
    }

    @Override
    public void e(String text, Object... args) {
        Log.e(TAG, String.format(text, args));
    }

    @Override
    public void v(String text, Object... args) {
        Log.v(TAG, String.format(text, args));
    }
}
