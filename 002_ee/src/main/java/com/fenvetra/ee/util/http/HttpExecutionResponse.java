/*
 * Holds the result of one HTTP exchange as a fixed status, body and exception, and answers the
 * outcome checks from them. An exception takes precedence over the status, and only status 200
 * counts as OK.
 */
package com.fenvetra.ee.util.http;

import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

public class HttpExecutionResponse implements IHttpExecutionResponse
{
    private final int status;
    private final String body;
    private final Exception exception;

    public HttpExecutionResponse(int status, String body, Exception exception) {
        this.status = status;
        this.body = body;
        this.exception = exception;
    }

    public boolean isExceptionHappened() {
        return exception != null;
    }

    public boolean isStatusNotOk() {
        // Only exactly 200 passes, so 201 or 204 also count as not OK.
        return status != 200;
    }

    /**
     * @return the exception, or the status when the exchange ended without one
     */
    public String getExceptionMessage() {
        return exception != null ? exception.toString() : "HTTP status " + status;
    }

    public String getBody() {
        return body;
    }
}
