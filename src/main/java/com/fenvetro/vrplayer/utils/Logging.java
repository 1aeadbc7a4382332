/*
 * Routes log lines and exceptions either to Crashlytics or to Android's Log, chosen by the static
 * useCrashlytics flag, which starts out true and is read again on every call.
 */
package com.fenvetro.vrplayer.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Logging {
    /**
     * Public and mutable, so changing it affects every later call from any caller.
     */
    public static boolean useCrashlytics = true;

    public static void log(int logLevel, String logTag, String logText) {
        if ( useCrashlytics ) {
            // In Crashlytics mode logLevel is not consulted, and every message is recorded at
            // Log.DEBUG.
            Crashlytics.log(Log.DEBUG, logTag, logText);
        } else {

            switch (logLevel) {
                case Log.DEBUG:
                    Log.d(logTag, logText);
                    break;

                case Log.ERROR:
                    Log.e(logTag, logText);
                    break;

                case Log.INFO:
                    Log.i(logTag, logText);
                    break;

                case Log.VERBOSE:
                    Log.v(logTag, logText);
                    break;

                case Log.WARN:
                    Log.w(logTag, logText);
                    break;

                // Levels other than the five listed, such as Log.ASSERT, fall back to debug
                // output.
                default:
                    Log.d(logTag, logText);
            }
        }
    }

    /**
     * The exception goes to exactly one sink, chosen by useCrashlytics.
     */
    public static void logException(Exception e) {
        if ( useCrashlytics ) {
            Crashlytics.logException(e);
        } else {
            Log.e(Logging.class.getSimpleName(), "Exception", e);
        }
    }
}
