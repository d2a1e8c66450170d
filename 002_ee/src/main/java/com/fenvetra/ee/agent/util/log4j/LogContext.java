/*
 * Defines the logger names used in a dot-separated logging hierarchy; the class has no methods and
 * no mutable state. Most values join ROOT or TRANSACTION_SERVICE with one segment, and some are
 * built from another constant, so a name's place in the tree follows its chain of concatenation,
 * not its place in the file. Values that end in a dot act as prefixes: appending a name such as
 * "Foo" yields a child. Values without a trailing dot are complete names. A few do not start with
 * ROOT, so levels set on ROOT's branch never reach them. Every field is a compile-time constant,
 * so Java copies its value into each class that reads it, and those classes must be recompiled
 * before a changed value takes effect.
 */
package com.fenvetra.ee.agent.util.log4j;

public class LogContext {

    /**
     * As a constant, this value is copied into every class that tests it, so changing it alone
     * does not alter behaviour until those readers are recompiled.
     */
    public static final boolean DEV_DEBUG = false;


    /**
     * Most names below start with this. In the log4j naming scheme, a level set on
     * "com.fenvetra" or "com.fenvetra.tm" also covers every longer name that starts with
     * that text plus a dot.
     */
    public static final String ROOT = "com.fenvetra.";
    /**
     * No trailing dot, so this is a complete name, "com.fenvetra.bootimpl", rather than a prefix.
     * A child is formed only by adding ".x" yourself.
     */
    public static final String BOOTIMPL = ROOT + "bootimpl";
    public static final String DATA = ROOT + "data";
    /**
     * Log4j names are case-sensitive, so "com.fenvetra.DEBUG" here and "com.fenvetra.debug."
     * further down are separate branches.
     */
    public static final String DEBUG_SERVICE = ROOT + "DEBUG";
    /**
     * Split across two lines but still one name, "com.fenvetra.SecurityConfig", with no trailing
     * dot.
     */
    public static final String SECURITY = ROOT
            + "SecurityConfig";

    /**
     * An upper-case prefix: appending "Foo" gives "com.fenvetra.CONFIG.Foo".
     */
    public static final String CONFIGURATION_SERVICE = ROOT
            + "CONFIG.";
    public static final String METRIC_SERVICE = ROOT
            + "METRICS.";
    public static final String BT_SERVICE = ROOT + "BT.";
    public static final String SNAPSHOT_SERVICE = ROOT + "snapshot.";
    /**
     * Built from another constant, so it has to come after SNAPSHOT_SERVICE. Java rejects a
     * simple-name forward reference in a static initializer. The result is
     * "com.fenvetra.snapshot.hotspot.".
     */
    public static final String HOTSPOT = SNAPSHOT_SERVICE + "hotspot.";

    public static final String TRANSACTION_SERVICE = ROOT+ "tm.";
    /**
     * Chained from TRANSACTION_SERVICE, and the parent prefix of SOAP_CORRELATION,
     * CUSTOM_CORRELATION and CUSTOM_ACTIVTY.
     */
    public static final String CORRELATION = TRANSACTION_SERVICE+"correlation.";
    public static final String JMX_SERVICE = ROOT + "JMX.";
    public static final String LOG_TAIL_SERVICE = ROOT + "logtailcapture.";

    public static final String BCI_SERVICE = ROOT + "bci.";
    public static final String EVENT_SERVICE = ROOT + "event.";
    public static final String DIAGNOSTIC_SERVICE = ROOT + "diagnostics.";
    public static final String OBJECT_MONITOR_SERVICE = ROOT + "objectmonitor.";
    public static final String OBJECT_REGISTRY = ROOT + "registry.";
    public static final String PROXY_SERVICE = ROOT + "proxy.";

    public static final String PROXY_CONTROL = ROOT + "proxyControl.";

    public static final String INCONSISTENCY = ROOT + "inconsistency.";

