package com.norvivel.mdm.android.client.ui;

import java.lang.reflect.Method;

/**
 * Calls methods the SDK hides (e.g. DevicePolicyManager.getSubscriptionIds) by name. Any failure
 * of the reflective call is reported as ReflectionIsTemporaryException, for the caller to fall
 * back.
 */
public class ReflectionUtil {

    public static class ReflectionIsTemporaryException extends Exception {
        public ReflectionIsTemporaryException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Invokes the first method of the target's class (public or declared, walking up the
     * superclasses) with that name and number of parameters.
     */
    public static Object invoke(Object target, String method, Object... args)
            throws ReflectionIsTemporaryException {
        try {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
                }
            }
        } catch (Throwable t) {
            throw new ReflectionIsTemporaryException(method + ": " + t, t);
        }
        throw new ReflectionIsTemporaryException(method + ": no such method", null);
    }
}
