package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsBasicPayload;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * JAX-RS entry-point acceptor, and its own rule matcher: a resource method's BT is named by its
 * payload, or continues the upstream BT of the correlation the entry interceptor put on the BT
 * context.
 */
public class JaxRsTransactionAcceptor extends ATransactionAcceptor implements IMatchPointRuleMatcher
{
    public JaxRsTransactionAcceptor(ITransactionMonitor transactionMonitor)
    {
        super(transactionMonitor);
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType()
    {
        return BusinessTransactionType.HTTP;
    }

    @Override
    protected String getTransactionEntryPointType()
    {
        return "JAXRS";
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher()
    {
        return this;
    }

    /**
     * The trace context and correlation were read from the request's HttpHeaders before.
     */
    @Override
    protected boolean checkForContinuingTransaction(IMatchPointPayload payload, IBTContext btContext, OtelParams otelParams)
    {
        CorrelationHeaders headers = btContext.getCorrelationHeaders();
        return headers.getSingularityHeader() != null && processContinuingTransaction(headers, null);
    }

    /**
     * @return null: JAX-RS entries have no discovery settings, none is excluded
     */
    public TransactionMatchPointConfig getMatchPointConfig()
    {
        return null;
    }

    public String getTransactionName(IMatchPointPayload payload)
    {
        return ((JaxRsBasicPayload) payload).getTransactionName();
    }
}
