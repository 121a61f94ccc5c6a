/*
 * Stand-in for the host app's stream prefetcher: requestStreamInfos asks for the given rooms'
 * streams on the line the global Config names and returns that cdn per room, empty for each
 * room's default line. It runs through the Xposed stand-in's dispatch.
 */
package com.douyu.module.player.p.rambobase.prestream;

import com.douyu.sdk.playerframework.framework.config.Config;

import de.robv.android.xposed.XposedBridge;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BatchPreStreamManager {
    @SuppressWarnings("unchecked")
    public Map<String, String> requestStreamInfos(List<String> roomIds) {
        return (Map<String, String>) XposedBridge.dispatch(this, "requestStreamInfos", a -> {
            Map<String, String> cdnByRoom = new LinkedHashMap<>();
            for (String roomId : (List<String>) a[0]) {
                cdnByRoom.put(roomId, Config.R.k());
            }
            return cdnByRoom;
        }, roomIds);
    }
}
