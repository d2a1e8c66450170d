/*
 * A log4j Logger subclass that, for each overridden call, first sends the message as a log event
 * to the boot service provider's debug event sender when log listeners exist, then logs. Warn and
 * error calls that carry a throwable are handed to an agent error handler until that handler
 * reports it has already been called. After that point they are logged through log4j directly. If
 * the factory throws or returns null, a handler that drops messages is used instead.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.ErrorHandlerFactory;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.IAgentErrorHandler;
import com.fenvetra.ee.agent.util.io.Console;
import org.apache.log4j.Logger;

@Deprecated
public class AgentLogger extends Logger implements IAgentLogger
{


    /**
     * Drops every message and never reports being called. With it in place, warn and error with a
     * throwable reach only the listeners and are not logged through log4j.
     */
    private static class FakeErrorHandler implements IAgentErrorHandler
    {

        FakeErrorHandler() {
        }

        public void safeHandleError(Object message, Throwable e, ADLevel level) {

        }


        public boolean safeIsHandleErrorAlreadyCalled() {
            return false;
        }
    }

	private IAgentErrorHandler errorHandler;
    /**
     * Resolved once when the class initialises and shared by every instance.
     */
    private static final IJavaAgentBootExtension javaAgentBootExtension;
    static {
        javaAgentBootExtension = JavaAgentBootExtension.getInstance();
    }

    public AgentLogger(String name) {
        super(name);

        try {
            // Passes this before construction finishes. A failure is printed to the console,
            // because this logger is not yet ready to log it.
            errorHandler = ErrorHandlerFactory.createAgentErrorHandler(this);
        } catch (Exception e) {
            e.printStackTrace(Console.out());
        }

        if (errorHandler == null) {
            errorHandler = new FakeErrorHandler();
        }
    }


    @Override
    public void debug(Object msg, Throwable throwable) {
        sendIfLogListenersPresent("debug", msg, throwable);
        super.debug(msg, throwable);
    }

    @Override
    public void info(Object msg) {
        sendIfLogListenersPresent("info", msg, null);
        super.info(msg);
    }

    @Override
    public void info(Object msg, Throwable throwable) {
        sendIfLogListenersPresent("info", msg, throwable);
        super.info(msg, throwable);
    }

    public void error(Object msg) {
        sendIfLogListenersPresent("error", msg, null);
        super.error(msg);
    }

    @Override
    public void fatal(Object msg) {
        sendIfLogListenersPresent("fatal", msg, null);
        super.fatal(msg);
    }

    @Override
    public void fatal(Object msg, Throwable throwable) {
        sendIfLogListenersPresent("fatal", msg, throwable);
        super.fatal(msg, throwable);
    }

    public void warn(Object msg) {
        sendIfLogListenersPresent("warn", msg, null);
        super.warn(msg);
    }

    public void warn(Object msg, Throwable throwable) {

        sendIfLogListenersPresent("warn", msg, throwable);
        // Until the handler says it was already called, the message goes only to the handler.
        // Afterwards it is logged at WARN through log4j.
        if (errorHandler.safeIsHandleErrorAlreadyCalled()) {
            super.warn(msg, throwable);
        } else {
            errorHandler.safeHandleError(msg, throwable, ADLevel.WARN);
        }
    }

    @Override
    public void error(Object msg, Throwable throwable) {

        sendIfLogListenersPresent("error", msg, throwable);
        if (errorHandler.safeIsHandleErrorAlreadyCalled()) {
            // Goes through log(ADLevel, ...) below, which converts the agent level to a log4j
            // level.
            this.log(ADLevel.ERROR, msg, throwable);
        } else {
            errorHandler.safeHandleError(msg, throwable, ADLevel.ERROR);
        }
    }

    /**
     * Each step is null-checked, and an event is sent only when the provider reports listeners, so
     * logging works before the boot provider exists.
     */
    private void sendIfLogListenersPresent(String type, Object msg, Throwable throwable) {
        if (javaAgentBootExtension != null) {
            IBootServiceProvider bootServiceProvider = javaAgentBootExtension.getBootServiceProvider();
            if (bootServiceProvider != null && bootServiceProvider.agentDebugEventSenderHasLogListeners()) {
                bootServiceProvider.getDebugEventSender().sendLogEvent(type, msg, throwable);
            }
        }
    }

    @Override
    public void log(ADLevel level, Object message, Throwable throwable) {
        // Converts the agent level with ADLevelUtil before calling log4j.
        super.log(ADLevelUtil.toLog4JLevel(level), message, throwable);
    }
}
