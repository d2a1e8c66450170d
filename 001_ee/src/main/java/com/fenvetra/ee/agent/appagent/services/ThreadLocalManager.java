package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTContext;

/**
 * Keeps each thread's BT context.
 */
public class ThreadLocalManager
{
    private final ThreadLocal<BTContext> btContexts = ThreadLocal.withInitial(BTContext::new);

    /**
     * @return this thread's BT context, made on first use; never null
     */
    public BTContext heavyDutyExtractOrCreateBTContext()
    {
        return btContexts.get();
    }

    /**
     * Lets go of this thread's BT context (handed on with its BT); the thread gets a new one on
     * next use.
     */
    public void removeBTContext()
    {
        btContexts.remove();
    }
}
