/*
 * Stand-in for the host app's main activity: onResume runs through the Xposed stand-in's dispatch
 * so the module's hook on it fires.
 */
package com.douyu.module.home.pages.main;

import android.app.Activity;

import de.robv.android.xposed.XposedBridge;

public class MainActivity extends Activity {
    @Override
    protected void onResume() {
        XposedBridge.dispatch(this, "onResume", a -> {
            super.onResume();
            return null;
        });
    }
}
