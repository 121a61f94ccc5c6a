/*
 * Stand-in for the host app's room info bean: only the room id.
 */
package com.douyu.sdk.playerframework.business.live.liveuser.beans;

public class RoomInfoBean {
    public String roomId;
}
