package com.fenvetra.ee.agent.appagent.services.bciengine.log;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * The trace of the classes named through the info provider's traceFor.
 */
public class BCTLoggerUtil
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.BCT");

    public static void println(String line)
    {
        logger.info(line);
    }
}
