/*
 * Stand-in for the host app's global player config: R holds the cdn the next stream request asks
 * for, empty for the room's default line.
 */
package com.douyu.sdk.playerframework.framework.config;

import android.content.Context;

public class Config {
    public static final Config R = new Config();

    private String cdn = "";

    public static Config g(Context context) {
        return R;
    }

    public String k() {
        return cdn;
    }

    public void l0(String cdn) {
        this.cdn = cdn;
    }
}
