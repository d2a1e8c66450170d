package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Ends the transactions handed over to async payloads, once both the entry method has returned and
 * the payload has completed, in whichever order they come and on whichever thread.
 */
public class AsyncTransactionUtil
{
    private final TransactionMonitor transactionMonitor;
    private final AsyncPayloadContextMap asyncPayloadContextMap;

    public AsyncTransactionUtil(TransactionMonitor transactionMonitor, AsyncPayloadContextMap asyncPayloadContextMap)
    {
        this.transactionMonitor = transactionMonitor;
        this.asyncPayloadContextMap = asyncPayloadContextMap;
    }

    /**
     * One side of the transaction handed to payload is done; the second side ends it. Nothing is
     * done for a payload no transaction was handed to.
     *
     * @param entrySide true from the entry method's end, false from the payload's completion
     */
    public void finish(Object payload, boolean entrySide)
    {
        AsyncTransactionContext context = asyncPayloadContextMap.get(payload);
        if (context != null && context.finish(entrySide))
        {
            asyncPayloadContextMap.remove(payload);
            transactionMonitor.endTransaction(context.getBTContext());
        }
    }
}
