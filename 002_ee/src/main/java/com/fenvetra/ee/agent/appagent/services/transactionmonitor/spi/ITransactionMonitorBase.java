package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

/**
 * The transaction monitor as the boot classes see it.
 */
public interface ITransactionMonitorBase
{
}
