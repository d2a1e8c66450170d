/*
 * Decides whether a servlet request starts or continues a business transaction, supplying the
 * shared acceptor base class with the servlet rule matcher, transaction type and entry-point name
 * through overrides. Requests dispatched to the container's default file servlet are rejected
 * before any matching. When the base class accepts a request, the servlet request held in the
 * current request context is attached to the new transaction as its payload. Continuation is
 * detected from a correlation header on the request, or failing that from the OpenTelemetry
 * parameters, with W3C trace context captured first when propagation is enabled. Static helpers
 * let instrumentation postpone naming until servlet parameters are available.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URINamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URIPrefixNamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.util.Set;

public
class ServletTransactionAcceptor
        extends ATransactionAcceptor
{

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.ServletTransactionAcceptor");

    /**
     * A request whose invoked object has exactly this class name is treated as static content and
     * never starts a transaction.
     */
    private static final String FILE_SERVLET_CLASS = "org.apache.catalina.servlets.DefaultServlet";

    /**
     * Built once per acceptor from a URI and a URI-prefix naming scheme that share this acceptor's
     * transaction monitor; handed to the base class by getEntryPointRuleMatcher.
     */
    private final IMatchPointRuleMatcher servletMatcher;
    /**
     * May be null, in which case checkForContinuingTransaction never reads traceparent or
     * tracestate headers.
     */
    private final TraceContextConfiguration traceContextConfiguration;

    /**
     * Unlike the constructor below, the URI naming scheme here gets no agent properties; both
     * constructors build the prefix scheme from the monitor alone.
     */
    public
    ServletTransactionAcceptor(ITransactionMonitor transactionMonitor, TraceContextConfiguration traceContextConfiguration)
    {
        super(transactionMonitor);
        URINamingScheme uriNamingScheme = new URINamingScheme(transactionMonitor);
        URIPrefixNamingScheme uriPrefixNamingScheme = new URIPrefixNamingScheme(transactionMonitor);
        servletMatcher = new ServletMatcher(transactionMonitor, uriNamingScheme, uriPrefixNamingScheme);
        this.traceContextConfiguration = traceContextConfiguration;
    }

    public
    ServletTransactionAcceptor(
            ITransactionMonitor transactionMonitor, AgentProperties agentProperties,
            IServiceEndpointDetector sepDelegate, IAgentSchedulerManager agentSchedulerManager
                             , TraceContextConfiguration traceContextConfiguration)
    {
        // Agent properties, endpoint detector and scheduler manager go to the base class; of the
        // naming schemes, only the URI scheme also receives the properties.
        super(transactionMonitor, agentProperties, sepDelegate, agentSchedulerManager);
        URINamingScheme uriNamingScheme = new URINamingScheme(transactionMonitor, agentProperties);
        URIPrefixNamingScheme uriPrefixNamingScheme =
                new URIPrefixNamingScheme(transactionMonitor);
        servletMatcher = new ServletMatcher(transactionMonitor, uriNamingScheme, uriPrefixNamingScheme);
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public
    boolean acceptAndIdentifyTransaction(
            IMatchPointPayload matchPointPayLoad, int transformationId,
            IConfigHolder entryPointDelegate, OtelParams otelParams)
    {
        // The cast assumes every payload reaching this acceptor is a ServletRequest; any other
        // payload type would throw ClassCastException here.
        if (isStaticContentRequest((ServletRequest) matchPointPayLoad)) {
            // requests handled by the container's default file servlet are static content and are not accepted
            return false;
        }

        // ok, it isn't static content, we can proceed.
        boolean accept = super.acceptAndIdentifyTransaction(matchPointPayLoad, transformationId, entryPointDelegate, otelParams);
        if(accept) {
            // Uses the globally registered monitor, not the one given to the constructor; with no
            // current request context the transaction keeps its existing payload.
            ICurrentRequestContext requestContext = TransactionMonitoringService.getTransactionMonitor().getCurrentRequestContext();
            if(requestContext != null) {
                TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction().setPayload(requestContext.getServletRequest());
            }
        }
        return accept;
    }

    private
    boolean isStaticContentRequest(ServletRequest matchPointPayLoad)
    {
        String className = matchPointPayLoad.getInvokedObjectClassName();
        // Calling equals on the constant means a null class name gives false instead of a
        // NullPointerException.
        return FILE_SERVLET_CLASS.equals(className);
    }

    @Override
    protected
    BusinessTransactionType getBusinessTransactionType()
    {
        return BusinessTransactionType.SERVLET;
    }

    @Override
    protected
    String getTransactionEntryPointType()
    {
        // Same entry-point type string that deferTransactionIdentification passes to
        // setCurrentRequestContext.
        return "SERVLET";
    }

    @Override
    protected
    IMatchPointRuleMatcher getEntryPointRuleMatcher()
    {
        return servletMatcher;
    }

    @Override
    protected
    boolean checkForContinuingTransaction(IMatchPointPayload payload, IBTContext btContext, OtelParams otelParams)
    {
        logger.trace("checking for continuing servlet transaction");
        ServletRequest servletRequest = (ServletRequest) payload;
        TraceContext traceContext = null;

        // With a null configuration or propagation disabled, traceContext stays null and is passed
        // as null to processContinuingTransaction.
        if(traceContextConfiguration != null && traceContextConfiguration.isPropagationEnabled()) {
            String traceparentHeader = servletRequest.getHeader("traceparent");

            // Trace context is built from traceparent alone; tracestate may be absent and is then
            // passed as null.
            if (traceparentHeader != null) {
                // propagate Trace Context even if no Singularity header present
                String tracestateHeader = servletRequest.getHeader("tracestate");
                logger.debugParams("Trace context traceparent read {}, tracestate read {} from servlet headers",
                        traceparentHeader,
                        tracestateHeader);

                traceContext = new TraceContext(traceparentHeader, tracestateHeader);
                // Stored on the BT context before the correlation check, so it stays set even when
                // the method returns false.
                btContext.setTraceContext(traceContext);
            }
        }
        CorrelationHeaders transactionHeaders = servletRequest.getCorrelationHeaders();
        // A correlation header on the request wins; the OpenTelemetry parameters are read only
        // when it is missing.
        if (transactionHeaders.getSingularityHeader() != null) {
            logger.debugParams("servlet header read [{}]", transactionHeaders);
            return processContinuingTransaction(transactionHeaders, traceContext);
        }
        String transactionHeader = getCorrelationHeaderFromOtelParams(otelParams);
        if(transactionHeader != null){
            return processContinuingTransaction(CorrelationHeaders.create(transactionHeader), traceContext);
        }
        logger.debug("No servlet correlation header found ");
        // False tells the caller no upstream transaction is being continued.
        return false;
    }

    @Override
    protected
    boolean isExcludedFromDiscovery(IMatchPointPayload matchPointPayload, TransactionMatchPointConfig matchPointConfig)
    {
        // The cast requires the match point's discovery config to be an
        // AgentMatchPointDiscoveryConfig; the check uses the request's class name, not the invoked
        // object's class name used for static content.
        Set<String> excludedClasses = ((AgentMatchPointDiscoveryConfig)matchPointConfig.getDiscoveryConfig()).getExcludedClasses();
        if (excludedClasses != null && excludedClasses.size() > 0 &&
                excludedClasses.contains(((ServletRequest) matchPointPayload).getClassName())) {
            return true;
        }
        // Classes not in the exclusion set, and any request when the set is null or empty, fall
        // through to the base class rules.
        return super.isExcludedFromDiscovery(matchPointPayload, matchPointConfig);
    }

    /**
     * Sets up the current request context so that transaction identification happens later.
     * Uses the global transaction monitor when none is given.
     */
    public static
    void deferTransactionIdentification(
            ITransactionMonitor txMonitor,
            ServletMatchRule matchPointRule,
            String initialName,
            boolean waitForServletParams)
    {
        // A null monitor falls back to the global one, so callers may pass null.
        if (txMonitor == null) {
            txMonitor = TransactionMonitoringService.getTransactionMonitor();
        }

        // Registers the request context with the HTTP transaction type, while
        // getBusinessTransactionType reports SERVLET for transactions this acceptor creates.
        txMonitor.setCurrentRequestContext("SERVLET",
                BusinessTransactionType.HTTP, matchPointRule, initialName);

        IBTContext btContext = txMonitor.getBTContext();
        // Lets a later nested call create the transaction instead of this entry point.
        btContext.setSubordinateCallCreatesTransaction(true);
        ICurrentRequestContext crc = btContext.getCurrentRequestContext();
        // Written on every call, so a previous request's setting is overwritten; the match rule is
        // recorded only when naming must wait for servlet parameters.
        crc.setServletRequestCallMustNameTransaction(waitForServletParams);
        if (waitForServletParams) {
            crc.setServletMatchRuleRequiringDeferredID(matchPointRule);
        }
    }

    /**
     * Delegates deferred identification of a transient BT to the BT context.
     * Uses the global transaction monitor when none is given.
     */
    public static
    void deferTransactionIdentificationForTransientBT(
            ITransactionMonitor txMonitor,
            ServletMatchRule matchPointRule,
            String initialName,
            boolean waitForServletParams,
            ServletRequest servletRequest)
    {
        // Same null fallback as above; all remaining work is done by the BT context.
        if (txMonitor == null) {
            txMonitor = TransactionMonitoringService.getTransactionMonitor();
        }

        IBTContext btContext = txMonitor.getBTContext();
        btContext.deferTransactionIdentificationForTransientBT(matchPointRule,initialName,waitForServletParams,servletRequest);
    }

    /**
     * Delegates deferred identification of a live mode BT to the BT context.
     * Uses the global transaction monitor when none is given.
     */
    public static
    void deferTransactionIdentificationForLiveModeBT(
            ITransactionMonitor txMonitor,
            ServletMatchRule matchPointRule,
            String initialName,
            boolean waitForServletParams,
            ServletRequest servletRequest)
    {
        // Same null fallback; the live mode variant differs only in which BT context method
        // receives the arguments.
        if (txMonitor == null) {
            txMonitor = TransactionMonitoringService.getTransactionMonitor();
        }

        IBTContext btContext = txMonitor.getBTContext();
        btContext.deferTransactionIdentificationForLiveModeBT(matchPointRule,initialName,waitForServletParams,servletRequest);
    }
}
