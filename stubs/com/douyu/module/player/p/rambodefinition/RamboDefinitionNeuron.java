/*
 * Stand-in for the host app's quality and line component of a player: it keeps the room's stream
 * info and room bean, and aF (pick a rate) and ZE (pick a line) switch through PlayerRateAndLine.
 * Every hooked method runs through the Xposed stand-in's dispatch.
 */
package com.douyu.module.player.p.rambodefinition;

import android.app.Activity;

import com.douyu.module.player.p.common.player.PlayerRateAndLine;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.LineBean;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.LiveRateBean;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.RoomInfoBean;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.RoomRtmpInfo;

import de.robv.android.xposed.XposedBridge;

public class RamboDefinitionNeuron {
    public RoomRtmpInfo roomRtmpInfo;
    public RoomInfoBean roomInfoBean;
    public final PlayerRateAndLine player = new PlayerRateAndLine(this);
    private final Activity activity;

    public RamboDefinitionNeuron(Activity activity) {
        this.activity = activity;
    }

    public Activity lE() {
        return activity;
    }

    public void lC(RoomRtmpInfo info) {
        XposedBridge.dispatch(this, "lC", a -> roomRtmpInfo = (RoomRtmpInfo) a[0], info);
    }

    public void onVideoPrepared() {
        XposedBridge.dispatch(this, "onVideoPrepared", a -> null);
    }

    public void onRoomChange() {
        XposedBridge.dispatch(this, "onRoomChange", a -> null);
    }

    public void BE(RoomInfoBean bean) {
        XposedBridge.dispatch(this, "BE", a -> roomInfoBean = (RoomInfoBean) a[0], bean);
    }

    public void aF(LiveRateBean rateBean) {
        XposedBridge.dispatch(this, "aF", a -> {
            roomRtmpInfo.rate = ((LiveRateBean) a[0]).rate;
            player.i(roomRtmpInfo.rtmp_cdn, 1, true);
            return null;
        }, rateBean);
    }

    public void ZE(LineBean line) {
        XposedBridge.dispatch(this, "ZE", a -> {
            player.i(((LineBean) a[0]).c, 0, true);
            return null;
        }, line);
    }
}
