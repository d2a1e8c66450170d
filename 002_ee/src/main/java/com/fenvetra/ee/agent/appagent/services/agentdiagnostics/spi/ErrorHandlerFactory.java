/*
 * Builds error handlers that log through the given agent logger and set a thread-local flag for
 * the length of safeHandleError, so code reached from that log call can see that the thread is
 * already handling an error.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi;

import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.IAgentLogger;

public class ErrorHandlerFactory
{
    public static IAgentErrorHandler createAgentErrorHandler(final IAgentLogger logger) {
        return new IAgentErrorHandler() {
            private final ThreadLocal<Boolean> handling = new ThreadLocal<Boolean>();

            public void safeHandleError(Object message, Throwable e, ADLevel level) {
                // Anything the logger writes from inside this call goes straight to the log.
                handling.set(Boolean.TRUE);
                try {
                    logger.log(level, message, e);
                } finally {
                    // Removed rather than set to FALSE, because the check below treats any
                    // non-null value as handling in progress.
                    handling.remove();
                }
            }

            public boolean safeIsHandleErrorAlreadyCalled() {
                // Per thread: true only while that thread is inside safeHandleError.
                return handling.get() != null;
            }
        };
    }
}
