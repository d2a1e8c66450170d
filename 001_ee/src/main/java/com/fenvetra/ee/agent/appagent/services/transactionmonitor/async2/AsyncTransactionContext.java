package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * A transaction handed over to an async payload, to be ended on another thread.
 */
public class AsyncTransactionContext
{
    private final ICurrentTransactionContext ctc;

    public AsyncTransactionContext(ICurrentTransactionContext ctc)
    {
        this.ctc = ctc;
    }

    public ICurrentTransactionContext getCtc()
    {
        return ctc;
    }
}
