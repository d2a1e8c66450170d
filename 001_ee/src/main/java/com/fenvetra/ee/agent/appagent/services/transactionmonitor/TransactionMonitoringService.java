package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

/**
 * The transaction monitoring service: it owns the agent's one transaction monitor.
 */
public class TransactionMonitoringService implements Service
{
    private static volatile TransactionMonitoringService instance;

    private final TransactionMonitor transactionMonitor;

    public TransactionMonitoringService(TransactionMonitor transactionMonitor)
    {
        this.transactionMonitor = transactionMonitor;
        instance = this;
    }

    /**
     * @return the monitor of the service made last, or null before one is made
     */
    public static ITransactionMonitor getTransactionMonitor()
    {
        TransactionMonitoringService service = instance;
        return service == null ? null : service.transactionMonitor;
    }

    public ITransactionMonitor getTransactionMonitorInstance()
    {
        return transactionMonitor;
    }
}
