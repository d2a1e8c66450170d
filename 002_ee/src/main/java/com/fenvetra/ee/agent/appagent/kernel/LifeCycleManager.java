package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentServiceNames;
import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.AgentDiagnosticsService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.agent.configuration.impl.AgentConfigManager;
import com.fenvetra.ee.agent.configuration.impl.AgentConfigurationChannel;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the agent's object graph by hand (constructor calls in dependency order), starts its
 * services and serves them to the boot classes. getInjector() returns the instance built last.
 */
public class LifeCycleManager implements ILifeCycleManager, IBootServiceProvider
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LifeCycleManager");

    private static volatile LifeCycleManager injector;

    private final AgentConfigManager configManager;

    private final AgentDiagnosticsService agentDiagnosticsService;

    private final DynamicRulesManager dynamicRulesManager;

    private final Map<String, Service> services = new ConcurrentHashMap<String, Service>();

    private final AgentDebugEventSender debugEventSender = new AgentDebugEventSender();

    private volatile boolean inPreMain = true;

    LifeCycleManager(Instrumentation instrumentation, AgentProperties agentProperties, AgentInstallManager installManager) {
        AgentSchedulerManager schedulerManager = new AgentSchedulerManager();
        configManager = new AgentConfigManager(agentProperties, new AgentConfigurationChannel(agentProperties));
        agentDiagnosticsService = new AgentDiagnosticsService(schedulerManager, configManager);
        dynamicRulesManager = new DynamicRulesManager(installManager);
        injector = this;
    }

    public static LifeCycleManager getInjector() {
        return injector;
    }

    /**
     * Starts the configuration (the node registers with the controller), then the services,
     * then loads the dynamic rules.
     */
    void start() {
        configManager.initialize(this);
        agentDiagnosticsService.start();
        started(AgentServiceNames.AGENT_DIAGNOSTIC_SERVICE, agentDiagnosticsService);
        dynamicRulesManager.loadRules();
        inPreMain = false;
    }

    private void started(String name, Service service) {
        services.put(name, service);
        logger.info("Started service " + name);
    }

    public DynamicRulesManager getDynamicRulesManager() {
        return dynamicRulesManager;
    }

    /**
     * No transaction monitor runs yet.
     */
    public ITransactionMonitorBase getTransactionMonitor() {
        return null;
    }

    public Service getServiceForName(String name) {
        return services.get(name);
    }

    public boolean isInPreMain() {
        return inPreMain;
    }

    /**
     * The agent is started from the premain, as the JVM starts.
     */
    public boolean isRunningAtJVMInit() {
        return true;
    }

    public boolean agentDebugEventSenderHasLogListeners() {
        return debugEventSender.hasLogListeners();
    }

    public AgentDebugEventSender getDebugEventSender() {
        return debugEventSender;
    }
}