    public static final String CONTAINER = ROOT + "container.";

    public static final String MANAGEMENT = ROOT + "management.";

    /**
     * Deliberately outside ROOT. Settings on "com.fenvetra" do not reach it.
     */
    public static final String REST = "com.appdynamics." + "REST.";

    public static final String MULTI_AGENT_MANAGER_SERVICE = ROOT + "multiagentmanager.";

    /**
     * Neither fragment starts with ROOT. "debug." and "uuid." name nothing inside ROOT's branch
     * unless another prefix is put in front of them.
     */
    public static final String SECRET_DEBUG = "debug.";
    public static final String UUID = "uuid.";

    public static final String RMI = TRANSACTION_SERVICE + "rmi.";
    public static final String WEBSERVICES =  TRANSACTION_SERVICE + "ws.";
    public static final String JAXRS =  TRANSACTION_SERVICE + "jaxrs.";
    public static final String ASYNC_JERSEY_CLIENT =  TRANSACTION_SERVICE + "async.jerseyclient.";
    public static final String SYNC_JERSEY_CLIENT =  TRANSACTION_SERVICE + "sync.jerseyclient.";
    public static final String RESTSERVICES =  TRANSACTION_SERVICE + "rs.";
    public static final String THRIFT = TRANSACTION_SERVICE + "thrift.";
    /**
     * Gives "com.fenvetra.tm.thrift.cassandra", which sits under the THRIFT prefix. KAFKA does
     * the same under APACHE, and the AMAZON_* names under AMAZON.
     */
    public static final String CASSANDRA = TRANSACTION_SERVICE + "thrift.cassandra";
    /**
     * Derived from WEBSERVICES, not TRANSACTION_SERVICE. The result is
     * "com.fenvetra.tm.ws.http.", not "com.fenvetra.tm.http.".
     */
    public static final String HTTP =  WEBSERVICES + "http.";
    public static final String EJB =  TRANSACTION_SERVICE + "ejb.";
    public static final String JMS =  TRANSACTION_SERVICE + "jms.";
    public static final String AMAZON =  TRANSACTION_SERVICE + "amazon.";
    public static final String AMAZON_SQS =  TRANSACTION_SERVICE + "amazon.sqs";
    public static final String AMAZON_S3 =  TRANSACTION_SERVICE + "amazon.s3";
    public static final String AMAZON_SNS =  TRANSACTION_SERVICE + "amazon.sns";
    public static final String APACHE =  TRANSACTION_SERVICE + "apache.";
    /**
     * Built from APACHE, so the value is "com.fenvetra.tm.apache.play.", a child of APACHE.
     */
    public static final String PLAY =   APACHE + "play.";
    public static final String KAFKA = TRANSACTION_SERVICE + "apache.kafka";
    public static final String AXON =   TRANSACTION_SERVICE + "axon.";
    /**
     * Not under AXON. "com.fenvetra.tm.AxonExitCall" differs in case and lacks the "axon."
     * segment, so a level set on AXON does not cover it.
     */
    public static final String AXON_EXIT_CALL =   TRANSACTION_SERVICE + "AxonExitCall";
    public static final String NING =  TRANSACTION_SERVICE + "ning.";
    public static final String VERTX_HTTP =  TRANSACTION_SERVICE + "vertx.http.";
    public static final String VERTX_MESSAGE =  TRANSACTION_SERVICE + "vertx.message.";
    public static final String VERTX_DB =  TRANSACTION_SERVICE + "vertx.db.";
    public static final String MULE_HTTP =  TRANSACTION_SERVICE + "mule.http.";
    /**
     * MULE_HTTP, declared above, is textually a child of this prefix. The earlier declaration
     * compiles because MULE_HTTP is built from TRANSACTION_SERVICE, not from MULE.
     */
    public static final String MULE =  TRANSACTION_SERVICE + "mule.";
    public static final String UNDERTOW = TRANSACTION_SERVICE + "undertow.";
    /**
     * Sits under JMS: "com.fenvetra.tm.jms.entry." starts with JMS's "com.fenvetra.tm.jms.".
     */
    public static final String JMS_ENTRY =  TRANSACTION_SERVICE + "jms.entry.";
    public static final String JDBC =  TRANSACTION_SERVICE + "jdbc.";
    /**
     * Gives "com.fenvetra.tm.jdbc.id.", one level below JDBC.
     */
    public static final String JDBCID = JDBC + "id.";
    public static final String POJO =  TRANSACTION_SERVICE + "pojo.";
    public static final String SPRING =  TRANSACTION_SERVICE + "spring.";
    public static final String SPRING_INTEGRATION = TRANSACTION_SERVICE + "springintegration.";
    public static final String SPRING_BATCH = TRANSACTION_SERVICE + "springbatch.";
    public static final String STRUTS =  TRANSACTION_SERVICE + "struts.";
    public static final String XML =  TRANSACTION_SERVICE + "xml.";
    public static final String JSON =  TRANSACTION_SERVICE + "json.";
    public static final String JNDI =  TRANSACTION_SERVICE + "jndi.";
    public static final String CUSTOM =  TRANSACTION_SERVICE + "custom.";

