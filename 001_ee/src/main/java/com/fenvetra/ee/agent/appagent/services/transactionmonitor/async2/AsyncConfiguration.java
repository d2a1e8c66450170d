package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

/**
 * The settings of async transactions, given to the async entry markers; the JAX-RS marker reads
 * none.
 */
public class AsyncConfiguration
{
}
