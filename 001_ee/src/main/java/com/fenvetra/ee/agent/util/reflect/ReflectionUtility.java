/*
 * Looks up classes, methods, fields and annotations by name on application objects, and calls
 * methods and reads fields through reflection. Method and field lookups walk up from the object's
 * class through its superclass chain. When such a lookup fails, its key (for example
 * "com.x.Foo#bar[class java.lang.String]" or "com.x.Foo.count") goes into a process-wide set,
 * which checkNotFailedBefore consults first. A key is never removed, so every later lookup with
 * that key fails at once with isCached() true, without touching reflection. Exceptions thrown by
 * the invoked method itself are not recorded.
 */
package com.fenvetra.ee.agent.util.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective access to application objects. Every failure is a ReflectionException; a lookup that
 * failed once is remembered, and fails again at once as a cached failure.
 */
public class ReflectionUtility
{
    /**
     * Class.forName cannot resolve primitive type names, so these nine are mapped by their
     * getName(), such as "int" or "void".
     */
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
    static {
        for (Class<?> c : new Class<?>[] {boolean.class, byte.class, char.class, short.class, int.class, long.class,
                float.class, double.class, void.class}) {
            PRIMITIVES.put(c.getName(), c);
        }
    }

    private static final Set<String> failedLookups = ConcurrentHashMap.newKeySet();

    /**
     * Like Class.forName, and also for primitive names ("int") and array names ("int[]",
     * "java.lang.String[][]").
     */
    public static Class<?> classForName(String name, boolean initialize, ClassLoader loader) throws ClassNotFoundException {
        // Each trailing "[]" peels off one array level: "java.lang.String[][]" recurses to
        // "java.lang.String[]" and then to "java.lang.String". Each return wraps the component in
        // one array class by making an empty array of it.
        if (name.endsWith("[]")) {
            Class<?> component = classForName(name.substring(0, name.length() - 2), initialize, loader);
            return java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        Class<?> primitive = PRIMITIVES.get(name);
        return primitive != null ? primitive : Class.forName(name, initialize, loader);
    }

    /**
     * @return the method with these exact parameter types, declared by the class or a superclass
     */
    public static Method getMethodFromClass(Class<?> clazz, String name, Class<?>[] paramTypes) throws ReflectionException {
        // The key spells out the exact parameter list, so overloads of one name are cached
        // separately; with no parameters the key ends in "[]".
        String key = clazz.getName() + "#" + name + Arrays.toString(paramTypes);
        checkNotFailedBefore(key);
        // Only the superclass chain is searched, starting at the most derived class. The first
        // declaration found wins, so an override hides the superclass method, and interface
        // methods are not looked at.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, paramTypes);
                // Needed so that private, protected and package-private methods can be invoked as
                // well.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (RuntimeException e) {
                throw failed(key, e);
            }
        }
        // Reached when no class up to Object declares the method; this failure is recorded too.
        throw failed(key, new NoSuchMethodException(key));
    }

    /**
     * @return the name of the first annotation of annotationNames on the method, or on the same
     *         method of a superclass or interface; null when none is applied
     */
    public static String getAppliedAnnotationForJaxRsMethodWithDeepSearch(Method method, Set<String> annotationNames) throws ReflectionException {
        try {
            // The search starts at the declaring class, so subclasses that override the method are
            // not examined.
            return findAnnotation(method.getDeclaringClass(), method, annotationNames);
        } catch (RuntimeException e) {
            // Not cached: annotation reads keep no failure record.
            throw new ReflectionException("Unable to read the annotations of " + method, e, false);
        }
    }

    /**
     * Depth-first search. First the class's own method with the same name and parameter types is
     * checked, looking only at annotations written directly on it, in declaration order. Next
     * comes the whole superclass branch, including the superclasses' interfaces. Only if that
     * finds nothing are the class's own interfaces tried, in declaration order. A null class
     * (above Object, or an interface's superclass) ends a branch with null.
     */
    private static String findAnnotation(Class<?> clazz, Method method, Set<String> annotationNames) {
        if (clazz == null) {
            return null;
        }
        try {
            Method declared = clazz.getDeclaredMethod(method.getName(), method.getParameterTypes());
            for (Annotation annotation : declared.getDeclaredAnnotations()) {
                if (annotationNames.contains(annotation.annotationType().getName())) {
                    return annotation.annotationType().getName();
                }
            }
        } catch (NoSuchMethodException e) {
            // not declared here
        }
        String found = findAnnotation(clazz.getSuperclass(), method, annotationNames);
        for (Class<?> iface : clazz.getInterfaces()) {
            if (found == null) {
                found = findAnnotation(iface, method, annotationNames);
            }
        }
        return found;
    }

    /**
     * @return true when the class, a superclass or any of their interfaces is the named interface
     */
    public static boolean declaresInterfaceRecursively(Class<?> clazz, String interfaceName) {
        // The class itself counts when it is the named interface. Its interfaces and their
        // superinterfaces are tried before its superclass, and an interface's null superclass ends
        // that branch.
        if (clazz == null) {
            return false;
        }
        if (clazz.isInterface() && clazz.getName().equals(interfaceName)) {
            return true;
        }
        for (Class<?> iface : clazz.getInterfaces()) {
            if (declaresInterfaceRecursively(iface, interfaceName)) {
                return true;
            }
        }
        return declaresInterfaceRecursively(clazz.getSuperclass(), interfaceName);
    }

    public static Object invokeMethod(Object target, String methodName) throws ReflectionException {
        // The empty parameter list matches only a method without parameters.
        return invokeMethod(target, methodName, new Class[0], new Object[0]);
    }

    public static Object invokeMethod(Object target, String methodName, Class[] paramTypes, Object[] args) throws ReflectionException {
        // A null target is refused before any lookup, so nothing is cached for it.
        if (target == null) {
            throw new ReflectionException("Cannot invoke " + methodName + " on null", null, false);
        }
        // Lookup failures propagate as they are, whether cached or newly recorded; the call
        // failures handled below leave the cache untouched.
        Method method = getMethodFromClass(target.getClass(), methodName, paramTypes);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // The invoked method's own exception is unwrapped, so callers see it as the cause.
            throw new ReflectionException("Invoking " + methodName + " failed", e.getCause(), false);
        } catch (Exception e) {
            // Covers wrong argument counts or types (IllegalArgumentException) and access failures
            // of the call.
            throw new ReflectionException("Unable to invoke " + methodName, e, false);
        }
    }

    /**
     * @return the value of the field, declared by the target's class or a superclass
     */
    public static Object getField(Object target, String fieldName) throws ReflectionException {
        if (target == null) {
            throw new ReflectionException("Cannot read " + fieldName + " of null", null, false);
        }
        // Keyed by the runtime class, so the same field name on two classes is tracked separately.
        String key = target.getClass().getName() + "." + fieldName;
        checkNotFailedBefore(key);
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                // Primitive field values come back boxed.
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                // Access failures, including those from setAccessible, are recorded just like a
                // missing field.
                throw failed(key, e);
            }
        }
        throw failed(key, new NoSuchFieldException(key));
    }

    private static void checkNotFailedBefore(String key) throws ReflectionException {
        if (failedLookups.contains(key)) {
            // No cause is attached; isCached() being true lets callers log only the first failure.
            throw new ReflectionException("Lookup of " + key + " failed before", null, true);
        }
    }

    private static ReflectionException failed(String key, Exception cause) {
        // The record lasts for the life of the class. The exception returned here reports cached
        // as false, so only this first failure looks new to callers.
        failedLookups.add(key);
        return new ReflectionException("Lookup of " + key + " failed", cause, false);
    }
}
