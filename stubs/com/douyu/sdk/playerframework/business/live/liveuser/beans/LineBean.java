/*
 * Stand-in for the host app's line bean: a index, b display name, c cdn, d the line's priority.
 */
package com.douyu.sdk.playerframework.business.live.liveuser.beans;

public class LineBean {
    public int a;
    public String b;
    public String c;
    public int d;
}