    public static final String IO =  TRANSACTION_SERVICE + "io.";

    /**
     * Not the same branch as DIAGNOSTIC_SERVICE. This one is "com.fenvetra.tm.diagnostics.",
     * while that one is "com.fenvetra.diagnostics.".
     */
    public static final String DIAGNOSTICS =  TRANSACTION_SERVICE + "diagnostics.";
    public static final String ERROR =  TRANSACTION_SERVICE + "error.";
    /**
     * Two hops from TRANSACTION_SERVICE: "com.fenvetra.tm.error.logger.", under ERROR.
     */
    public static final String LOGGER =  ERROR + "logger.";

    public static final String LOG = TRANSACTION_SERVICE + "log.";
    /**
     * Lies under DIAGNOSTIC_SERVICE ("com.fenvetra.diagnostics."), not under DIAGNOSTICS. It is a
     * complete name with no trailing dot.
     */
    public static final String THREAD_DUMP_LOGGER = ROOT + "diagnostics.ThreadDumpLogger";

    /**
     * Two levels deep: "com.fenvetra.tm.correlation.SoapCorrelation.".
     */
    public static final String SOAP_CORRELATION = CORRELATION+ "SoapCorrelation.";
    public static final String CUSTOM_CORRELATION = CORRELATION+ "customcorrelation.";
    public static final String CUSTOM_ACTIVTY = CORRELATION+ "customactivity.";

    public static final String NETWORK =  TRANSACTION_SERVICE + "network.";
    public static final String KERNEL =  ROOT + "kernel.";
    public static final String SELF_SERVICE = KERNEL + "selfservice.";
    public static final String SYNAPSE = TRANSACTION_SERVICE + "synapse.";
    /**
     * "com.fenvetra.tm.loganalytics" has no trailing dot and is unrelated to ANALYTICS
     * ("com.fenvetra.analytics."), which hangs off ROOT.
     */
    public static final String LOG_GUID = TRANSACTION_SERVICE + "loganalytics";
    public static final String OBJECT_COUNTER = TRANSACTION_SERVICE + "objectcounter.";
    public static final String RESOURCE = TRANSACTION_SERVICE + "resource.";
    public static final String MICRONAUT = TRANSACTION_SERVICE + "micronaut.";
    public static final String QUARKUS = TRANSACTION_SERVICE + "quarkus.";

    public static final String NETTY = TRANSACTION_SERVICE + "netty.";
    /**
     * NETTY_V3 and NETTY_V4 are children of NETTY, giving "com.fenvetra.tm.netty.v3." and
     * "com.fenvetra.tm.netty.v4.".
     */
    public static final String NETTY_V3 = NETTY + "v3.";
    public static final String NETTY_V4 = NETTY + "v4.";
    public static final String RIBBON = TRANSACTION_SERVICE + "ribbon.";

