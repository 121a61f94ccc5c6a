/*
 * Stand-in for the host app's player presenter. It holds the stream its server serves for every
 * room (the default line and rate as given), the current room X and H, true while the room's
 * player has not opened yet. TC (room start) and k1 (room switch) start a room, reload requests
 * its stream on the line the global Config names and the rate DYRtmpPlayerLoader gives, and GB
 * opens the player with that stream. Z is true for the player's main presenter and false for one
 * that preloads rooms: BB takes a room and requests its stream without opening it. VC (leave the
 * room), detachView and release change no state the module reads. Hooked methods run through the
 * Xposed stand-in's dispatch.
 */
package com.douyu.module.player.p.rambobase.player;

import android.content.Context;
import android.text.TextUtils;

import com.douyu.module.player.p.rambodefinition.RamboDefinitionNeuron;
import com.douyu.sdk.playerframework.business.live.liveuser.beans.RoomRtmpInfo;
import com.douyu.sdk.playerframework.business.live.liveuser.rtmp.DYRtmpPlayerLoader;
import com.douyu.sdk.playerframework.business.manager.RoomInfoManager;
import com.douyu.sdk.playerframework.framework.config.Config;

import de.robv.android.xposed.XposedBridge;

public class RamboPlayerPresenter {
    public Context a0;
    public boolean H;
    public boolean Z = true;
    public String X;
    private final RamboDefinitionNeuron neuron;
    private final RoomRtmpInfo stream;
    private final String defaultCdn;
    private final String defaultRate;

    public RamboPlayerPresenter(Context context, RamboDefinitionNeuron neuron, RoomRtmpInfo stream) {
        this.a0 = context;
        this.neuron = neuron;
        this.stream = stream;
        this.defaultCdn = stream.rtmp_cdn;
        this.defaultRate = stream.rate;
    }

    public void TC(String roomId) {
        XposedBridge.dispatch(this, "TC", a -> start((String) a[0]), roomId);
    }

    public void k1(String roomId) {
        XposedBridge.dispatch(this, "k1", a -> start((String) a[0]), roomId);
    }

    private Object start(String roomId) {
        X = roomId;
        H = true;
        RoomInfoManager.k().roomId = roomId;
        reload();
        return null;
    }

    public void BB(String roomId) {
        XposedBridge.dispatch(this, "BB", a -> {
            X = (String) a[0];
            H = true;
            return request();
        }, roomId);
    }

    public void VC() {
        XposedBridge.dispatch(this, "VC", a -> null);
    }

    public void detachView(boolean retain) {
        XposedBridge.dispatch(this, "detachView", a -> null, retain);
    }

    public void release() {
        XposedBridge.dispatch(this, "release", a -> null);
    }

    public void reload() {
        GB(request());
    }

    private RoomRtmpInfo request() {
        String cdn = Config.R.k();
        int rate = DYRtmpPlayerLoader.k().l();
        stream.roomId = X;
        stream.rtmp_cdn = TextUtils.isEmpty(cdn) ? defaultCdn : cdn;
        stream.rate = rate >= 0 ? String.valueOf(rate) : defaultRate;
        stream.autoEnable = DYRtmpPlayerLoader.k().r() ? "1" : "0";
        return stream;
    }

    public void GB(RoomRtmpInfo info) {
        XposedBridge.dispatch(this, "GB", a -> {
            H = false;
            neuron.lC((RoomRtmpInfo) a[0]);
            neuron.onVideoPrepared();
            return null;
        }, info);
    }
}
