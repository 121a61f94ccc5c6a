/*
 * Reads and writes module settings in one private SharedPreferences file of the host process,
 * under fixed string keys. Every getter and setter goes through prefs, which resolves its context
 * with appContext, so callers without a Context can still use the settings; the no-argument
 * getters always resolve to the current Application. Missing keys read as 0 or false. When no
 * Application exists yet, prefs returns null, so reads give those same defaults and writes do
 * nothing.
 */
package io.github.dalsanor.douyuplus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 模块设置，保存在宿主进程的 SharedPreferences 中。context 为 null 或不传时使用当前 Application；
 * 尚无 Application 时各项返回默认值，写入被忽略。
 */
public final class DouyuPlusConfig {
    public static final String PREFS_NAME = "douyuplus_config";

    private DouyuPlusConfig() {}

    /** 0 关闭，1 仅 WiFi，2 始终 */
    public static int getAutoQualityMode(Context context) {
        return getInt(context, "auto_quality_mode");
    }

    public static int getCasLevel(Context context) {
        return getInt(context, "cas_level");
    }

    public static int getSgsrLevel(Context context) {
        return getInt(context, "sgsr_level");
    }

    public static boolean isAutoSwitchLineEnabled(Context context) {
        return getBoolean(context, "enable_auto_switch_line");
    }

    /**
     * Uses apply, so the disk write is asynchronous, but the new value is visible at once to later
     * reads in this process; SettingsTest reads it back immediately.
     */
    public static void setAutoSwitchLineEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = prefs(context);
        if (prefs != null) {
            prefs.edit().putBoolean("enable_auto_switch_line", enabled).apply();
        }
    }

    public static boolean isDebugModeEnabled() {
        return getBoolean(null, "debug_mode");
    }

    public static boolean isPadModeEnabled() {
        return getBoolean(null, "pad_mode");
    }

    public static boolean isAdBlockEnabled() {
        return getBoolean(null, "ad_block");
    }

    public static boolean isAiStrengthenEnabled() {
        return getBoolean(null, "ai_strengthen");
    }

    public static boolean isDanmuCleanEnabled() {
        return getBoolean(null, "danmu_clean");
    }

    public static boolean isDanmuMergeEnabled() {
        return getBoolean(null, "danmu_merge");
    }

    public static boolean isDanmuSuffixEnabled() {
        return getBoolean(null, "danmu_suffix");
    }

    public static boolean isAddOneNoCdEnabled() {
        return getBoolean(null, "add_one_no_cd");
    }

    public static boolean isPerformanceEnabled() {
        return getBoolean(null, "performance");
    }

    /**
     * Example: before any Application exists, prefs is null and getInt returns 0, so
     * getAutoQualityMode reports 0, the off mode.
     */
    private static int getInt(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        return prefs != null ? prefs.getInt(key, 0) : 0;
    }

    private static boolean getBoolean(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        return prefs != null && prefs.getBoolean(key, false);
    }

    private static SharedPreferences prefs(Context context) {
        context = appContext(context);
        return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }

    /** context 为 null 时返回当前 Application，尚无 Application 时返回 null */
    public static Context appContext(Context context) {
        // A non-null context is returned unchanged; it is not swapped for its application context.
        if (context == null) {
            try {
                // 模块在宿主进程中没有自己的 Context，通过 ActivityThread 取当前 Application
                context = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Throwable ignored) {}
        }
        // Any failure of the reflective lookup leaves context null, which prefs turns into "no
        // settings available".
        return context;
    }
}
