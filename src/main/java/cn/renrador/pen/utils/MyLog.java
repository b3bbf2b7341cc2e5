/*
 * Thin wrappers over android.util.Log. The varargs methods append each part with no separator, so
 * a null part appears as the word null. The one-argument e logs under the fixed MyLog tag.
 */
package cn.renrador.pen.utils;

import android.util.Log;

/**
 * 日志输出：标签之后的各段消息拼接成一条
 */
public class MyLog {
    private static final String TAG = "MyLog";

    public static void v(String tag, Object... msgs) {
        Log.v(tag, join(msgs));
    }

    public static void d(String tag, Object... msgs) {
        Log.d(tag, join(msgs));
    }

    public static void e(String tag, Object... msgs) {
        Log.e(tag, join(msgs));
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    private static String join(Object... msgs) {
        StringBuilder builder = new StringBuilder();
        for (Object msg : msgs) {
            builder.append(msg);
        }
        return builder.toString();
    }
}
