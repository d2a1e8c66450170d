package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The correlation header of exits that may run async: a sync exit sends the plain header, an async
 * one adds its caller chain, e.g. "btid=3;btname=/orders;exitid=1;callerchain=2:7,3:9".
 */
public class TxCorrelator extends TransactionCorrelatorInstance
{
    /**
     * @param withCallerChain false for a sync exit; this agent keeps a caller chain only for async
     *                        exits, so the header is the plain one either way
     */
    public String getCorrelationHeader(ICurrentTransactionContext ctc, boolean withCallerChain)
    {
        return getCorrelationHeader(ctc);
    }

    public String getCorrelationHeader(ICurrentTransactionContext ctc, List<ComponentLink> callerChain)
    {
        String header = getCorrelationHeader(ctc);
        if (callerChain.isEmpty())
        {
            return header;
        }
        return header + CorrelationHeaders.PAIR_SEPARATOR + CorrelationHeaders.CALLER_CHAIN + "="
                + callerChain.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
