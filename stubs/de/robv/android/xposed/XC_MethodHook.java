/*
 * Stand-in for the Xposed framework's XC_MethodHook: a callback that XposedBridge.dispatch runs
 * before and after a hooked method. setResult or setThrowable in beforeHookedMethod skips the
 * original, and changes to args reach it.
 */
package de.robv.android.xposed;

import java.util.HashMap;
import java.util.Map;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static final class MethodHookParam {
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        boolean returnEarly;
        private Map<String, Object> extra;

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            this.result = null;
            this.returnEarly = true;
        }

        public Object getObjectExtra(String key) {
            return extra == null ? null : extra.get(key);
        }

        public void setObjectExtra(String key, Object value) {
            if (extra == null) extra = new HashMap<>();
            extra.put(key, value);
        }
    }
}
