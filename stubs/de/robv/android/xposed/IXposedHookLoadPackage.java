/*
 * Stand-in for the Xposed framework's IXposedHookLoadPackage, which no registry serves here: the
 * interface a module's entry class (named in assets/xposed_init) implements.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
