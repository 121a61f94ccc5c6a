/*
 * Stand-in for the host app's account holder: b() is the signed-in state the host set, with the
 * user's id, login and VIP flags.
 */
package com.douyu.module.base.user;

public class UserBox {
    private static final UserBox INSTANCE = new UserBox();

    public String uid = "";
    public boolean login;
    public boolean vip;

    public static UserBox b() {
        return INSTANCE;
    }

    public boolean isLogin() {
        return login;
    }

    public String getUid() {
        return uid;
    }
}
