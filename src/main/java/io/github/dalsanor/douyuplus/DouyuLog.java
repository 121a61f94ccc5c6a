/*
 * Writes Android debug-level log lines only while the debug_mode setting is on, and checks that
 * setting afresh on every call.
 */
package io.github.dalsanor.douyuplus;

import android.util.Log;

/**
 * 模块调试日志：仅在调试模式开启时写入 Android 日志
 */
public final class DouyuLog {
    private DouyuLog() {}

    public static void d(String tag, String msg) {
        if (DouyuPlusConfig.isDebugModeEnabled()) {
            Log.d(tag, msg);
        }
    }
}
