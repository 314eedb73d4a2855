package au.org.lorlalor.birdata.util;

import android.util.Log;

/**
 * App-wide logging, all under the one "Birdata" tag.
 */
public class L {
    public static final String TAG = "Birdata";

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(Throwable t) {
        Log.e(TAG, t == null ? "null" : String.valueOf(t.getMessage()), t);
    }

    /**
     * t may be null, in which case only the message is logged.
     */
    public static void error(String message, Throwable t) {
        Log.e(TAG, String.valueOf(message), t);
    }
}
