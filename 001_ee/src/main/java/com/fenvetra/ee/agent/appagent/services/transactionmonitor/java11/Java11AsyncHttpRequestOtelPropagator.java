package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.appdynamics.opentelemetry.api.OtelPropagator;

/**
 * The OpenTelemetry propagator of a Java 11 HTTP client request: it would write through the
 * reflector utils. This agent runs no OpenTelemetry SDK, so nothing asks it to propagate.
 */
public class Java11AsyncHttpRequestOtelPropagator implements OtelPropagator<Object>
{
    private final Object request;
    private final Java11ClientReflectorUtils java11ClientReflectorUtils;

    /**
     * @param request the exchange's request, or null when it could not be read
     */
    public Java11AsyncHttpRequestOtelPropagator(Object request, Java11ClientReflectorUtils java11ClientReflectorUtils)
    {
        this.request = request;
        this.java11ClientReflectorUtils = java11ClientReflectorUtils;
    }
}
