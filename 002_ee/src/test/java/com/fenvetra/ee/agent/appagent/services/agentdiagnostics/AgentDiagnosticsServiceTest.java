/*
 * Covers two parts of agent diagnostics: the map tracker logging its statistics on the schedule
 * the service starts, and a bounded map taking its size limit from a system property. Both tests
 * touch static state, namely the tracker's interval and SharedBoundsEnforcer's monitor, and put it
 * back afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.memory.ADConcurrentHashMapTracker;
import com.fenvetra.ee.agent.configuration.impl.AgentConfigManager;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class AgentDiagnosticsServiceTest
{
    private final AgentDiagnosticsService service = new AgentDiagnosticsService(new AgentSchedulerManager(),
            new AgentConfigManager(AgentProperties.create(null), null));

    @AfterEach
    void removeMonitor() {
        // Clears the static bounds monitor so that a monitor installed during one test does not
        // reach later tests.
        SharedBoundsEnforcer.setBoundsMonitor(null);
    }

    @Test
    void theMapTrackerLogsItsStatisticsOnSchedule() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<String>();
        // The appender only collects rendered messages. The list is copy-on-write because the
        // scheduler thread appends while the test thread reads.
        Logger.getLogger("com.fenvetra.diagnostics.ADConcurrentHashMapTracker").addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                messages.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        int interval = ADConcurrentHashMapTracker.SCHEDULE_INTERVAL_SEC;
        // The interval is a static field. It is shortened to one second for this run and restored
        // in finally.
        ADConcurrentHashMapTracker.SCHEDULE_INTERVAL_SEC = 1;
        try {
            service.start();
            // Waits at most 50 × 100 ms, five seconds in all, for eight messages.
            for (int i = 0; i < 50 && messages.size() < 8; i++) {
                Thread.sleep(100);
            }
        } finally {
            ADConcurrentHashMapTracker.SCHEDULE_INTERVAL_SEC = interval;
        }
        assertEquals("***** ADConcurrentHashMapTracker Stats *****", messages.get(0));
        // Index 4 equals the header, which fits two runs of four messages each.
        assertEquals(messages.get(0), messages.get(4), "a second run a second later");
    }

    @Test
    void aBoundedCollectionTakesTheLimitOfTheNodePropertyItsEnforcerNames() {
        System.setProperty("fenvetra.test-map-limit", "3");
        try {
            // With the property set to 3, the map is expected to hold at most 3 entries rather
            // than 500, and to keep the newest key, 9.
            BoundedConcurrentHashMap<Integer, Integer> map = new BoundedConcurrentHashMap<Integer, Integer>(500, "service", "test-map-limit");
            for (int i = 0; i < 10; i++) {
                map.put(i, i);
            }
            assertTrue(map.size() <= 3 && map.containsKey(9), map.toString());
        } finally {
            System.clearProperty("fenvetra.test-map-limit");
        }
    }
}
