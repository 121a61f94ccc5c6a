/*
 * Stand-in for the host app's launch helper: V opens a live room by starting the player activity
 * with the room id.
 */
package com.douyu.module.launch;

import android.content.Context;
import android.content.Intent;

import com.douyu.module.player.p.rambobase.RamboPlayerActivity;

public final class MLaunchProviderUtils {
    private MLaunchProviderUtils() {}

    public static void V(Context context, String roomId, String source) {
        context.startActivity(new Intent(context, RamboPlayerActivity.class).putExtra("roomId", roomId));
    }
}
