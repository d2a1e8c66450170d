package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

/**
 * The transactions handed over to async payloads, by payload.
 */
public class AsyncPayloadContextMap
{
    private final ADConcurrentHashMap<Object, AsyncTransactionContext> contexts =
            new ADConcurrentHashMap<Object, AsyncTransactionContext>();

    /**
     * @return the transaction handed to payload, or null
     */
    public AsyncTransactionContext get(Object payload)
    {
        return contexts.get(payload);
    }

    public void put(Object payload, AsyncTransactionContext context)
    {
        contexts.put(payload, context);
    }

    public void remove(Object payload)
    {
        contexts.remove(payload);
    }
}
