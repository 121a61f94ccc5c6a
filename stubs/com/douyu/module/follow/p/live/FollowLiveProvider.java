/*
 * Stand-in for the host app's follow provider: v4 starts the new-follow page.
 */
package com.douyu.module.follow.p.live;

import android.content.Context;
import android.content.Intent;

public class FollowLiveProvider {
    public void v4(Context context, int tab, boolean fromPush, boolean clearTop) {
        context.startActivity(new Intent().setClassName(context,
                "com.douyu.module.follow.p.live.NewFollowActivity").putExtra("tab", tab));
    }
}
