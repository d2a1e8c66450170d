package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * Configuration an entry point hands to its acceptor.
 */
public interface IConfigHolder
{
}
