/*
 * Static pass-throughs to android.util.Log at the debug, info, warn and error levels. log, debug
 * and d all end in Log.d, and error and e end in Log.e. tag returns its argument unchanged, and
 * nothing is buffered or filtered here.
 */
package unnamed;

import android.util.Log;

/**
 * Static wrapper around android.util.Log; d and e are short names for debug and error.
 */
public class AppLog {

    public static String tag(String tag) {
        return tag;
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
