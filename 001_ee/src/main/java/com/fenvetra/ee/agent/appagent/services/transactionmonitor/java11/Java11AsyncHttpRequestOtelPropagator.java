package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.appdynamics.opentelemetry.api.OtelPropagator;

/**
 * The OpenTelemetry propagator of a Java 11 HTTP client request. This agent runs no OpenTelemetry
 * SDK, so nothing asks it to propagate and it keeps neither argument.
 */
public class Java11AsyncHttpRequestOtelPropagator implements OtelPropagator<Object>
{
    /**
     * @param request the exchange's request, or null when it could not be read
     */
    public Java11AsyncHttpRequestOtelPropagator(Object request, Java11ClientReflectorUtils java11ClientReflectorUtils)
    {
    }
}
