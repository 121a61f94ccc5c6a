/*
 * Stand-in for the host app's player loader: l() is the rate a room starts on (-1 adaptive) and
 * r() whether the host's own adaptive scheduling runs; both go through the Xposed stand-in's
 * dispatch so the module's hooks fire.
 */
package com.douyu.sdk.playerframework.business.live.liveuser.rtmp;

import de.robv.android.xposed.XposedBridge;

public class DYRtmpPlayerLoader {
    private static final DYRtmpPlayerLoader INSTANCE = new DYRtmpPlayerLoader();

    public boolean i = true;

    public static DYRtmpPlayerLoader k() {
        return INSTANCE;
    }

    public int l() {
        return (Integer) XposedBridge.dispatch(this, "l", a -> -1);
    }

    public boolean r() {
        return (Boolean) XposedBridge.dispatch(this, "r", a -> true);
    }
}
