/*
 * Maps an ADLevel to the log4j Level of the same name.
 */
package com.fenvetra.ee.agent.util.log4j;

import org.apache.log4j.Level;

public class ADLevelUtil
{
    public static Level toLog4JLevel(ADLevel level) {
        return Level.toLevel(level.name());
    }
}
