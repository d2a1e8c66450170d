package com.fenvetra.ee.util.clock;

public class ClockUtils
{
    /**
     * @return the current time in milliseconds
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
