package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

/**
 * Makes the error objects of reported errors.
 */
public class ErrorObjectFactory
{
    /**
     * @param errorContext the code, followed by the URL when errors are reported per URL
     *                     (reportErrorCodePerUrl), e.g. "404 - /orders"
     */
    public static IErrorObject getHttpErrorCodeErrorObject(HttpErrorCodeConfig config, String errorContext,
                                                           boolean reportErrorCodePerUrl)
    {
        return new ErrorObject("HTTP error code " + errorContext);
    }
}
