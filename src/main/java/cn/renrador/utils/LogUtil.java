/*
 * Writes a message at info level under the caller's tag.
 */
package cn.renrador.utils;

import android.util.Log;

public class LogUtil {

    public static void show(String tag, String msg) {
        Log.i(tag, msg);
    }
}
