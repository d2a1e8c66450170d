package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

/**
 * Reaches the Apache HTTP client's request objects, which belong to the application's class loader.
 */
public interface IApacheHTTPReflector
{
    /**
     * Sets the header on the request carrier, replacing one of the same name.
     */
    void setHeader(Object carrier, String headerName, String headerValue);
}
