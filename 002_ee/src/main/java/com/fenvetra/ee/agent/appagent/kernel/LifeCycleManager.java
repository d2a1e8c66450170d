/*
 * Builds every kernel object in the constructor, creating each one's dependencies before it, and
 * shares single instances across them. One configuration channel serves the config manager, ADD
 * registration and NetViz. One TransactionMonitor, ThreadLocalManager, AsyncPayloadContextMap and
 * SensitiveDataScrubber serve every interceptor that takes them. The constructor must run before
 * start(), which initializes the config manager, starts the services in the order they were put in
 * the map, loads the dynamic rules and only then clears inPreMain. The boot classes reach the
 * result through the IBootServiceProvider getters and the static getInjector.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.java9.Java9Module;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.AgentRESTRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentServiceNames;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.AgentDiagnosticsService;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplierFactory_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHttpClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPConnectionExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationChannelDebugHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RestRequestFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationSender;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRetryCoordinator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDSuccessfulPool;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11ClientReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsAnnotationEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsAsyncMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsCompletionInterceptor;
import com.fenvetra.ee.agent.commonservices.eventgeneration.AgentEventHandler;
import com.fenvetra.ee.agent.configuration.impl.AgentConfigManager;
import com.fenvetra.ee.agent.configuration.impl.AgentConfigurationChannel;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.container.ContainerIdExtractor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.service.netviz.NetVizConfigurationService;
import com.fenvetra.ee.service.netviz.rest.controller.NetVizRESTRequestFactory;

import java.lang.instrument.Instrumentation;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Builds the agent's object graph by hand (constructor calls in dependency order), starts its
 * services and serves them to the boot classes. getInjector() returns the instance built last.
 */
