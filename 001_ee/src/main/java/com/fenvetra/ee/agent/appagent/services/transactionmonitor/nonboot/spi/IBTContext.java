package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * The per-thread state of business transaction monitoring. It is cleared when the thread's BT
 * ends.
 */
public interface IBTContext
{
    /**
     * @return true while an HTTP error report is open on this thread
     */
    boolean isInHttpErrorContext();

    void setInHttpErrorContext(boolean inHttpErrorContext);

    /**
     * @return the incoming W3C trace context, or null
     */
    TraceContext getTraceContext();

    void setTraceContext(TraceContext traceContext);

    /**
     * @return the incoming correlation; never null, empty when none came in
     */
    CorrelationHeaders getCorrelationHeaders();

    void setCorrelationHeaders(CorrelationHeaders correlationHeaders);

    /**
     * @return true when identification was deferred to the next entry (a subordinate call) on this
     *         thread
     */
    boolean isSubordinateCallCreatesTransaction();

    void setSubordinateCallCreatesTransaction(boolean subordinateCallCreatesTransaction);

    ICurrentRequestContext getCurrentRequestContext();

    /**
     * @return this context's one instance of payloadClass (made by its public no-argument
     *         constructor on first use), reused by every entry on the thread; kept when the context
     *         is cleared
     */
    Object getCachedPayloadInstance(Class<?> payloadClass);

    /**
     * Defers identification of a transient BT: the request context is made from the arguments, as
     * ServletTransactionAcceptor.deferTransactionIdentification makes it, and keeps servletRequest.
     */
    void deferTransactionIdentificationForTransientBT(ServletMatchRule rule, String initialName,
                                                      boolean waitForServletParams, ServletRequest servletRequest);

    /**
     * Defers identification of a live mode BT, the same way as for a transient BT.
     */
    void deferTransactionIdentificationForLiveModeBT(ServletMatchRule rule, String initialName,
                                                     boolean waitForServletParams, ServletRequest servletRequest);
}
