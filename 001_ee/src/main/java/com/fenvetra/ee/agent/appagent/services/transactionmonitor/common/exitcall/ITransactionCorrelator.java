package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * Writes the correlation header an exit call sends.
 */
public interface ITransactionCorrelator
{
    /**
     * @param ctc the running BT, or null
     * @return the header's value, empty without a BT
     */
    String getCorrelationHeader(ICurrentTransactionContext ctc);
}
