package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * The BT context of one thread (see ThreadLocalManager); only that thread uses it.
 */
public class BTContext implements IBTContext
{
    private static final CorrelationHeaders NO_CORRELATION = CorrelationHeaders.create(null);

    private CurrentTransactionContext currentTransaction;
    private RequestContext currentRequestContext;
    private TraceContext traceContext;
    private CorrelationHeaders correlationHeaders = NO_CORRELATION;
    private boolean inHttpErrorContext;
    private boolean subordinateCallCreatesTransaction;

    public CurrentTransactionContext getCurrentTransaction()
    {
        return currentTransaction;
    }

    public void setCurrentTransaction(CurrentTransactionContext currentTransaction)
    {
        this.currentTransaction = currentTransaction;
    }

    public RequestContext getCurrentRequestContext()
    {
        return currentRequestContext;
    }

    public void setCurrentRequestContext(RequestContext currentRequestContext)
    {
        this.currentRequestContext = currentRequestContext;
    }

    public boolean isInHttpErrorContext()
    {
        return inHttpErrorContext;
    }

    public void setInHttpErrorContext(boolean inHttpErrorContext)
    {
        this.inHttpErrorContext = inHttpErrorContext;
    }

    public TraceContext getTraceContext()
    {
        return traceContext;
    }

    public void setTraceContext(TraceContext traceContext)
    {
        this.traceContext = traceContext;
    }

    public CorrelationHeaders getCorrelationHeaders()
    {
        return correlationHeaders;
    }

    public void setCorrelationHeaders(CorrelationHeaders correlationHeaders)
    {
        this.correlationHeaders = correlationHeaders;
    }

    public boolean isSubordinateCallCreatesTransaction()
    {
        return subordinateCallCreatesTransaction;
    }

    public void setSubordinateCallCreatesTransaction(boolean subordinateCallCreatesTransaction)
    {
        this.subordinateCallCreatesTransaction = subordinateCallCreatesTransaction;
    }

    public void deferTransactionIdentificationForTransientBT(ServletMatchRule rule, String initialName,
                                                             boolean waitForServletParams, ServletRequest servletRequest)
    {
        deferTransactionIdentification(rule, initialName, waitForServletParams, servletRequest);
    }

    public void deferTransactionIdentificationForLiveModeBT(ServletMatchRule rule, String initialName,
                                                            boolean waitForServletParams, ServletRequest servletRequest)
    {
        deferTransactionIdentification(rule, initialName, waitForServletParams, servletRequest);
    }

    private void deferTransactionIdentification(ServletMatchRule rule, String initialName, boolean waitForServletParams,
                                                ServletRequest servletRequest)
    {
        RequestContext crc = new RequestContext("SERVLET", BusinessTransactionType.HTTP, rule, initialName, servletRequest);
        crc.setServletRequestCallMustNameTransaction(waitForServletParams);
        if (waitForServletParams)
        {
            crc.setServletMatchRuleRequiringDeferredID(rule);
        }
        currentRequestContext = crc;
        subordinateCallCreatesTransaction = true;
    }

    /**
     * Forgets everything of the BT that ended on this thread.
     */
    public void clear()
    {
        currentTransaction = null;
        currentRequestContext = null;
        traceContext = null;
        correlationHeaders = NO_CORRELATION;
        inHttpErrorContext = false;
        subordinateCallCreatesTransaction = false;
    }
}
