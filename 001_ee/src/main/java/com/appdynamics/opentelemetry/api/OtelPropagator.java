package com.appdynamics.opentelemetry.api;

/**
 * Writes the context of an OpenTelemetry span into a carrier of type T, such as an outgoing
 * request.
 */
public interface OtelPropagator<T>
{
}
