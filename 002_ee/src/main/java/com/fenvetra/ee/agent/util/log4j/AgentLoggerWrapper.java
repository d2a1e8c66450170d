/*
 * Wraps an IADLogger by delegation and adds the same listener forwarding and error-handler routing
 * as AgentLogger. Unlike AgentLogger, each method logs first and sends the listener event
 * afterwards. String overloads write straight to baseLogger. Warn and error with a throwable go to
 * the agent error handler until it reports it has already been called, and from then on are logged
 * normally. A no-op handler replaces one that could not be created.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.ErrorHandlerFactory;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.IAgentErrorHandler;
import com.fenvetra.ee.agent.util.io.Console;

public class AgentLoggerWrapper extends ADLoggerWrapper implements IAgentLogger
{


    /**
     * Drops messages and never reports being called, so with it warn and error with a throwable
     * only reach listeners.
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
     * Looked up once at class initialisation and shared by all wrappers.
     */
    private static final IJavaAgentBootExtension javaAgentBootExtension;
    static {
        javaAgentBootExtension = JavaAgentBootExtension.getInstance();
    }

    public AgentLoggerWrapper(IADLogger baseLogger) {
        super(baseLogger);

        try {
            // The wrapper passes itself to the factory, and a creation failure is printed to the
            // console rather than logged.
            errorHandler = ErrorHandlerFactory.createAgentErrorHandler(this);
        } catch (Exception e) {
            e.printStackTrace(Console.out());
        }

        if (errorHandler == null) {
            errorHandler = new FakeErrorHandler();
        }
    }


    @Override
    public void error(Object msg, Throwable throwable) {

        // Once the handler reports it was already called, the error goes through log at ERROR.
        // Before that, only the handler receives it. The listener event is sent in both cases.
        if (errorHandler.safeIsHandleErrorAlreadyCalled()) {
            this.log(ADLevel.ERROR, msg, throwable);
        } else {
            errorHandler.safeHandleError(msg, throwable, ADLevel.ERROR);
        }

        sendIfLogListenersPresent("error", msg, throwable);
    }

    @Override
    public void error(String msg, Throwable throwable) {
        // The cast selects the Object overload, so String and Object calls share one path; without
        // it this method would call itself.
        this.error((Object)msg, throwable);
    }

    @Override
    public void warn(Object msg, Throwable throwable) {

        if (errorHandler.safeIsHandleErrorAlreadyCalled()) {
            // After the handler's first call, the base class's warn does the logging.
            super.warn(msg, throwable);
        } else {
            errorHandler.safeHandleError(msg, throwable, ADLevel.WARN);
        }

        sendIfLogListenersPresent("warn", msg, throwable);
    }

    @Override
    public void warn(String msg, Throwable throwable) {
        // Casts to reach the Object overload above, the same way error does.
        this.warn((Object)msg, throwable);
    }

    @Override
    public void debug(String msg) {
        // Writes to the wrapped logger directly, bypassing the error handler; the event is sent
        // afterwards.
        baseLogger.debug(msg);
        sendIfLogListenersPresent("debug", msg, null);
    }

    @Override
    public void debug(String msg, Throwable throwable) {
        baseLogger.debug(msg, throwable);
        sendIfLogListenersPresent("debug", msg, throwable);
    }

    @Override
    public void fatal(String msg) {
        baseLogger.fatal(msg);
        sendIfLogListenersPresent("fatal", msg, null);
    }

    @Override
    public void fatal(String msg, Throwable throwable) {
        baseLogger.fatal(msg, throwable);
        sendIfLogListenersPresent("fatal", msg, throwable);
    }

    @Override
    public void info(String msg) {
        baseLogger.info(msg);
        sendIfLogListenersPresent("info", msg, null);
    }

    @Override
    public void info(String msg, Throwable throwable) {
        baseLogger.info(msg, throwable);
        sendIfLogListenersPresent("info", msg, throwable);
    }

    public void error(String msg) {
        // Plain errors without a throwable skip the error handler and go straight to the wrapped
        // logger.
        baseLogger.error(msg);
        sendIfLogListenersPresent("error", msg, null);
    }

    @Override
    public void warn(String msg) {
        baseLogger.warn(msg);
        sendIfLogListenersPresent("warn", msg, null);
    }

    private void sendIfLogListenersPresent(String type, Object msg, Throwable throwable) {
        // Same guarded send as AgentLogger: nothing happens until a boot provider exists and
        // reports log listeners.
        if (javaAgentBootExtension != null) {
            IBootServiceProvider bootServiceProvider = javaAgentBootExtension.getBootServiceProvider();
            if (bootServiceProvider != null && bootServiceProvider.agentDebugEventSenderHasLogListeners()) {
                bootServiceProvider.getDebugEventSender().sendLogEvent(type, msg, throwable);
            }
        }
    }
}
