package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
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
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Decides whether an entry point's call starts a business transaction (BT), and names it: an
 * incoming correlation header continues the upstream BT's name, a deferred identification gives
 * its initial name, otherwise the entry's rule matcher names it.
 */
public abstract class ATransactionAcceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ATransactionAcceptor");

    protected final ITransactionMonitor transactionMonitor;

    protected ATransactionAcceptor(ITransactionMonitor transactionMonitor)
    {
        this.transactionMonitor = transactionMonitor;
    }

    /**
     * The agent properties, service endpoint detector and scheduler are not needed to accept
     * requests here.
     */
    protected ATransactionAcceptor(ITransactionMonitor transactionMonitor, AgentProperties agentProperties,
                                   IServiceEndpointDetector sepDelegate, IAgentSchedulerManager agentSchedulerManager)
    {
        this(transactionMonitor);
    }

    /**
     * Starts a BT for the payload unless one already runs on this thread or the payload is excluded
     * from discovery.
     *
     * @return true when a BT was started
     */
    public boolean acceptAndIdentifyTransaction(IMatchPointPayload matchPointPayLoad, int transformationId,
                                                IConfigHolder entryPointDelegate, OtelParams otelParams)
    {
        if (transactionMonitor.getCurrentTransaction() != null)
        {
            // a nested entry of the running BT
            return false;
        }
        IMatchPointRuleMatcher matcher = getEntryPointRuleMatcher();
        if (isExcludedFromDiscovery(matchPointPayLoad, matcher.getMatchPointConfig()))
        {
            logger.debug("entry excluded from discovery");
            return false;
        }
        IBTContext btContext = transactionMonitor.getBTContext();
        String entryPointType = getTransactionEntryPointType();
        BusinessTransactionType btType = getBusinessTransactionType();
        String name;
        ICurrentRequestContext crc = btContext.getCurrentRequestContext();
        if (checkForContinuingTransaction(matchPointPayLoad, btContext, otelParams))
        {
            name = btContext.getCorrelationHeaders().getValue(CorrelationHeaders.BT_NAME);
        }
        else if (btContext.isSubordinateCallCreatesTransaction() && crc != null
                && !crc.isServletRequestCallMustNameTransaction())
        {
            name = crc.getInitialName();
            entryPointType = crc.getEntryPointType();
            btType = crc.getBusinessTransactionType();
        }
        else
        {
            name = matcher.getTransactionName(matchPointPayLoad);
        }
        transactionMonitor.startTransaction(entryPointType, btType, name);
        return true;
    }

    protected abstract BusinessTransactionType getBusinessTransactionType();

    protected abstract String getTransactionEntryPointType();

    protected abstract IMatchPointRuleMatcher getEntryPointRuleMatcher();

    /**
     * @return true when the payload continues an upstream BT (see processContinuingTransaction)
     */
    protected abstract boolean checkForContinuingTransaction(IMatchPointPayload payload, IBTContext btContext,
                                                             OtelParams otelParams);

    /**
     * Nothing is excluded here; an entry point adds its own exclusions.
     */
    protected boolean isExcludedFromDiscovery(IMatchPointPayload matchPointPayload,
                                              TransactionMatchPointConfig matchPointConfig)
    {
        return false;
    }

    /**
     * Continues the upstream BT named in the correlation headers: they are kept on this thread's BT
     * context.
     *
     * @param traceContext may be null; the entry has put it on the BT context already
     * @return false when the headers name no BT
     */
    protected boolean processContinuingTransaction(CorrelationHeaders headers, TraceContext traceContext)
    {
        if (StringOperations.isEmpty(headers.getValue(CorrelationHeaders.BT_NAME)))
        {
            logger.debugParams("correlation header names no BT: {}", headers);
            return false;
        }
        transactionMonitor.getBTContext().setCorrelationHeaders(headers);
        return true;
    }

    /**
     * @return null: OpenTelemetry params carry no correlation header here
     */
    protected String getCorrelationHeaderFromOtelParams(OtelParams otelParams)
    {
        return null;
    }
}
