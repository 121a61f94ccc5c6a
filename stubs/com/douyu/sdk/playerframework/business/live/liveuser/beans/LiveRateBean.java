/*
 * Stand-in for the host app's quality bean: rate id, display name and bitrate, with the host's
 * flags for the adaptive entry, high bitrate and rates that need a VIP fan badge.
 */
package com.douyu.sdk.playerframework.business.live.liveuser.beans;

import com.douyu.module.base.user.UserBox;

public class LiveRateBean {
    public String rate;
    public String name;
    public String bit;
    public boolean autoRate;
    public boolean highBitRate;
    public boolean needVip;

    public boolean isAutoRate() {
        return autoRate;
    }

    public boolean isHighBitRate() {
        return highBitRate;
    }

    /** A VIP-only rate still needs the badge while the signed-in user is no VIP. */
    public boolean isNeedVipFan() {
        return needVip && !UserBox.b().vip;
    }
}
