package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi;

import com.fenvetra.ee.agent.util.log4j.ADLevel;

/**
 * Takes the warnings and errors that carry a throwable.
 */
public interface IAgentErrorHandler
{
    void safeHandleError(Object message, Throwable e, ADLevel level);

    /**
     * True while this thread is already inside safeHandleError; the logger then writes directly.
     */
    boolean safeIsHandleErrorAlreadyCalled();
}
