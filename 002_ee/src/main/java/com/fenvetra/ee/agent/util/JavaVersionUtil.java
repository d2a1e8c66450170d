/*
 * Reads the JVM's feature version once at class load and answers every version check from that
 * number.
 */
package com.fenvetra.ee.agent.util;

/**
 * The version of the running JVM.
 */
public class JavaVersionUtil
{
    /**
     * "1.8" becomes 8 by dropping the "1." prefix, and "17" parses as it is; a value that does not
     * parse makes class initialization fail.
     */
    private static final int FEATURE = feature(System.getProperty("java.specification.version"));

    static int feature(String specVersion) {
        // "1.8" before Java 9, "9", "11", "17" from then on
        return Integer.parseInt(specVersion.startsWith("1.") ? specVersion.substring(2) : specVersion);
    }

    public static boolean isJava8() {
        return FEATURE == 8;
    }

    public static boolean isJava9orHigher() {
        return FEATURE >= 9;
    }

    public static boolean isJava17orHigher() {
        return FEATURE >= 17;
    }
}
