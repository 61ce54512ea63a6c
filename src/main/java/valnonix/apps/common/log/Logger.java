/*
 * Static wrappers that pass a tag and message, plus a throwable for errors, unchanged to the
 * Android log at three levels.
 */
package valnonix.apps.common.log;

import android.util.Log;

/**
 * Hands log lines on to android.util.Log.
 */
public class Logger {
    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
