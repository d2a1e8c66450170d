package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * Writes the plain correlation header of CorrelationHeaders: the BT's id and name and the exit
 * call's number in the BT, e.g. "btid=3;btname=/orders;exitid=1".
 */
public class TransactionCorrelatorInstance implements ITransactionCorrelator
{
    public String getCorrelationHeader(ICurrentTransactionContext ctc)
    {
        if (ctc == null)
        {
            return "";
        }
        BusinessTransaction bt = ctc.getTransaction();
        // The exit call is added to the BT when it ends, so this one is the next number.
        return CorrelationHeaders.BT_ID + "=" + bt.getId() + CorrelationHeaders.PAIR_SEPARATOR
                + CorrelationHeaders.BT_NAME + "=" + bt.getName() + CorrelationHeaders.PAIR_SEPARATOR
                + CorrelationHeaders.EXIT_CALL_ID + "=" + (ctc.getExitCalls().size() + 1);
    }
}
