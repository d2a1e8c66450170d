/*
 * Keeps a registry of business transactions by name and drives each thread's BTContext through a
 * run. setUpCorrelation and setUpTraceContext store incoming data, startTransaction installs a
 * CurrentTransactionContext, and endTransaction logs the run and clears the context.
 * ATransactionAcceptor calls startTransaction once it has a name; correlation must be set up
 * before that, because it is refused while a transaction runs. Node property setters change the
 * HTTP error flags and the servlet exclusion list at runtime.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Starts and ends business transactions (BTs) on the calling thread. Every request of one name is
 * one BT with one id; when a run of it ends, one line gives its name, id, types, time, exit calls
 * and error.
 */
@NodePropertyListener(id = "TransactionMonitor")
public class TransactionMonitor implements ITransactionMonitor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionMonitor");

    private final ThreadLocalManager threadLocalManager;

    /**
     * Maps each name to its BT; nothing in this class removes entries, so each distinct name keeps
     * its id and the map grows with the number of names.
     */
    private final ADConcurrentHashMap<String, BusinessTransaction> transactions =
            new ADConcurrentHashMap<String, BusinessTransaction>();

    /**
     * Ids start at 1: the first new name gets 1 from incrementAndGet, the second gets 2.
     */
    private final AtomicLong lastId = new AtomicLong();

    private final AgentMatchPointDiscoveryConfig servletDiscoveryConfig = new AgentMatchPointDiscoveryConfig();

    /**
     * Built over servletDiscoveryConfig, which setServletExcludedClasses updates in place rather
     * than replacing.
     */
    private final TransactionMatchPointConfig servletMatchPointConfig =
            new TransactionMatchPointConfig(servletDiscoveryConfig);

    private volatile boolean enableDefaultHTTPErrorCode = true;

    private volatile boolean captureErrorURLs = true;

    public TransactionMonitor(ThreadLocalManager threadLocalManager)
    {
        this.threadLocalManager = threadLocalManager;
    }

    public BTContext getBTContext()
    {
        return threadLocalManager.heavyDutyExtractOrCreateBTContext();
    }

    public CurrentTransactionContext getCurrentTransaction()
    {
        return getBTContext().getCurrentTransaction();
    }

    public RequestContext getCurrentRequestContext()
    {
        return getBTContext().getCurrentRequestContext();
    }

    public void setCurrentRequestContext(String entryPointType, BusinessTransactionType btType, ServletMatchRule rule,
                                         String initialName)
    {
        getBTContext().setCurrentRequestContext(new RequestContext(entryPointType, btType, initialName, null));
    }

    public void startTransaction(String entryPointType, BusinessTransactionType btType, String name)
    {
        // The first start under a name fixes its id and type; later starts reuse that BT even when
        // they pass another btType. Example: starting "/a", then "/b", then "/a" gives ids 1, 2,
        // 1.
        BusinessTransaction bt = transactions.computeIfAbsent(name,
                n -> new BusinessTransaction(lastId.incrementAndGet(), n, btType));
        // Replaces any context already on this thread; the acceptor avoids that by returning early
        // when a transaction is running.
        getBTContext().setCurrentTransaction(new CurrentTransactionContext(bt, entryPointType));
        logger.debugParams("BT started: name={} id={}", name, bt.getId());
    }

    public void endTransaction()
    {
        endTransaction(getBTContext());
    }

    /**
     * Ends the BT of btContext, on whatever thread: one handed over to an async payload ends where
     * the payload completes.
     */
    public void endTransaction(BTContext btContext)
    {
        // With no running BT nothing is logged, but the context is still cleared below.
        CurrentTransactionContext ctc = btContext.getCurrentTransaction();
        if (ctc != null)
        {
            BusinessTransaction bt = ctc.getTransaction();
            String correlation = btContext.getCorrelationHeaders().getSingularityHeader();
            TraceContext traceContext = btContext.getTraceContext();
            IErrorObject error = ctc.getError();
            // The time is the current clock minus the run's start; correlation, traceparent and
            // exit calls are appended only when present.
            logger.info("BT ended: name=" + bt.getName() + " id=" + bt.getId() + " type=" + bt.getType()
                    + " entry=" + ctc.getEntryPointType()
                    + " time=" + (ClockUtils.getCurrentTime() - ctc.getStartTime()) + "ms"
                    + (correlation != null ? " correlation=[" + correlation + "]" : "")
                    + (traceContext != null ? " traceparent=" + traceContext.getTraceparent() : "")
                    + (ctc.getExitCalls().isEmpty() ? "" : " exits=" + ctc.getExitCalls())
                    + " error=" + (error == null ? "none" : "[" + error.getSummary() + "]"));
        }
        // Clears even when no BT ran, so stale correlation, trace or deferral state does not carry
        // into the thread's next request.
        btContext.clear();
    }

    /**
     * Keeps an incoming W3C trace context on this thread's BT context.
     *
     * @param tracestate may be null
     */
    public void setUpTraceContext(String traceparent, String tracestate)
    {
        // Replaces any earlier trace context on this thread; endTransaction logs its traceparent.
        getBTContext().setTraceContext(new TraceContext(traceparent, tracestate));
    }

    /**
     * Keeps incoming correlation on this thread's BT context, where the BT started next continues
     * it; a running BT keeps its own.
     *
     * @return true when it was kept
     */
    public boolean setUpCorrelation(CorrelationHeaders headers)
    {
        // Refused while a BT runs, so a nested incoming header cannot replace the correlation of
        // the running BT, which endTransaction logs.
        if (getCurrentTransaction() != null)
        {
            return false;
        }
        getBTContext().setCorrelationHeaders(headers);
        return true;
    }

    public boolean isEnableDefaultHTTPErrorCode()
    {
        return enableDefaultHTTPErrorCode;
    }

    @NodeProperty(key = "enable-default-http-error-code", defaultValue = "true",
            description = "sets whether HTTP error codes without a configured error are reported by their static defaults")
    public void setEnableDefaultHTTPErrorCode(boolean enableDefaultHTTPErrorCode)
    {
        this.enableDefaultHTTPErrorCode = enableDefaultHTTPErrorCode;
    }

    public boolean isCaptureErrorURLs()
    {
        return captureErrorURLs;
    }

    @NodeProperty(key = "capture-error-urls", defaultValue = "true",
            description = "sets whether the URLs of HTTP errors are counted per error code")
    public void setCaptureErrorURLs(boolean captureErrorURLs)
    {
        this.captureErrorURLs = captureErrorURLs;
    }

    public TransactionMatchPointConfig getServletMatchPointConfig()
    {
        return servletMatchPointConfig;
    }

    @NodeProperty(key = "servlet-excluded-classes", defaultValue = "",
            description = "comma-separated servlet classes whose requests start no BT")
    public void setServletExcludedClasses(String classNames)
    {
        // Parses the comma-separated list into a set that replaces the previous exclusions; the
        // default empty string goes through the same parser.
        servletDiscoveryConfig.setExcludedClasses(StringOperations.parseCommaSeparatedStringAsSet(classNames));
    }
}
