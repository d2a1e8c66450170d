/*
 * Attaches a capturing appender to a named log4j logger and takes the agent logger of the same
 * name, which must be an AgentLoggerWrapper. One test checks that warn, error and parameterised
 * debug calls with a throwable each produce exactly one event; the other installs a boot service
 * provider whose debug event sender has a log listener and checks that the listener hears messages
 * logged after that. The provider is cleared after each test.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AgentLoggerWrapperTest
{
    /**
     * Shared by every appender this test instance attaches.
     */
    private final List<LoggingEvent> events = new ArrayList<LoggingEvent>();

    private IADLogger loggerCapturedAs(String name) {
        Logger.getLogger(name).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                events.add(event);
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        // DEBUG keeps debugParams from being filtered out.
        Logger.getLogger(name).setLevel(Level.DEBUG);
        return ADLoggerFactory.getLogger(name);
    }

    @AfterEach
    void removeProvider() {
        // The provider is global to the boot extension, so leaving it set would reach other tests.
        JavaAgentBootExtension.getInstance().setBootServiceProvider(null);
    }

    @Test
    void warningsAndErrorsWithAThrowableAreWrittenOnceThroughTheErrorHandler() {
        IADLogger logger = loggerCapturedAs("com.fenvetra.test.handler");
        assertTrue(logger instanceof AgentLoggerWrapper);
        Exception failure = new IllegalStateException("boom");

        logger.warn("warned", failure);
        logger.error("failed", failure);
        // "{} of {} done" with 1 and 2 renders "1 of 2 done"; the trailing exception is attached
        // to the event as its throwable.
        logger.debugParams("{} of {} done", 1, 2, failure);

        // Three calls give three events, so nothing is logged twice.
        assertEquals(3, events.size());
        assertEquals(Level.WARN, events.get(0).getLevel());
        assertSame(failure, events.get(0).getThrowableInformation().getThrowable());
        assertEquals(Level.ERROR, events.get(1).getLevel());
        assertEquals("failed", events.get(1).getMessage());
        assertEquals("1 of 2 done", events.get(2).getMessage());
        assertSame(failure, events.get(2).getThrowableInformation().getThrowable());
    }

    @Test
    void logListenersOfTheBootServiceProviderAreTold() {
        IADLogger logger = loggerCapturedAs("com.fenvetra.test.listeners");
        // Logged before the provider exists, so the listener never hears it.
        logger.info("before");

        final AgentDebugEventSender sender = new AgentDebugEventSender();
        final List<String> told = new ArrayList<String>();
        sender.addLogListener((type, msg, throwable) -> told.add(type + ":" + msg));
        JavaAgentBootExtension.getInstance().setBootServiceProvider(new IBootServiceProvider() {
            public ITransactionMonitorBase getTransactionMonitor() {
                return null;
            }

            public Service getServiceForName(String name) {
                return null;
            }

            public boolean isInPreMain() {
                return false;
            }

            public boolean isRunningAtJVMInit() {
                return false;
            }

            // True once the listener is added above, so the logger passes messages to the sender.
            public boolean agentDebugEventSenderHasLogListeners() {
                return sender.hasLogListeners();
            }

            public AgentDebugEventSender getDebugEventSender() {
                return sender;
            }
        });
        logger.info("after");
        logger.error("failed", new RuntimeException());

        // Levels reach the listener in lower case as "info" and "error".
        assertEquals(List.of("info:after", "error:failed"), told);
        // The events are "before", "after" and "failed": listeners are told in addition to normal
        // appending, not instead.
        assertEquals(3, events.size());
    }
}
