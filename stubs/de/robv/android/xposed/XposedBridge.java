/*
 * Stand-in for the Xposed framework's hook registry, which no registry serves here. Hooks are kept
 * per class and method name; a stand-in host method hands its body to dispatch, which runs the
 * before callbacks in order, the original unless one of them set a result or throwable, then the
 * after callbacks in reverse, as the framework does on a device.
 */
package de.robv.android.xposed;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<String, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {}

    /** The body of a hooked method, called with the arguments as the before callbacks left them. */
    public interface Original {
        Object call(Object[] args) throws Throwable;
    }

    static void hookMethod(Class<?> cls, String name, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(cls.getName() + "#" + name, k -> new CopyOnWriteArrayList<>()).add(callback);
    }

    public static Object dispatch(Object thisObject, String name, Original original, Object... args) {
        List<XC_MethodHook> hooks = HOOKS.get(thisObject.getClass().getName() + "#" + name);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args;
        int ran = 0;
        if (hooks != null) {
            for (XC_MethodHook hook : hooks) {
                ran++;
                try {
                    hook.beforeHookedMethod(param);
                } catch (Throwable t) {
                    Log.e("Xposed", "before hook of " + name + " threw", t);
                }
                if (param.returnEarly) break;
            }
        }
        if (!param.returnEarly) {
            try {
                param.setResult(original.call(param.args));
            } catch (Throwable t) {
                param.setThrowable(t);
            }
        }
        for (int i = ran - 1; i >= 0; i--) {
            try {
                hooks.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                Log.e("Xposed", "after hook of " + name + " threw", t);
            }
        }
        if (param.getThrowable() != null) {
            XposedHelpers.<RuntimeException>sneakyThrow(param.getThrowable());
        }
        return param.getResult();
    }
}
