package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

/**
 * The transactions handed over to async payloads, by payload.
 */
public class AsyncPayloadContextMap extends ADConcurrentHashMap<Object, AsyncTransactionContext>
{
}
