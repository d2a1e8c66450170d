package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

/**
 * An incoming W3C trace context, kept for propagation on the BT's exit calls.
 */
public class TraceContext
{
    private final String traceparent;
    private final String tracestate;

    /**
     * @param tracestate may be null
     */
    public TraceContext(String traceparent, String tracestate)
    {
        this.traceparent = traceparent;
        this.tracestate = tracestate;
    }

    public String getTraceparent()
    {
        return traceparent;
    }

    public String getTracestate()
    {
        return tracestate;
    }
}
