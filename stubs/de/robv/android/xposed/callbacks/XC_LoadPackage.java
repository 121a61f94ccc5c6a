/*
 * Stand-in for the Xposed framework's XC_LoadPackage: only the parameter object the host hands to
 * handleLoadPackage, with the loaded package's name and class loader.
 */
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    public static class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
