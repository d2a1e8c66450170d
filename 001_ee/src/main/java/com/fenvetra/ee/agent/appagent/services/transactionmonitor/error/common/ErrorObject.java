/*
 * A mutable error record whose summary is fixed at construction, while the code and the
 * transaction-error flag are set afterwards and start at 0 and false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

/**
 * A reported error: its summary and code.
 */
public class ErrorObject implements IErrorObject
{
    private final String summary;
    private int errorCode;
    /**
     * ErrorMonitor.reportError adds the error to the running BT only when this is true.
     */
    private boolean transactionError;

    public ErrorObject(String summary)
    {
        this.summary = summary;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public boolean isTransactionError()
    {
        return transactionError;
    }

    public void setIsTransactionError(boolean transactionError)
    {
        this.transactionError = transactionError;
    }

    public String getSummary()
    {
        return summary;
    }
}