    public static final String GRPC = TRANSACTION_SERVICE + "grpc.";

    public static final String WSO2 = TRANSACTION_SERVICE + "wso2.";

    public static final String JETTY = TRANSACTION_SERVICE + "jetty.";

    public static final String TRANSIENT_EVENT_CHANNEL = ROOT + "transientevent.";
    /**
     * Both names extend TRANSIENT_EVENT_CHANNEL, so a level on "com.fenvetra.transientevent" also
     * covers the jmx and bt branches.
     */
    public static final String TRANSIENT_EVENT_CHANNEL_OPS_JMX = TRANSIENT_EVENT_CHANNEL + "jmx.";
    public static final String TRANSIENT_EVENT_CHANNEL_OPS_BT = TRANSIENT_EVENT_CHANNEL + "bt.";

    public static final String TOPK = ROOT + "topk.";

    /**
     * TIBCO has no trailing dot while OSB has one. A name built as TIBCO + "X" becomes
     * "com.fenvetra.TIBCOX", a sibling rather than a child.
     */
    public static final String TIBCO = ROOT + "TIBCO";
    public static final String OSB = ROOT + "OSB.";

    /**
     * A bare top-level name with no ROOT prefix, so settings on ROOT's branch do not reach it.
     */
    public static final String CALLGRAPH_TRACER =  "CallgraphTracer";

    /**
     * Written as a literal, but equal to ROOT + "MemoryCalculator". DUMP_STACK below likewise
     * equals ROOT + "StackDump".
     */
    public static final String MEMORY_CALCULATOR =  "com.fenvetra.MemoryCalculator";

    public static final String DUMP_STACK =  "com.fenvetra.StackDump";

    /**
     * Both names here use a top-level prefix other than ROOT, as REST does. OPERATION_SERVICE and
     * OPS_ROOT share the "ops." segment but lie in separate trees.
     */
    public static final String OPERATION_SERVICE = "com.appdynamics.ops.";
	public static final String DOT_NET_WRAPPERS = "com.appdynamics.ee.wrappers.";

    /**
     * Written as a literal, but equal to ROOT + "ops.", so it still falls under "com.fenvetra".
     */
    public static final String OPS_ROOT = "com.fenvetra.ops.";
    public static final String RUNBOOK = OPS_ROOT + "runbook.";
    public static final String CAPTURE_LOG_FILES = OPS_ROOT + "logs.";


	public static final String EUM = ROOT + "eum.";
	public static final String BACKENDID = ROOT + "backendid.";
	public static final String SERVLET = ROOT + "servlet.";
	/**
	 * Resolves to "com.fenvetra.debug.", which is ROOT plus the same text that SECRET_DEBUG holds
	 * on its own.
	 */
	public static final String DEBUG = ROOT + "debug.";
    /**
     * FORK ("com.fenvetra.fork.") and FORK_JOIN ("com.fenvetra.tm.forkjoin") do not nest. Likewise
     * ASYNC is unrelated to the "com.fenvetra.tm.async." names used by the client constants.
     */
    public static final String FORK = ROOT + "fork.";
    public static final String ASYNC = ROOT + "async.";
    public static final String SEGMENT = ROOT + "segment.";
    public static final String ERROR_SAFETY = ROOT + "errorsafety.";
    public static final String DYNAMIC_SERVICE_MANAGER_ROOT = ROOT + "dynamicservice.";
    /**
     * Complete names, with no trailing dot, placed under DYNAMIC_SERVICE_MANAGER_ROOT; one level
     * on "com.fenvetra.dynamicservice" covers both.
     */
    public static final String DYNAMIC_SERVICE_MANAGER = DYNAMIC_SERVICE_MANAGER_ROOT+"DynamicServiceManager";
    public static final String DYNAMIC_SERVICE_MANAGER_COMMAND_FILE_PROCESSOR =
        DYNAMIC_SERVICE_MANAGER_ROOT + "DynamicServiceManagerCommandFileProcessor";

