/*
 * Stand-in for the host app's live player activity: onResume runs through the Xposed stand-in's
 * dispatch so the module's hook on it fires. MLaunchProviderUtils.V starts it with the room id.
 */
package com.douyu.module.player.p.rambobase;

import android.app.Activity;

import de.robv.android.xposed.XposedBridge;

public class RamboPlayerActivity extends Activity {
    @Override
    protected void onResume() {
        XposedBridge.dispatch(this, "onResume", a -> {
            super.onResume();
            return null;
        });
    }
}
