/*
 * Forwards messages to android.util.Log at debug, verbose and warning levels, under the fixed TAG
 * unless a tag is passed.
 */
package cn.renrador.utils.log;

import android.util.Log;

/**
 * 日志输出，统一写到 android.util.Log
 */
public class CLog {
    public static final String TAG = "renrador";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(int value) {
        // An int is logged as its decimal text, so 42 appears as "42".
        Log.d(TAG, String.valueOf(value));
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
