/*
 * Finds and invokes a hidden activity-registration method of the in-app messaging SDK by
 * reflection. getOrFindRegisterMethod scans the candidate classes in order for registerActivity or
 * registerCurrentActivity taking an Activity, and caches the first hit. tryInvokeRegister then
 * calls that method statically, or on a singleton from tryGetSingletonInstance. Every failure path
 * returns false instead of throwing.
 */
package net.dradalio.casino;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PtwMoEngageInAppReflector {

    private static final String TAG = "PtwMoEngageInAppReflector";

    /**
     * Scanned in order and the first class that loads and declares a match wins. Within each
     * class, registerActivity is tried before registerCurrentActivity.
     */
    private static final String[] CANDIDATE_CLASS_NAMES = new String[] {
            "com.moengage.inapp.internal.InAppModuleManager",
            "com.moengage.inapp.internal.manager.InAppModuleManager",
            "com.moengage.inapp.internal.InAppManager",
            "com.moengage.inapp.internal.manager.InAppManager"
    };

    /**
     * Only a successful lookup is cached, so when nothing is found the four class scans repeat on
     * every call. sDidLogNoMethod only keeps the warning to a single log line.
     */
    private static volatile Method sRegisterActivityMethod;
    private static volatile boolean sDidLogNoMethod;

    private PtwMoEngageInAppReflector() {}

    public static boolean tryInvokeRegister(Activity activity) {
        if (activity == null) {
            return false;
        }

        try {
            Method method = getOrFindRegisterMethod();
            if (method == null) {
                if (!sDidLogNoMethod) {
                    sDidLogNoMethod = true;
                    Log.w(TAG, "tryInvokeRegister: no registerActivity(Activity) found in any candidate");
                }
                return false;
            }

            if (Modifier.isStatic(method.getModifiers())) {
                method.invoke(null, activity);
            } else {
                // An instance method is usable only if the declaring class exposes a singleton.
                // Otherwise the call is skipped and false is returned.
                Object instance = tryGetSingletonInstance(method.getDeclaringClass());
                if (instance == null) {
                    return false;
                }
                method.invoke(instance, activity);
            }

            Log.d(TAG, "tryInvokeRegister: invoked " + method.getDeclaringClass().getName() + "." + method.getName());
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "tryInvokeRegister: invoke failed: " + t);
            return false;
        }
    }

    private static Method getOrFindRegisterMethod() {
        Method cached = sRegisterActivityMethod;
        if (cached != null) {
            return cached;
        }

        for (String className : CANDIDATE_CLASS_NAMES) {
            try {
                Class<?> clazz = Class.forName(className);
                Method method = null;
                try {
                    // getDeclaredMethod searches only this class, so a method inherited from a
                    // superclass is not found.
                    method = clazz.getDeclaredMethod("registerActivity", Activity.class);
                } catch (Throwable ignored) {}
                if (method == null) {
                    try {
                        method = clazz.getDeclaredMethod("registerCurrentActivity", Activity.class);
                    } catch (Throwable ignored) {}
                }

                if (method != null) {
                    // Needed because the target may be private or package-private.
                    method.setAccessible(true);
                    sRegisterActivityMethod = method;
                    Log.i(TAG, "REGISTER METHOD FOUND: " + className + "." + method.getName() + "(Activity)");
                    return method;
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Tries a static getInstance() first, then a static INSTANCE field (the form Kotlin objects
     * use). If getInstance exists but returns null, that null is returned without checking the
     * field.
     */
    private static Object tryGetSingletonInstance(Class<?> clazz) {
        try {
            Method getInstance = clazz.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            return getInstance.invoke(null);
        } catch (Throwable ignored) {}
        try {
            Field instanceField = clazz.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            return instanceField.get(null);
        } catch (Throwable ignored) {}
        return null;
    }
}
