/*
 * Holds the per-thread state of one business transaction's lifetime: the running transaction
 * context, a deferred request context, the incoming trace context and correlation headers, and two
 * flags. TransactionMonitor reaches it through getBTContext. ATransactionAcceptor reads the
 * request context and correlation headers when it names a new BT, and endTransaction calls clear
 * once the run is logged. Deferral installs a request context and sets
 * subordinateCallCreatesTransaction, so the next accepted entry takes the deferred name instead of
 * asking its matcher. Payload instances cached per class survive clear, so later BTs on the same
 * thread reuse them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.util.HashMap;
import java.util.Map;

/**
 * The BT context of one thread (see ThreadLocalManager); only that thread uses it, until it is
 * handed on with its BT to an async payload (see AsyncTransactionContext).
 */
public class BTContext implements IBTContext
{
    /**
     * Shared empty headers whose value is null, so getValue returns null for every key; holding
     * this instead of null lets endTransaction call getSingularityHeader without a null check.
     */
    private static final CorrelationHeaders NO_CORRELATION = CorrelationHeaders.create(null);

    private CurrentTransactionContext currentTransaction;
    private RequestContext currentRequestContext;
    private TraceContext traceContext;
    private CorrelationHeaders correlationHeaders = NO_CORRELATION;
    private boolean inHttpErrorContext;
    /**
     * Set only by deferral; acceptAndIdentifyTransaction then names the BT from the request
     * context, unless that context says the servlet request call must name it.
     */
    private boolean subordinateCallCreatesTransaction;
    private final Map<Class<?>, Object> cachedPayloads = new HashMap<Class<?>, Object>();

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

    /**
     * Both deferral variants delegate to the same method with the same arguments, so the BT kind
     * makes no difference to the context built here.
     */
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

    /**
     * Example: waitForServletParams false with initialName "/shop" gives a SERVLET/HTTP context,
     * and the next accepted entry starts BT "/shop"; with true, the acceptor skips this context,
     * names the BT with its matcher, and the rule is stored on the context.
     */
    private void deferTransactionIdentification(ServletMatchRule rule, String initialName, boolean waitForServletParams,
                                                ServletRequest servletRequest)
    {
        RequestContext crc = new RequestContext("SERVLET", BusinessTransactionType.HTTP, initialName, servletRequest);
        crc.setServletRequestCallMustNameTransaction(waitForServletParams);
        if (waitForServletParams)
        {
            crc.setServletMatchRuleRequiringDeferredID(rule);
        }
        currentRequestContext = crc;
        subordinateCallCreatesTransaction = true;
    }

    /**
     * Creates one instance per payload class through its public no-arg constructor on first
     * request and returns that same instance afterwards; a class without such a constructor, or
     * one whose constructor throws, surfaces as IllegalStateException and nothing is cached for
     * it.
     */
    public Object getCachedPayloadInstance(Class<?> payloadClass)
    {
        return cachedPayloads.computeIfAbsent(payloadClass, c -> {
            try
            {
                return c.getConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Forgets everything of the BT that ended on this thread.
     */
    public void clear()
    {
        currentTransaction = null;
        currentRequestContext = null;
        traceContext = null;
        // Back to the shared empty headers rather than null, so getCorrelationHeaders can still be
        // dereferenced after clear.
        correlationHeaders = NO_CORRELATION;
        inHttpErrorContext = false;
        subordinateCallCreatesTransaction = false;
    }
}
