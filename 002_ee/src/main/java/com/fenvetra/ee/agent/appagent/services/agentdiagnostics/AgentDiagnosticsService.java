/*
 * Installs itself as the bounds monitor when constructed, so enforcers call registerCollection
 * from then on; it schedules the map tracker only once start runs. Each limit is read from the
 * node property at the moment of registration. An enforcer that names no property, or whose
 * property is unset or not an integer, keeps the limit it had.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.memory.ADConcurrentHashMapTracker;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.IBoundsMonitor;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;

import java.util.concurrent.TimeUnit;

/**
 * The agent's self-diagnostics: schedules the map tracker, and as the bounds monitor gives each
 * bounded collection created from then on the limit set by the node property its enforcer names.
 */
public class AgentDiagnosticsService implements IAgentService, IBoundsMonitor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.diagnostics.AgentDiagnosticsService");

    private final IAgentSchedulerManager schedulerManager;

    private final IConfigManager configManager;

    public AgentDiagnosticsService(IAgentSchedulerManager schedulerManager, IConfigManager configManager) {
        this.schedulerManager = schedulerManager;
        this.configManager = configManager;
        // Set after both fields, so a registerCollection callback finds the config manager
        // assigned.
        SharedBoundsEnforcer.setBoundsMonitor(this);
    }

    public void start() {
        // When the tracker's default flag is off, start schedules nothing.
        if (ADConcurrentHashMapTracker.DEFAULT_ENABLED) {
            int interval = ADConcurrentHashMapTracker.SCHEDULE_INTERVAL_SEC;
            // First run one interval after start, then one every interval.
            schedulerManager.scheduleAtFixedRate(new ADConcurrentHashMapTracker(), interval, interval, TimeUnit.SECONDS);
        }
    }

    public void registerCollection(SharedBoundsEnforcer enforcer) {
        String propertyName = enforcer.getBoundsPropertyName();
        String limit = propertyName != null ? configManager.getNodeProperty(propertyName) : null;
        if (limit != null) {
            try {
                // Whitespace around the number is trimmed, so " 500 " sets a limit of 500.
                enforcer.setNewLimit(Integer.parseInt(limit.trim()));
            } catch (NumberFormatException e) {
                // For a value such as "abc" or "1.5", the limit stays as it was.
                logger.warn("Node property " + propertyName + " is not a collection limit: " + limit);
            }
        }
    }
}
