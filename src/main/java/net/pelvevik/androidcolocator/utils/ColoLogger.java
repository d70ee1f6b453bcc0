/*
 * Writes to Android's Log only while CoLocator.isDebugging() is true, choosing the Log method from
 * a LogLevel. The second overload also passes an exception so its stack trace is logged.
 */
package net.pelvevik.androidcolocator.utils;

import android.util.Log;

import net.pelvevik.androidcolocator.CoLocator;

public class ColoLogger {

    public static void logIfDebugging(LogLevel logLevel, String tag, String message) {
        // Checked on every call, so switching debugging on or off takes effect at once.
        if (CoLocator.isDebugging()) {
            // One case per LogLevel constant; a constant without a case here is dropped with no
            // output.
            switch (logLevel) {
                case INFO:
                    Log.i(tag, message);
                    break;
                case WARN:
                    Log.w(tag, message);
                    break;
                case ERROR:
                    Log.e(tag, message);
                    break;
                case VERBOSE:
                    Log.v(tag, message);
                    break;
            }
        }
    }

    public static void logIfDebugging(LogLevel logLevel, String tag, String message, Exception exception) {
        if (CoLocator.isDebugging()) {
            switch (logLevel) {
                case INFO:
                    Log.i(tag, message, exception);
                    break;
                case WARN:
                    Log.w(tag, message, exception);
                    break;
                case ERROR:
                    Log.e(tag, message, exception);
                    break;
                case VERBOSE:
                    Log.v(tag, message, exception);
                    break;
            }
        }
    }
}
