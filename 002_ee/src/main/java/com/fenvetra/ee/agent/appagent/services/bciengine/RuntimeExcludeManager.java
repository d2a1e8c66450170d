/*
 * Decides which classes are skipped at runtime: annotations, enums, primitives, and names that
 * match a fixed set of string patterns. It also recognises lambda classes by the "$$Lambda$"
 * substring in their names. The patterns are built once in a static initializer and are only read
 * afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class RuntimeExcludeManager {
    private static Set<StringMatchBoot> classExcludes;

    static final String LAMBDA_BRIDGE_CLASS_PATTERN = "$$Lambda$";

    static {
        classExcludes = new HashSet<StringMatchBoot>();
        // Array class names
        classExcludes.add(new StringMatchBoot(StringMatchBootType.STARTSWITH, "["));
        // Lambda class names
        classExcludes.add(new StringMatchBoot(StringMatchBootType.CONTAINS, LAMBDA_BRIDGE_CLASS_PATTERN));
    }

    /**
     * Needs both the synthetic flag and the name pattern; a null class gives false.
     */
    public static boolean isLambdaClass(Class clazz) {
        return (clazz != null && clazz.isSynthetic() && looksLikeLambdaClassName(clazz.getName()));
    }

    /**
     * Passing a null name throws NullPointerException from String.contains.
     */
    public static boolean looksLikeLambdaClassName(String className) {
        return className.contains(LAMBDA_BRIDGE_CLASS_PATTERN);
    }

    /**
     * Example: "[Ljava.lang.String;" starts with "[" and is excluded, and a name containing
     * "$$Lambda$" is excluded too. A null class throws NullPointerException on the first check.
     */
    public static boolean excludeClass(Class clazz) {
        // Annotations, enums and primitives are always excluded
        if (clazz.isAnnotation() ||
            clazz.isEnum() ||
            clazz.isPrimitive()) {
            return true;
        } else if (isExplicitlyExcluded(clazz.getName())) {
            // Names matching one of the exclude patterns, such as arrays and lambdas
            return true;
        } else {
            return false;
        }
    }

    /**
     * Linear scan that stops at the first pattern that matches; an empty name matches neither
     * pattern.
     */
    private static boolean isExplicitlyExcluded(String className) {
        for (StringMatchBoot pattern : classExcludes) {
            if (pattern.matchString(className)) {
                return true;
            }
        }

        return false;
    }
}