	/**
	 * SDK ends in a dot, so the three names that follow become
	 * "com.fenvetra.instrumentation.sdk.InstrumentationSdk…" children of it.
	 */
	public static final String SDK = ROOT + "instrumentation.sdk.";
	public static final String INSTRUMENTATION_SDK_MANAGER = SDK + "InstrumentationSdkPluginManager";
	public static final String INSTRUMENTATION_SDK_JAR_PROCESSOR = SDK + "InstrumentationSdkPluginJarProcessor";
    public static final String INSTRUMENTATION_SDK_RULE_APPLIER = SDK + "InstrumentationSdkPluginRuleApplier";

    /**
     * SCALA, FORK_JOIN and JRUBY carry no trailing dot, so each is a complete name directly under
     * TRANSACTION_SERVICE.
     */
    public static final String SCALA = TRANSACTION_SERVICE + "scala";
    public static final String FORK_JOIN = TRANSACTION_SERVICE + "forkjoin";

	public static final String SERVICE_ENDPOINTS = ROOT + "serviceendpoints.";
	public static final String JRUBY = TRANSACTION_SERVICE + "jruby";

	public static final String MONGO = TRANSACTION_SERVICE + "mongo.";
	public static final String COUCHBASE = TRANSACTION_SERVICE + "couchbase.";

    public static final String WEBMETHODS = TRANSACTION_SERVICE + "webmethods.";

    public static final String ANALYTICS = ROOT + "analytics.";

	public static final String GLASSFISH =  ROOT + "glassfish.";
	
	/**
	 * "com.fenvetra.amazon.aws." is a different branch from AMAZON
	 * ("com.fenvetra.tm.amazon.").
	 */
	public static final String AWS =  ROOT + "amazon.aws.";

    public static final String INFOPOINTS = ROOT + "infopoints.";

    public static final String REFLECTOR = "reflector";

    public final static String JAVA17_SERVICE_ROOT = ROOT + "Java17AgentService.";

    public final static String JAVA_GCVISIBILITY_ROOT = ROOT + "GCVisibility.";

    public final static String LOG_PARSER_ROOT = ROOT + "LogParser.";

    public final static String EVENT_NOTIFICATION_ROOT = ROOT + "EventNotification.";

    public final static String DERIVED_METRIC_SERVICE = ROOT + "derivedmetric.";

    public static final String IBM_BPM = TRANSACTION_SERVICE + "ibmbpm.";

    public static final String API_LOGGER_PREFIX = ROOT + "api.";

    public static final String JAVA11_ASYNC_CLIENT = TRANSACTION_SERVICE + "async.java11.client.";

    /**
     * Unlike JAVA11_ASYNC_CLIENT, this one uses "sync." and has no trailing dot:
     * "com.fenvetra.tm.sync.java11.client".
     */
    public static final String JAVA11_CLIENT = TRANSACTION_SERVICE + "sync.java11.client";

    public static final String OKHTTP_CLIENT = TRANSACTION_SERVICE + "okhttp.client.";
    
    public static final String OPENAI = TRANSACTION_SERVICE + "openai.";
    
    public static final String JBV = TRANSACTION_SERVICE + "jbv.";

    /**
     * Differs from API_LOGGER_PREFIX only by the missing trailing dot. This value is the parent
     * name "com.fenvetra.api", while API_LOGGER_PREFIX + "X" yields its child
     * "com.fenvetra.api.X".
     */
    public static final String AGENT_API_LOGGER_ROOT = ROOT + "api";

    public static final String TRACE_CONTEXT = TRANSACTION_SERVICE + "tracecontext.";

    public static final String OPENTELEMETRY = ROOT + "OpenTelemetry.";
}
