package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What every transaction entry point (TEP) interceptor is made with.
 */
public class ATEPConstructorArgs
{
    private final TransactionMonitor transactionMonitor;

    public ATEPConstructorArgs(TransactionMonitor transactionMonitor)
    {
        this.transactionMonitor = transactionMonitor;
    }

    public TransactionMonitor getTransactionMonitor()
    {
        return transactionMonitor;
    }
}
