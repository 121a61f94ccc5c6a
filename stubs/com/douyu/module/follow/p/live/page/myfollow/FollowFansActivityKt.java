/*
 * Stand-in for the host app's follow/fans page launcher: a starts that page for the given user.
 */
package com.douyu.module.follow.p.live.page.myfollow;

import android.content.Context;
import android.content.Intent;

public final class FollowFansActivityKt {
    private FollowFansActivityKt() {}

    public static void a(Context context, String uid, String avatar, String nickname, int tab, int from, boolean self) {
        context.startActivity(new Intent().setClassName(context,
                "com.douyu.module.follow.p.live.page.myfollow.FollowFansActivity")
                .putExtra("uid", uid).putExtra("nickname", nickname));
    }
}
