/*
 * Gives the class's name, or the text "null" for a null class.
 */
package com.fenvetra.ee.util.reflect;

public class ReflectionUtilityCommon
{
    public static String getName(Class<?> c) {
        return c == null ? "null" : c.getName();
    }
}