public class LifeCycleManager implements ILifeCycleManager, IBootServiceProvider
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LifeCycleManager");

    /**
     * Volatile and written as the constructor's last step, so a thread that reads a non-null value
     * also sees every field the constructor set; it is null until the first constructor completes.
     */
    private static volatile LifeCycleManager injector;

    private final AgentConfigManager configManager;

    private final DynamicRulesManager dynamicRulesManager;

    private final BCIEngineService bciEngineService;

    private final TransactionMonitoringService transactionMonitoringService;

    /**
     * Not put in services, so getServiceForName never returns it and the loop in start() does not
     * start it; start() only asks it for its configuration, to log it.
     */
    private final NetVizConfigurationService netVizConfigurationService;

    /**
     * The services, by their AgentServiceNames, in the order they start; not changed once built.
     */
    private final Map<String, IAgentService> services = new LinkedHashMap<String, IAgentService>();

    /**
     * Created by field initializers, which run before the constructor body, so this sender and the
     * event handler below already exist when the ConfigurationContext hands this object to the
     * configuration channel.
     */
    private final AgentDebugEventSender debugEventSender = new AgentDebugEventSender();

    private final AgentEventHandler eventHandler = new AgentEventHandler();

    /**
     * Volatile because boot classes on other threads read it through isInPreMain; it stays true
     * from construction until start() has finished every step, and stays true if any step throws.
     */
    private volatile boolean inPreMain = true;

    LifeCycleManager(Instrumentation instrumentation, AgentProperties agentProperties, AgentInstallManager installManager) {
        // One scheduler is shared by the diagnostics service, the ADD retry coordinator and the
        // async exit registrar's fixed-rate run below.
        AgentSchedulerManager schedulerManager = new AgentSchedulerManager();
        // This same channel object goes on to the config manager, the ADD sender, the registration
        // channel, the retry coordinator and NetViz, so all of them use one channel to the
        // controller.
        AgentConfigurationChannel configChannel = new AgentConfigurationChannel(agentProperties, new ConfigurationContext(this));
        configManager = new AgentConfigManager(agentProperties, configChannel);
        // The bounds monitor, before any bounded collection of the agent is created.
        AgentDiagnosticsService agentDiagnosticsService = new AgentDiagnosticsService(schedulerManager, configManager);
        dynamicRulesManager = new DynamicRulesManager(installManager);
        // One Java 9 utility serves both the BCI engine and the module reads and opens granted
        // just below.
        IJava9Util java9Util = new Java9Module(instrumentation).getJava9Util();
        bciEngineService = new BCIEngineService(instrumentation, dynamicRulesManager, java9Util);
        // Instrumented java.net.http calls the boot classes; the Java 11 client's exit reads and
        // writes its internal request.
        java9Util.addReadsAndOpens("java.net.http", JavaAgentBootExtension.class, new String[] {"jdk.internal.net.http"},
                Java11ClientReflectorUtils.class);
        // First entry of the LinkedHashMap, so the BCI engine starts before every other service.
        services.put(AgentServiceNames.BCI_ENGINE_SERVICE_NAME, bciEngineService);
        ThreadLocalManager threadLocalManager = new ThreadLocalManager();
        // The single monitor shared by the acceptors, the entry interceptors and
        // AsyncTransactionUtil; it and the trace context configuration are registered as property
        // change listeners, so later node property changes reach both.
        TransactionMonitor transactionMonitor = new TransactionMonitor(threadLocalManager);
        TraceContextConfiguration traceContextConfiguration = new TraceContextConfiguration();
        configManager.registerConfigPropertyChangeListener(transactionMonitor);
        configManager.registerConfigPropertyChangeListener(traceContextConfiguration);
        ErrorMonitor errorMonitor = new ErrorMonitor();
        // Shared by AsyncTransactionUtil, the error code reporter and the JAX-RS async marker
        // interceptor, so all three see the same async payload contexts.
        AsyncPayloadContextMap asyncPayloadContextMap = new AsyncPayloadContextMap();
        AsyncTransactionUtil asyncTransactionUtil = new AsyncTransactionUtil(transactionMonitor, asyncPayloadContextMap);
        // One scrubber for the error code reporter and all three exit interceptors.
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber();
        // The transaction monitoring service is passed as a method reference because its final
        // field is only assigned further down; the reference reads the field on each call, so a
        // call made before that assignment gets null.
        HTTPErrorCodeReporter httpErrorCodeReporter = new HTTPErrorCodeReporter(() -> errorMonitor,
                this::getTransactionMonitoringService, configManager.getIConfigChannel(), scrubber,
                configManager, asyncPayloadContextMap);
        IAgentRESTRequestFactory agentRestRequestFactory = new AgentRESTRequestFactory();
        RestRequestFactory restRequestFactory = new RestRequestFactory(agentRestRequestFactory);
        // The same sender is used by the retry coordinator and by the registration channel built
        // next.
        ADDRegistrationSender addRegistrationSender = new ADDRegistrationSender(configChannel, restRequestFactory);
        ADDRetryCoordinator addRetryCoordinator = new ADDRetryCoordinator(configChannel, addRegistrationSender,
                agentRestRequestFactory, new ADDSuccessfulPool(), schedulerManager);
        AsyncExitADDRegistrar asyncExitADDRegistrar = new AsyncExitADDRegistrar(new ADDRegistrationChannel(configChannel,
                restRequestFactory, new BTRegistrationChannelDebugHelper(), addRegistrationSender, addRetryCoordinator));
        int interval = AsyncExitADDRegistrar.REGISTRATION_INTERVAL_SEC;
        // The initial delay equals the period, so the first run comes one interval after this call
        // and then one every interval: with an interval of N seconds, the runs fall at N, 2N, 3N
        // seconds.
        schedulerManager.scheduleAtFixedRate(asyncExitADDRegistrar, interval, interval, TimeUnit.SECONDS);
        // Queued now, so the async exits find their ids registered.
        AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry = new AsyncExitADDRegInfoRegistry();
        // The returned id is ignored here; the registrar and registry used in this call are the
        // same objects the Java 11 exit interceptor supplier receives below.
        asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(asyncExitADDRegInfoRegistry.getJava11AsyncClientADDRegInfo());
        // The entry and completion interceptors are built once, here. The three exit interceptors
        // are passed as suppliers instead, each of which builds a new instance, with the shared
        // scrubber, every time it is invoked.
        transactionMonitoringService = new TransactionMonitoringService(transactionMonitor, traceContextConfiguration,
                bciEngineService, RuleSetApplierFactory_Factory.create().get(), new ServletEntryInterceptor(
                        new ServletTransactionAcceptor(transactionMonitor, traceContextConfiguration),
                        httpErrorCodeReporter, transactionMonitor),
                new JaxRsAnnotationEntryInterceptor(new ATEPConstructorArgs(transactionMonitor),
                        new JaxRsTransactionAcceptor(transactionMonitor), threadLocalManager, traceContextConfiguration),
                new JaxRsAsyncMarkerInterceptor(new AsyncConfiguration(), asyncPayloadContextMap, asyncTransactionUtil,
                        threadLocalManager),
                new JaxRsCompletionInterceptor(asyncTransactionUtil),
                () -> new ApacheHttpClientExitInterceptor(scrubber), () -> new HTTPConnectionExitInterceptor(scrubber),
                () -> new Java11AsyncClientExitInterceptor(new TxCorrelator(), asyncExitADDRegistrar,
                        asyncExitADDRegInfoRegistry, new Java11ClientReflectorUtils(), scrubber));
        // Inserted after the BCI engine, so it starts second; the diagnostics service is built
        // first but inserted last, so it starts last.
        services.put(AgentServiceNames.TRANSACTION_MONITORING_SERVICE_NAME, transactionMonitoringService);
        services.put(AgentServiceNames.AGENT_DIAGNOSTIC_SERVICE, agentDiagnosticsService);

        netVizConfigurationService = new NetVizConfigurationService(configChannel, new NetVizRESTRequestFactory());
        injector = this;
    }

    public static LifeCycleManager getInjector() {
        return injector;
    }

    /**
     * Starts the configuration (the node registers with the controller), then the services,
     * then loads the dynamic rules and logs the container id and the NetViz configuration.
     */
    void start() {
        configManager.initialize(this);
        // Iterates in insertion order: BCI engine, transaction monitoring, diagnostics. A service
        // whose start throws ends the loop, so later services are not started and the rules are
        // not loaded.
        for (Map.Entry<String, IAgentService> service : services.entrySet()) {
            service.getValue().start();
            logger.info("Started service " + service.getKey());
        }
        // Runs only after every service in the map has started.
        dynamicRulesManager.loadRules();
        logger.info("Container id: " + ContainerIdExtractor.getInstance().getContainerID());
        // The only call to requestConfiguration, so the NetViz configuration is requested once per
        // start.
        logger.info("NetViz configuration: " + netVizConfigurationService.requestConfiguration());
        // Reached only if every earlier step returned normally.
        inPreMain = false;
    }

    public IBCIEngineService getBCIEngineService() {
        return bciEngineService;
    }

    public TransactionMonitoringService getTransactionMonitoringService() {
        return transactionMonitoringService;
    }

    public ITransactionMonitorBase getTransactionMonitor() {
        // Asks the service for its monitor on every call rather than caching it.
        return transactionMonitoringService.getTransactionMonitorInstance();
    }

    public Service getServiceForName(String name) {
        // Null for a name not in the map; only the three names put in by the constructor are
        // found.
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

    public AgentEventHandler getEventHandler() {
        return eventHandler;
    }

    public boolean agentDebugEventSenderHasLogListeners() {
        return debugEventSender.hasLogListeners();
    }

    public AgentDebugEventSender getDebugEventSender() {
        return debugEventSender;
    }
}
