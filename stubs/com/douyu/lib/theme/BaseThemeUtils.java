/*
 * Stand-in for the host app's theme utility: i() is the host's night-theme choice, null while the
 * host has made none.
 */
package com.douyu.lib.theme;

public final class BaseThemeUtils {
    public static Boolean night;

    private BaseThemeUtils() {}

    public static Boolean i() {
        return night;
    }
}
