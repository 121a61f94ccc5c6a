/*
 * Xposed load-package entry that ignores every package except the host. In the host it first sets
 * up the test runner and then installs the auto-quality hook.
 */
package io.github.dalsanor.douyuplus;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.dalsanor.douyuplus.hooks.AutoQualityHook;

/**
 * 模块入口 (assets/xposed_init)：仅在斗鱼宿主进程中安装测试运行器与自动画质 Hook
 */
public class MainHook implements IXposedHookLoadPackage {
    private static final String HOST_PACKAGE = "air.tv.douyu.android";

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        if (!HOST_PACKAGE.equals(lpparam.packageName)) {
            return;
        }
        TestRunner.init(lpparam);
        AutoQualityHook.hook(lpparam);
    }
}
