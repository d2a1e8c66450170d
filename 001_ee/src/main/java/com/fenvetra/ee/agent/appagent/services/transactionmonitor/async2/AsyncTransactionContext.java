package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * A transaction handed over to an async payload, to be ended on another thread: the BT context it
 * ran in, taken from its entry thread, and which of its two sides are done (the entry method has
 * returned, the payload has completed).
 */
public class AsyncTransactionContext
{
    private final BTContext btContext;
    private final ICurrentTransactionContext ctc;
    private boolean entryDone;
    private boolean payloadDone;

    public AsyncTransactionContext(BTContext btContext)
    {
        this.btContext = btContext;
        this.ctc = btContext.getCurrentTransaction();
    }

    public ICurrentTransactionContext getCtc()
    {
        return ctc;
    }

    public BTContext getBTContext()
    {
        return btContext;
    }

    /**
     * Marks one side done; either may come first, and a side may come more than once.
     *
     * @return true to the call that finds both sides done for the first time: it ends the BT
     */
    synchronized boolean finish(boolean entrySide)
    {
        boolean wasOpen = !(entryDone && payloadDone);
        entryDone |= entrySide;
        payloadDone |= !entrySide;
        return wasOpen && entryDone && payloadDone;
    }
}
