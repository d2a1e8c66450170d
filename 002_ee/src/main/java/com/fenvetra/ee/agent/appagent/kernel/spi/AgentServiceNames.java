/*
 * Holds the string names by which agent services are identified, as public constants so callers
 * share one spelling. All 23 values are distinct.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * This is a repository of public constants for services supported by the agent.
 *
 */
public class AgentServiceNames {
    /**
     * Values do not follow one pattern. Most end in Service, but BCIEngine, BCIFixer,
     * MultiAgentManager, DynamicServiceManager, InstrumentationSdkPluginManager and
     * AgentResourceMonitor do not, so use the constant rather than building a name.
     */
    public static final String TRANSACTION_MONITORING_SERVICE_NAME = "TransactionMonitoringService";
    public static final String SNAPSHOT_SERVICE_NAME = "SnapshotService";
    public static final String BCI_ENGINE_SERVICE_NAME = "BCIEngine";
    public static final String BCI_FIXER_SERVICE_NAME = "BCIFixer";
    public static final String JMX_SERVICE_NAME = "JMXService";
    public static final String AGENT_DIAGNOSTIC_SERVICE = "AgentDiagnosticsService";
    public static final String JAVA_17_AGENT_SERVICE = "Agent17Service";
    public static final String OBJECT_MONITORING_SERVICE = "ObjectMonitoringService";
    public static final String CLRMETRICS_SERVICE = "CLRMetricsService";
    public static final String DEBUG_LOGGING_SERVICE = "DebugLoggingService";
    public static final String LOGUPLOADERSERVICE_SERVICE = "LogUploaderService";
    public static final String AGENTOPERATION_SERVICE = "AgentOperationService";
    public static final String AGENT_PROXY_SERVICE = "AgentProxyService";
    public static final String METRIC_SERVICE = "MetricService";
    /**
     * RESOURCE_SERVICE maps to ResourceMonitoringService, while AGENT_RESOURCE_MONITOR maps to the
     * separate name AgentResourceMonitor. Do not interchange the two.
     */
    public static final String RESOURCE_SERVICE = "ResourceMonitoringService";
    public static final String DYNAMIC_SERVICE = "DynamicService";
    /**
     * Shares the prefix of DYNAMIC_SERVICE, so a prefix match on DynamicService would hit both
     * names.
     */
    public static final String DYNAMIC_SERVICE_MANAGER = "DynamicServiceManager";
    public static final String INSTRUMENTATION_SDK_PLUGIN_MANAGER = "InstrumentationSdkPluginManager";
    public static final String LOG_PARSER_SERVICE = "LogParserService";
    public static final String DERIVED_METRIC_SERVICE = "DerivedMetricService";
    public static final String MULTI_AGENT_MANAGER_SERVICE = "MultiAgentManager";
    public static final String AGENT_RESOURCE_MONITOR = "AgentResourceMonitor";
    public static final String PROMETHEUS_METRIC_SERVICE = "PrometheusMetricService";
}
