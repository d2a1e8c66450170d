package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Reads the headers of a request-like object of the application.
 */
public interface IBasicRequestReflector
{
    /**
     * @return the header's value, or null when the request has none
     */
    String getHeader(Object request, String headerName);
}
