/*
 * Stand-in for the host app's room manager: k() holds the room the player last started.
 */
package com.douyu.sdk.playerframework.business.manager;

public class RoomInfoManager {
    private static final RoomInfoManager INSTANCE = new RoomInfoManager();

    public String roomId;

    public static RoomInfoManager k() {
        return INSTANCE;
    }

    public String r() {
        return roomId;
    }
}
