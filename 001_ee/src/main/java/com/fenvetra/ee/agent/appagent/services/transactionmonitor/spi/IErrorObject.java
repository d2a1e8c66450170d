package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

/**
 * An error to report, and to record on its business transaction when it is a transaction error.
 */
public interface IErrorObject
{
    int getErrorCode();

    void setErrorCode(int errorCode);

    boolean isTransactionError();

    void setIsTransactionError(boolean transactionError);

    String getSummary();
}
