package com.fenvetra.ee.util.spi;

/**
 * The outcome of one HTTP exchange: the status and body, or the exception that ended it.
 */
public interface IHttpExecutionResponse
{
    boolean isExceptionHappened();

    boolean isStatusNotOk();

    String getExceptionMessage();

    String getBody();
}
