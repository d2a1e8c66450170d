package com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Thrown when the JVM refuses to retransform classes.
 */
public class UnableToRetransformException extends Exception
{
    public UnableToRetransformException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Logs this failure as an error of the given context.
     */
    public void sendError(IADLogger logger, String context)
    {
        logger.error(context + ": " + getMessage(), this);
    }
}
