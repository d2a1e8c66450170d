package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

/**
 * The OpenTelemetry facade the exit interceptors make span attributes with.
 */
public class OtelSdk
{
    public OtelSpanAttribute createOtelSpanAttribute(String key, Object value)
    {
        return new OtelSpanAttribute(key, value);
    }
}
