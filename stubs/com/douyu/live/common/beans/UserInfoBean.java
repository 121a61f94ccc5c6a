/*
 * Stand-in for the host app's danmu message bean: the text and client id of one message.
 */
package com.douyu.live.common.beans;

public class UserInfoBean {
    public String content;
    public String cid;
}
