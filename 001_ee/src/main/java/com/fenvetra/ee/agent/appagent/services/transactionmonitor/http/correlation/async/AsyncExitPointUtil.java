package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;

/**
 * The async exit info of a BT: the registered ADD id of its async exit in progress, which goes into
 * the caller chain of the exit's correlation header and onto its snapshot.
 */
public class AsyncExitPointUtil
{
    /**
     * Removes the BT's async exit info while the exit's ADD has no id yet.
     */
    public static void removeAsyncExitInfoIfNullAddId(Long addId, ITransactionMonitor txMonitor)
    {
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (addId == null && ctc != null)
        {
            ctc.setAsyncExitAddId(null);
        }
    }

    /**
     * @return the caller chain of the incoming correlation header, then, when addId is known, this BT
     *         with addId (kept as the BT's async exit info); empty without a BT
     */
    public static List<ComponentLink> getCallerChainWithAddId(ITransactionMonitor txMonitor, Long addId,
                                                              ICurrentTransactionContext ctx)
    {
        List<ComponentLink> chain = new ArrayList<ComponentLink>();
        if (ctx == null)
        {
            return chain;
        }
        String incoming = txMonitor.getBTContext().getCorrelationHeaders().getValue(CorrelationHeaders.CALLER_CHAIN);
        for (String link : incoming == null ? new String[0] : incoming.split(","))
        {
            int colon = link.lastIndexOf(':');
            try
            {
                chain.add(new ComponentLink(link.substring(0, colon), Long.parseLong(link.substring(colon + 1))));
            }
            catch (RuntimeException e)
            {
                // not of the form CALLER:ADDID, left out
            }
        }
        if (addId != null)
        {
            chain.add(new ComponentLink(String.valueOf(ctx.getTransaction().getId()), addId));
        }
        ctx.setAsyncExitAddId(addId);
        return chain;
    }

    /**
     * Marks the snapshot async, with the ADD id of the BT's async exit info, and removes that info.
     */
    public static SnapshotExitCall addAsyncExitPropertyToSnapshot(SnapshotExitCall snapshot, ITransactionMonitor txMonitor,
                                                                  ICurrentTransactionContext ctx)
    {
        Long addId = ctx.getAsyncExitAddId();
        ctx.setAsyncExitAddId(null);
        snapshot.addProperty("async.addid", addId == null ? "unregistered" : String.valueOf(addId));
        return snapshot;
    }
}
