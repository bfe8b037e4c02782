package tv.dratenix.support;

import android.util.Log;

/**
 * The app's log: every message goes to Android's log under one tag.
 */
public final class LoiLog {

    /**
     * One tag for all messages, so filtering logcat by it gathers the app's log.
     */
    private static final String TAG = "LoiLog";

    private LoiLog() {
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String message, Throwable error) {
        Log.d(TAG, message, error);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void i(String message, Throwable error) {
        Log.i(TAG, message, error);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    /**
     * The throwable's stack trace is written after the message.
     */
    public static void w(String message, Throwable error) {
        Log.w(TAG, message, error);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
