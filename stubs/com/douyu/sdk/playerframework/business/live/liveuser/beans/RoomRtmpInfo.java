/*
 * Stand-in for the host app's stream info bean: the room, its current line (rtmp_cdn) and rate,
 * the offered rates and lines, and the fields the module reads or logs.
 */
package com.douyu.sdk.playerframework.business.live.liveuser.beans;

import java.util.ArrayList;
import java.util.List;

public class RoomRtmpInfo {
    public String roomId;
    public String rtmp_cdn;
    public String rate;
    public String rtmpUrl;
    public String rtmpLive;
    public String p2p;
    public String p2pCid;
    public String rtcStreamUrl;
    public String mixedUrl;
    public String autoEnable;
    public int paymentMode = -1;
    public List<LiveRateBean> rateBeanList = new ArrayList<>();
    public List<LineBean> lineBeans = new ArrayList<>();
}
