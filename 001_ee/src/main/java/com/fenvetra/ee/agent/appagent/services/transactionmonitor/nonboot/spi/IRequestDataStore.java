package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * Per-request data kept for an exit call.
 */
public interface IRequestDataStore
{
}
