package com.appdynamics.opentelemetry.api;

/**
 * One attribute of an OpenTelemetry span: a key and its value. This agent runs no OpenTelemetry
 * SDK, so nothing reads them.
 */
public class OtelSpanAttribute
{
    public OtelSpanAttribute(String key, Object value)
    {
    }
}
