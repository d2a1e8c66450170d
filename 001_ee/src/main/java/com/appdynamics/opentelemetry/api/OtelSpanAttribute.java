package com.appdynamics.opentelemetry.api;

/**
 * One attribute of an OpenTelemetry span: a key and its value.
 */
public class OtelSpanAttribute
{
    private final String key;
    private final Object value;

    public OtelSpanAttribute(String key, Object value)
    {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString()
    {
        return key + "=" + value;
    }
}
