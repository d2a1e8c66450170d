package com.fenvetra.ee.util.system;

public class SystemUtils
{
    /**
     * @return the system property, or null when it is not set or cannot be read
     */
    public static String getProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (SecurityException e) {
            return null;
        }
    }
}
