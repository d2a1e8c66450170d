package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

/**
 * What an exit interceptor is made with: the transaction monitor and the trace context
 * configuration.
 */
public class AFTEPConstructorArgs
{
    final ITransactionMonitor txMonitor;
    final TraceContextConfiguration traceContextConfiguration;

    public AFTEPConstructorArgs(ITransactionMonitor txMonitor, TraceContextConfiguration traceContextConfiguration)
    {
        this.txMonitor = txMonitor;
        this.traceContextConfiguration = traceContextConfiguration;
    }
}
