package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

/**
 * Which HTTP status codes are errors. The static default of each code from 400 to 599 makes that
 * code an error, with its URL captured.
 */
public class HttpErrorCodeConfig
{
    private final int errorCode;

    private HttpErrorCodeConfig(int errorCode)
    {
        this.errorCode = errorCode;
    }

    /**
     * @return the static default for errorCode, or null when the code is not an HTTP error
     */
    public static HttpErrorCodeConfig getStaticErrorCode(int errorCode)
    {
        return errorCode >= 400 && errorCode <= 599 ? new HttpErrorCodeConfig(errorCode) : null;
    }

    public boolean isError(int errorCode)
    {
        return this.errorCode == errorCode;
    }

    /**
     * Only the static defaults exist here, and none is disabled.
     */
    public boolean isDisabled()
    {
        return false;
    }

    public boolean isCaptureURL()
    {
        return true;
    }
}
