/*
 * Stand-in for the Xposed framework's XposedHelpers, which no registry serves here: class lookup
 * on a given loader, hooking by name and parameter types, and reflective calls and field access
 * that search the class and its superclasses. Failures surface as the framework's errors do.
 */
package de.robv.android.xposed;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {}

    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            // A class that cannot be found raises NoClassDefFoundError in this stub, where Xposed
            // throws its own XposedHelpers.ClassNotFoundError, which findClassIfExists then turns
            // into null.
            throw (NoClassDefFoundError) new NoClassDefFoundError(className).initCause(e);
        }
    }

    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            return findClass(className, classLoader);
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

    /** The last argument is the callback; the ones before it are the parameter types. */
    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... typesAndCallback) {
        // Only Class objects are taken as parameter types here, so a type given as a class-name
        // string fails the cast, which Xposed resolves through findClass; nor is the Unhook handle
        // that Xposed returns given back.
        Class<?>[] types = new Class<?>[typesAndCallback.length - 1];
        for (int i = 0; i < types.length; i++) {
            types[i] = (Class<?>) typesAndCallback[i];
        }
        try {
            clazz.getDeclaredMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(types));
        }
        XposedBridge.hookMethod(clazz, methodName, (XC_MethodHook) typesAndCallback[types.length]);
    }

    /**
     * Xposed's callMethod picks the closest overload among those whose parameters fit the
     * arguments; this stub takes the first fitting one it meets, walking from the class up through
     * its superclasses.
     */
    public static Object callMethod(Object obj, String methodName, Object... args) {
        return invoke(obj.getClass(), obj, methodName, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        return invoke(clazz, null, methodName, args);
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setObjectField(Object obj, String fieldName, Object value) {
        try {
            findField(obj.getClass(), fieldName).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getIntField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).getInt(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static boolean getBooleanField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).getBoolean(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setBooleanField(Object obj, String fieldName, boolean value) {
        try {
            findField(obj.getClass(), fieldName).setBoolean(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static Object getStaticObjectField(Class<?> clazz, String fieldName) {
        try {
            return findField(clazz, fieldName).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    private static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
    }

    /** Takes the first method of that name, static or not as asked, whose parameters accept args. */
    private static Object invoke(Class<?> clazz, Object obj, String methodName, Object[] args) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) == (obj == null)
                        && accepts(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(obj, args);
                    } catch (InvocationTargetException e) {
                        // The called method's own exception is rethrown unwrapped here, while
                        // Xposed wraps it in XposedHelpers.InvocationTargetError.
                        XposedHelpers.<RuntimeException>sneakyThrow(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalAccessError(e.getMessage());
                    }
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (args[i] == null) {
                if (type.isPrimitive()) return false;
            } else if (type.isPrimitive()) {
                if (!MethodType.methodType(type).wrap().returnType().isInstance(args[i])) return false;
            } else if (!type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
